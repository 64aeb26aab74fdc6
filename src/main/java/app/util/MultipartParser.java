/*
 * Splits a multipart body by searching the raw bytes for the boundary, then reads each chunk's
 * Content-Length and Content-Type header lines and copies that many bytes after the blank line as
 * the part body. Only parts with both a body and a recognized content type are kept; they are
 * appended to parts, which no method clears, so repeated parse calls accumulate. ByteScanner does
 * the byte searches and Part holds each result; getters address parts by their index in that list.
 */
package app.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipartParser {
    private List parts = new ArrayList();

    public MultipartParser() {
    }

    /**
     * Maps a lowercased MIME type to a numeric code; any other type gives -1, which makes the part
     * invalid so parseWithBoundary drops it.
     */
    private int contentTypeCode(String strType) {
        int type = -1;

        String t = strType.toLowerCase();

        switch(t){
            case "text/plain":
                type = 0;
                break;
            case "text/xml":
            case "application/xml":
                type = 1;
                break;
            case "text/csv":
                type = 2;
                break;
            case "application/octet-stream":
                type = 16;
                break;
            case "image/jpeg":
                type = 17;
                break;
            case "image/orf":
                type = 18;
                break;
            case "video/quicktime":
                type = 19;
                break;
        }

        return type;
    }

    /**
     * Returns the bytes between each boundary and the next with leading CR and LF bytes removed;
     * text before the first boundary and after the last is never returned. For a body of --B,
     * CRLF, X, CRLF, --B-- with splitter --B, the single chunk is X followed by CRLF.
     */
    private List splitMultipart(byte[] body, byte[] splitter) {
        List list = new ArrayList();

        ByteScanner s = new ByteScanner(body);

        int start = s.indexOfBytes(splitter);
        int end = 0;
        while(true) {
            start += splitter.length;
            end = s.indexOfBytesFrom(splitter, start);

            if(0 <= end && body.length > start) {
                byte b[] = new byte[end-start];

                System.arraycopy(body, start, b, 0, b.length);

                int i = 0;
                while(i < b.length && (b[i] == '\r' || b[i] == '\n')) {
                    i++;
                }

                ByteBuffer buf = ByteBuffer.allocate(b.length-i);
                buf.put(b, i, b.length-i);

                list.add(buf);
            } else {
                break;
            }

            start = end;
        }

        return list;
    }

    public int getPartCount() {
        return parts.size();
    }

    public byte[] getPartData(int idx) {
        if(!parts.isEmpty() && parts.size() > idx) {
            Part p = (Part) parts.get(idx);
            return !p.isValid() ? null : p.getData();
        } else {
            return null;
        }
    }

    /** Same as {@link #getPartData(int)}. */
    public byte[] getPartBody(int idx) {
        return getPartData(idx);
    }

    public int getPartType(int idx) {
        if(!parts.isEmpty() && parts.size() > idx) {
            Part p = (Part) parts.get(idx);
            return !p.isValid() ? -1 : p.getType();
        } else {
            return -1;
        }
    }

    public void parse(byte[] b, String boundary) {
        if(b != null && b.length > 0 && boundary != null && !boundary.isEmpty()) {
            // The boundary is matched exactly as given, encoded with the default charset, so any
            // leading dashes have to be part of the argument.
            byte[] bSplitter = boundary.getBytes();

            parseWithBoundary(b, bSplitter);
        }
    }

    public void parseWithBoundary(byte[] b, byte[] bSplitter) {
        if(b != null && b.length > 0 && bSplitter != null && bSplitter.length > 0) {
            List datas = splitMultipart(b, bSplitter);

            if(datas != null && !datas.isEmpty()) {
                Iterator it = datas.iterator();

                while(it.hasNext()) {
                    ByteBuffer buf = (ByteBuffer) it.next();
                    byte[] data = buf.array();

                    ByteScanner s = new ByteScanner(data);

                    byte[] lenStr = null;
                    int idxStr = s.indexOf("Content-Length:");
                    Part part = null;
                    // A part is only created when a Content-Length header line ending in CRLF is
                    // found; header names match case-sensitively anywhere in the chunk, and the
                    // first match wins.
                    int idxStrEnd = s.indexOfFrom("\r\n", idxStr + "Content-Length:".length());
                    if (idxStr >= 0 && idxStrEnd >= 0) {
                        part = new Part();
                        lenStr = new byte[idxStrEnd - (idxStr + "Content-Length:".length())];
                        System.arraycopy(data, idxStr + "Content-Length:".length(), lenStr, 0, lenStr.length);
                    }
                    int len = 0;
                    if (lenStr != null && lenStr.length > 0) {
                        String lenText = new String(lenStr);
                        // A non-numeric length throws NumberFormatException out of parse, ending
                        // the whole call.
                        len = Integer.valueOf(lenText.trim()).intValue();
                    }

                    // For a zero length idxStr stays at the header, so a zero-byte body is stored
                    // and the part can still be valid.
                    if (len >  0) {
                        idxStr = s.indexOf("\r\n\r\n");
                    }
                    // The body starts after the first blank line and is copied only if the
                    // declared length fits in the rest of the chunk; otherwise data stays null and
                    // the part is dropped. Example: a blank line at 40 in a 49-byte chunk allows a
                    // length up to 5, copied from bytes 44 to 48.
                    if (idxStr >= 0 && part != null && len >= 0
                            && len <= data.length - (idxStr + "\r\n\r\n".length())) {
                        byte body[] = new byte[len];
                        System.arraycopy(data, idxStr + "\r\n\r\n".length(), body, 0, body.length);
                        part.setData(body);
                    }

                    idxStr = s.indexOf("Content-Type:");
                    idxStrEnd = s.indexOfFrom("\r\n", idxStr + "Content-Type:".length());
                    if(idxStr >= 0 && idxStrEnd >= 0 && part != null){
                        byte[] type = new byte[idxStrEnd - (idxStr + "Content-Type:".length())];
                        System.arraycopy(data, idxStr + "Content-Type:".length(), type, 0, type.length);
                        part.setType(this.contentTypeCode(new String(type).trim()));
                    }

                    if(part != null && part.isValid()) {
                        parts.add(part);
                    }
                }
            }
        }

        return;
    }

    private class ByteScanner {
        private byte[] data;

        public ByteScanner(byte[] b) {
            this.data = b;
        }

        public int indexOf(String searchStr) {
            byte bSearchStr[] = null;
            if(searchStr != null && !searchStr.isEmpty()) {
                bSearchStr = searchStr.getBytes();
                return indexOfBytesFrom(bSearchStr, 0);
            } else {
                return -1;
            }
        }

        public int indexOfFrom(String searchStr, int from) {
            byte bSearchStr[] = null;
            if(searchStr != null && !searchStr.isEmpty()) {
                bSearchStr = searchStr.getBytes();
                return indexOfBytesFrom(bSearchStr, from);
            } else {
                return -1;
            }
        }

        public int indexOfBytes(byte[] bSearchStr) {
            return indexOfBytesFrom(bSearchStr, 0);
        }

        /**
         * On a mismatch after a partial match the scan steps back to one past where that match
         * began, so overlaps are found: searching aab in aaab returns 1. Returns -1 when the data
         * is empty or nothing matches; the pattern must be non-empty.
         */
        public int indexOfBytesFrom(byte[] bSearchStr, int from) {
            int ret = -1;
            if(this.data == null || this.data.length == 0) {
                return ret;
            }

            int searchStrLen = bSearchStr.length;
            int countOfSearchStr = 0;

            for(int i = from; i < this.data.length; i++) {
                if(this.data[i] == bSearchStr[countOfSearchStr]) {
                    if(searchStrLen == (countOfSearchStr + 1)) {
                        ret = i - countOfSearchStr;
                        break;
                    }

                    countOfSearchStr++;
                } else {
                    i -= countOfSearchStr;
                    countOfSearchStr = 0;
                }
            }

            return ret;
        }
    }

    private class Part {
        private byte[] data = null;
        private int type = -1;

        public Part() {
        }

        public byte[] getData() {
            return this.data;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Valid only once a body has been set and the type code is not -1.
         */
        public boolean isValid() {
            return this.data != null && -1 != this.type;
        }

        public void setData(byte[] b) {
            this.data = b;
        }

        public void setType(int t) {
            this.type = t;
        }
    }
}
