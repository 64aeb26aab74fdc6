/*
 * Reads movie metadata from QuickTime-style files by walking the box tree on disk. scanBoxes reads
 * each box header (big-endian size, four-character type) and hops from sibling to sibling, and
 * findBox, findChildBox and findBoxes wrap it to get the first or every match at top level or
 * inside a parent. Each getter chains such lookups, such as moov, trak, mdia, minf, stbl, stsz, or
 * moov, udta, TAGS, OLYM, prms, then reads fixed-offset fields through readUnsigned or readString,
 * which open and close the file per read. Nothing is cached; the box finders, findOlympusAtom and
 * getMovImageSize throw IOException, while the other getters log it and return a fallback.
 */
package app.util;

import android.content.Context;
import android.graphics.Point;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class ImageSizeReader {
    private static final String TAG = "v";

    /**
     * Location of one box: offset is where its header starts in the file and size is its full
     * length, header included. type holds the type that was asked for, so it is null after a
     * wildcard scan.
     */
    public static class Atom {
        public long offset;
        public long size;
        public String type;
    }

    /**
     * A maxNum of -1 returns every matching child; no match gives null, not an empty array.
     */
    public static Atom[] findBoxes(File file, String type, Atom parent) throws IOException {
        return scanBoxes(file, type, -1, parent);
    }

    /**
     * Locates the OLYM data inside moov/udta/TAGS; its size is read from its first four bytes.
     */
    public static Atom findOlympusAtom(File file)
            throws IOException {
        Atom moov = findBox(file, "moov");
        if (moov == null) {
            return null;
        }

        Atom udta = findChildBox(file, "udta", moov);
        if (udta == null) {
            return null;
        }

        Atom tags = findChildBox(file, "TAGS", udta);
        if (tags == null) {
            return null;
        }

        // TAGS must be longer than 24 bytes before the 4 bytes at offset 20 are read.
        if (24 >= tags.size){
            return null;
        }

        Atom olym = new Atom();
        olym.type = "OLYM";
        // The size is read from this atom's own first four bytes, so findChildBox on it treats
        // those bytes as a header and starts its children 8 bytes later, or 16 if the value is 1.
        olym.offset = (tags.offset + 20);
        olym.size = readUnsigned(file, olym.offset, 4);
        return olym;
    }

    /**
     * Parses in the default time zone; text that does not match gives null after printing the
     * stack trace.
     */
    private static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = null;
        try {
            date = fmt.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * mvhd holds size, type, version and flags, creation, modification, timescale and then
     * duration, so the duration is the 4 bytes at 24; -1 when the box or the file is too short.
     */
    private static long readDuration(File file, Atom mvhd) {
        if (mvhd == null || 28 > mvhd.size || file.length() < (mvhd.offset + 28))
            return -1;

        try {
            return readUnsigned(file, mvhd.offset + 24, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public static long getMovDuration(File file) {
        long duration = -1;

        try {
            Atom moov = findBox(file, "moov");
            if (moov != null) {
                Atom mvhd = findChildBox(file, "mvhd", moov);
                long timescale = readTimescale(file, mvhd);
                long movieDuration = readDuration(file, mvhd);
                if (0 < timescale) {
                    // Whole seconds, rounded toward zero: duration 90000 at timescale 600 gives
                    // 150. Without mvhd the timescale is -1 and the result stays -1.
                    duration = new BigDecimal((float) movieDuration / timescale).setScale(0, BigDecimal.ROUND_DOWN).longValue();
                }
            }
        } catch(IOException e) {
            AppLog.errorWithCause(TAG, "getMovDuration error:", e);
        }

        return duration;
    }

    public static long getMovDurationByPath(String path) {
        return getMovDuration(new File(path));
    }

    public static float getMovFps(File file) {
        float fps = 0;

        try {
            Atom moov = findBox(file, "moov");
            if (moov == null) {
                return fps;
            }

            Atom mvhd = findChildBox(file, "mvhd", moov);
            long timescale = readTimescale(file, mvhd);

            Atom[] traks = findBoxes(file, "trak", moov);
            if (traks == null) {
                return fps;
            }
            for (Atom trak : traks) {
                Atom mdia = findChildBox(file, "mdia", trak);
                if (mdia == null) {
                    continue;
                }
                Atom minf = findChildBox(file, "minf", mdia);
                if (minf == null) {
                    continue;
                }
                // Only tracks with a vmhd box, the video media header, are taken.
                Atom vmhd = findChildBox(file, "vmhd", minf);
                if (vmhd == null) {
                    continue;
                }
                Atom stbl = findChildBox(file, "stbl", minf);
                if (stbl == null) {
                    continue;
                }
                Atom stsz = findChildBox(file, "stsz", stbl);
                if (stsz == null || file.length() < (stsz.offset + 20)) {
                    continue;
                }
                // stsz holds size, type, version and flags, default sample size and then the
                // sample count at 16.
                long sampleCount = readUnsigned(file, stsz.offset + 16, 4);
                Atom tkhd = findChildBox(file, "tkhd", trak);
                long duration = readTkhdDuration(file, tkhd);
                if (0 < duration) {
                    // tkhd duration is in movie timescale units: 300 samples at timescale 600 over
                    // duration 6000 give 30.0 frames per second, kept to two decimals.
                    fps = (float) sampleCount * timescale / duration;
                    fps = new BigDecimal(fps).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                }

                // Only the first video track that has an stsz box is used, even when its duration
                // is not positive and fps stays 0.
                break;
           }
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovFps error:", e);
        }

        return fps;
    }

    public static float getMovFpsByPath(String path) {
        return getMovFps(new File(path));
    }

    public static short getMovHighSpeedValue(File file) {
        short value = 0;

        try {
            Atom olym = findOlympusAtom(file);

            if (olym == null || 1 >= olym.size) {
                return value;
            }

            Atom prms = findChildBox(file, "prms", olym);
            if (prms != null && 291 <= prms.size && file.length() >=(prms.offset + 291)) {
                // Needs 291 bytes so both bytes at 289 and 290 lie inside the box and file; the
                // cast makes values above 32767 negative, and getMovPlaybackRate only acts on
                // values above 0.
                value = (short) readUnsigned(file, prms.offset + 289, 2);
            }
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovHighSpeedMovieValue error:", e);
        }

        return value;
    }

    public static short getMovHighSpeedValueByPath(String path) {
        return getMovHighSpeedValue(new File(path));
    }

    public static Date getShootingDateFromItem(DocumentFile item, Context context) {
        // Resolves the document's Uri to a file path through MediaFile and reads that file.
        return getMovShootingDate(new File(MediaFile.getPathFromUri(context, item.getUri())));
    }

    public static Date getMovShootingDate(File file) {
        Date date = null;

        try {
            Atom olym = findOlympusAtom(file);

            if (olym != null && 1 < olym.size) {
                Atom prms = findChildBox(file, "prms", olym);
                if (prms != null && 165 <= prms.size && file.length() >= (prms.offset + 165)) {
                    String dateStr = readString(file, prms.offset + 139, 26);
                    if (dateStr != null && 23 <= dateStr.length()) {
                        // Locale.US lets English day and month names parse; parsing stops after
                        // the year, so later bytes are ignored, and the result is read in the
                        // default time zone.
                        SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US);

                        date = fmt.parse(dateStr);
                    }
                }
            }
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovShootingDate IOException:", e);
        } catch (ParseException e1) {
            AppLog.errorWithCause(TAG, "getMovShootingDate ParseException:", e1);
        }

        // Any missing or short box, read error or parse failure falls back to the mvhd creation
        // time.
        if(date == null) {
            date = getMovCreationDate(file);
        }

        return date;
    }

    public static Date getMovShootingDateByPath(String path) {
        return getMovShootingDate(new File(path));
    }

    public static Date getMovCreationDate(File file) {
        Date date = null;
        try {
            Atom moov = findBox(file, "moov");
            if (moov == null) {
                return date;
            }

            Atom mvhd = findChildBox(file, "mvhd", moov);
            // The creation time sits at 12, after size, type and version and flags, so 16 bytes
            // are required.
            if (mvhd == null || 16 > mvhd.size || file.length() < (mvhd.offset + 16)) {
                return date;
            }

            long creationTime = readUnsigned(file, mvhd.offset + 12, 4);
            // Values below 2082844800 are taken as wrapped past 32 bits and get 2^32 added before
            // the same constant is subtracted and seconds become milliseconds: a stored 2082844860
            // gives 60000 ms after the Java epoch.
            if (creationTime < 2082844800) creationTime += 4294967296L;
            Date dateTmp = new Date((creationTime - 2082844800) * 1000);
            DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatting in UTC and reparsing with parseDate in the default zone keeps the UTC
            // clock fields, so the returned instant differs from dateTmp by the default zone's
            // offset.
            date = parseDate(fmt.format(dateTmp));
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovShootingDate error:", e);
        }

        return date;
    }

    public static float getMovPlaybackRate(String path) {
        // The frame rate is rounded to a whole number first, so 29.97 becomes 30; each helper
        // below opens and walks the file again.
        float fps = new BigDecimal(getMovFpsByPath(path)).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        float ret = fps;

        short hsmv = getMovHighSpeedValueByPath(path);
        float tlmv = getMovTimeLapseMovieValueByPath(path);
        float tlfv = getMovTimeLapseFpsByPath(path);

        // High-speed takes precedence over time-lapse, and with neither above 0 the rate is 1.
        // Example: fps 120 and hsmv 4 give 30.0; fps 30 and tlmv 0.5 give 15.0, or tlmv times tlfv
        // when tlfv is above 0.
        if (hsmv > 0) {
            ret = fps / hsmv;
        } else if (0 < tlmv) {
            ret = fps * tlmv;
            if (0 < tlfv) {
                ret = tlmv * tlfv;
            }
        } else {
            // This is Normal
            return 1;
        }

        return new BigDecimal(ret).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public static float getMovTimeLapseFps(File file) {
        float tlfv = 0;
        try {
            Atom olym = findOlympusAtom(file);
            if (olym == null || 1 >= olym.size) {
                return tlfv;
            }

            Atom prms = findChildBox(file, "prms", olym);
            if (prms == null || 504 > prms.size || file.length() < (prms.offset + 504)) {
                return tlfv;
            }

            // Both 4-byte fields at 496 and 500 are cast to int, so values of 2^31 or more turn
            // negative; a divisor of 0 or less leaves 0.
            int tag1 = (int) readUnsigned(file, prms.offset + 496, 4);
            int tag2 = (int) readUnsigned(file, prms.offset + 500, 4);
            if (tag2 > 0) {
                tlfv = (float) tag1 / (float) tag2;
            }

        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovTimeLapseFpsValue error:", e);
        }

        return tlfv;
    }

    public static float getMovTimeLapseFpsByPath(String path) {
        return getMovTimeLapseFps(new File(path));
    }

    public static float getMovTimeLapseMovieValue(File file) {
        float tlmv = 0;
        try {
            Atom olym = findOlympusAtom(file);

            if (olym == null || 1 >= olym.size) {
                return tlmv;
            }

            Atom prms = findChildBox(file, "prms", olym);
            if (prms == null || 305 > prms.size || file.length() < (prms.offset + 305)) {
                return tlmv;
            }

            // Same ratio as the time-lapse fps, from the fields at 297 and 301, so the box must
            // reach 305 bytes.
            int tag1 = (int) readUnsigned(file, prms.offset + 297, 4);
            int tag2 = (int) readUnsigned(file, prms.offset + 301, 4);
            if (tag2 > 0) {
                tlmv = (float) tag1 / (float) tag2;
            }
        } catch (IOException e) {
            AppLog.errorWithCause(TAG, "getMovTimeLapseMovieValue error:", e);
        }

        return tlmv;
    }

    public static float getMovTimeLapseMovieValueByPath(String path) {
        return getMovTimeLapseMovieValue(new File(path));
    }

    /**
     * A null or empty path gives a Point of (0, 0); read failures throw instead of being logged.
     */
    public static Point getMovImageSize(String path) throws IOException {
        Point result = new Point();
        if (path == null || path.isEmpty()) {
            return result;
        }

        File file = new File(path);

        Atom moov = findBox(file, "moov");
        if (moov != null) {
            Atom mvhd = findChildBox(file, "mvhd", moov);
            long timescale = readTimescale(file, mvhd);

            Atom[] traks = findBoxes(file, "trak", moov);
            if (traks == null) {
                return result;
            }
            for (Atom trak : traks) {
                Atom mdia = findChildBox(file, "mdia", trak);
                if (mdia == null) {
                    continue;
                }
                Atom minf = findChildBox(file, "minf", mdia);
                if (minf == null) {
                    continue;
                }
                Atom vmhd = findChildBox(file, "vmhd", minf);
                if (vmhd == null) {
                    continue;
                }
                Atom stbl = findChildBox(file, "stbl", minf);
                if (stbl == null) {
                    continue;
                }
                Atom stsz = findChildBox(file, "stsz", stbl);
                if (stsz == null || file.length() < (stsz.offset + 20)) {
                    continue;
                }
                long sampleCount = readUnsigned(file, stsz.offset + 16, 4);
                Atom tkhd = findChildBox(file, "tkhd", trak);
                // tkhd must reach 90 bytes so the two 4-byte fields at 82 and 86 are readable.
                if (tkhd == null || 90 > tkhd.size || file.length() < (tkhd.offset + 90)) {
                    continue;
                }
                // x and y come from the first video track that has stsz and a long enough tkhd; if
                // none does, the Point stays (0, 0).
                result.x = (int) (readUnsigned(file, tkhd.offset + 82, 4));
                result.y = (int) (readUnsigned(file, tkhd.offset + 86, 4));

                break;
            }
        }

        return result;
    }

    /**
     * One read from the offset; if the file ends first, the rest of the zero-filled buffer stays
     * zero and is still turned into characters.
     */
    private static String readString(File file, long offset, int maxLen) throws IOException {
        RandomAccessFile reader = new RandomAccessFile(file, "r");
        ByteBuffer buffer = ByteBuffer.allocate(maxLen);
        FileChannel ch = reader.getChannel();
        ch.position(offset);
        ch.read(buffer);

        reader.close();

        return bytesToString(buffer, 0, buffer.capacity());
    }

    /**
     * Decodes each byte on its own with the platform default charset and uses absolute gets, so
     * the buffer position plays no part.
     */
    private static String bytesToString(ByteBuffer b, int offset, int len) {
        String ret = "";
        for(int i = 0; i < len; ++i) {
            byte [] target = { b.get(offset + i) };
            ret += new String(target);
        }

        return ret;
    }

    /**
     * The timescale is the 4 bytes at offset 20 of mvhd; -1 when the box or file is too short or
     * the read fails.
     */
    private static long readTimescale(File file, Atom mvhd) {
        if (mvhd == null || 24 > mvhd.size || file.length() < (mvhd.offset + 24)) {
            return -1;
        }

        try {
            return readUnsigned(file, mvhd.offset + 20, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * In tkhd the duration follows size, type, version and flags, creation, modification, track ID
     * and a reserved word, so it sits at 28.
     */
    private static long readTkhdDuration(File file, Atom tkhd) {
        if (tkhd == null || 32 > tkhd.size || file.length() < (tkhd.offset + 32)) {
            return -1;
        }

        try {
            return readUnsigned(file, tkhd.offset + 28, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns len bytes as a big-endian unsigned value; with len 8 a set top bit gives a negative
     * long.
     */
    private static long readUnsigned(File file, long offset, int len) throws IOException {
        RandomAccessFile reader = new RandomAccessFile(file, "r");
        ByteBuffer buffer = ByteBuffer.allocate(len);
        FileChannel ch = reader.getChannel();
        ch.position(offset);
        ch.read(buffer);

        reader.close();

        return bytesToLong(buffer, 0, buffer.capacity());
    }

    private static long bytesToLong(ByteBuffer b, int offset, int len) {
        long ret = 0;
        for(int i = 0; i < len; ++i) {
            // Big-endian: bytes 00 00 02 58 give 2 * 256 + 88 = 600.
            ret += (b.get(offset + i) & 0xFFL) << ((len - i - 1) * 8);
        }

        return ret;
    }

    public static Atom findBox(File file, String type) throws IOException {
        Atom[] results = scanBoxes(file, type, 1, null);
        return results != null && results.length == 1 ? results[0] : null;
    }

    public static Atom findChildBox(File file, String type, Atom parent) throws IOException {
        Atom[] results = scanBoxes(file, type, 1, parent);
        return results != null && results.length == 1 ? results[0] : null;
    }

    public static Atom[] scanBoxes(File file, String type, int maxNum, Atom parent) throws IOException {
        // A null type matches every box; any other type must be exactly four characters or the
        // scan returns null.
        if (type != null && type.length() != 4) {
            return null;
        }

        ArrayList results = new ArrayList();

        long offset = 0;
        long size = file.length();
        if (parent != null) {
            offset = parent.offset;
            long sizeTmp = readUnsigned(file, offset, 4);
            // Children start after the parent header: 8 bytes, or 16 when the size field is 1 and
            // a 64-bit size follows.
            offset += ((sizeTmp == 1) ? 16 : 8);

            // The scan stops at the parent's end, clipped to the file length.
            size = Math.min(file.length(), parent.offset + parent.size);
        }

        RandomAccessFile reader = new RandomAccessFile(file, "r");
        while (offset + 8 < size) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(8);
            FileChannel ch = reader.getChannel();
            ch.position(offset);
            ch.read(buffer);

            String boxType = bytesToString(buffer, 4, 4);

            boolean hit = (type == null) || type.equals(boxType);
            long sizeTmp = bytesToLong(buffer, 0, 4);
            long sizeNew = 0;
            if (sizeTmp == 0) {
                // Size 0 means the box runs to the end of the scan range, so it is the last box
                // read.
                sizeNew = size - offset;
            } else if (sizeTmp == 1) {
                buffer = ByteBuffer.allocateDirect(16);
                ch.position(offset);
                ch.read(buffer);
                // Size 1 means the real size is the 64-bit value in bytes 8 to 15.
                sizeNew = bytesToLong(buffer, 8, 8);
            } else {
                sizeNew = sizeTmp;
            }

            if (hit) {
                Atom result = new ImageSizeReader.Atom();
                result.offset = offset;
                result.size = sizeNew;
                result.type = type;

                results.add(result);

                // maxNum of 0 or less means no limit.
                if (0 < maxNum && maxNum <= results.size()) {
                    break;
                }
            }

            // Moves to the next sibling by the box size; children are never entered, so nested
            // boxes need another call with this box as parent.
            offset += sizeNew;
        }

        reader.close();

        if (0 < results.size()) {
            return (Atom[]) results.toArray(new Atom[0]);
        } else {
            return null;
        }
    }
}
