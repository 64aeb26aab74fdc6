/*
 * Parses one comma-separated schedule record into date, offset, key and display strings, and can
 * combine two parsed records into one entry that spans both. parseRecord fills the secondary
 * fields and sets valid when keyIndex is 2, and fills the primary fields and sets active for any
 * other index. mergeFrom needs an entry that was parsed with keyIndex 2: it copies the other
 * entry's primary fields, and its display strings run from the earlier start to the later end.
 * Dates are parsed as yyyyMMddHHmmss in the default locale and shown with the context's date
 * format plus a US-locale HH:mm time.
 */
package app.gpslog;

import android.content.Context;
import com.caldaro.oishare.R;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ScheduleEntry
{
    private String primaryKey = "";
    private String secondaryKey = "";
    private String primaryCode = "";
    private String secondaryCode = "";
    private String rawRecord = "";
    private String primaryExtension = "";
    private String secondaryExtension = "";
    private String primaryStart = "";
    private String primaryEnd = "";
    /**
     * The raw copies hold the primary record's own start and end, while primaryStart and
     * primaryEnd may be widened by mergeFrom.
     */
    private String primaryStartRaw = "";
    private String primaryEndRaw = "";
    private String secondaryStart = "";
    private String secondaryEnd = "";
    /**
     * Start and end offsets joined as "start/end", for example "+0900/+0900"; mergeFrom reads only
     * the start part.
     */
    private String offsets = "";
    private String displayText = "";
    private String recordPrefix = "";
    /**
     * Two digits read from the record string just before its four-character extension.
     */
    private int recordNumber = 0;
    private boolean valid = false;
    private boolean active = false;
    private String label = null;
    private String tagValue = null;
    private String startDisplay = "";
    private String endDisplay = "";
    private int sourceId = -1;
    private Context context;

    public ScheduleEntry(final Context context)
    {
        this.context = context;

    }

    /**
     * Converts a signed offset of the form +HHMM or -HHMM to milliseconds: "+0530" gives 5 h plus
     * 30 min, which is 19,800,000 ms, and "-0100" gives -3,600,000. A first character other than +
     * or - yields 0, and a string shorter than five characters, or one with non-digits in those
     * places, throws.
     */
    private int parseOffset(final String offset)
    {
        int offsetHours = Integer.parseInt(offset.substring(1,3));
        int offsetMinutes = Integer.parseInt(offset.substring(3,5));


        long offsetMilliseconds = 0;
        if (offset.substring(0,1).equals("+"))
        {
            offsetMilliseconds = TimeUnit.HOURS.toMillis(offsetHours) + TimeUnit.MINUTES.toMillis(offsetMinutes);
        }
        else if (offset.substring(0,1).equals("-"))
        {
            offsetMilliseconds = -(TimeUnit.HOURS.toMillis(offsetHours) + TimeUnit.MINUTES.toMillis(offsetMinutes));
        }

        // The largest two-digit input, 99 h 99 min, is 362,340,000 ms, which is inside int range,
        // so the cast cannot overflow.
        return (int)offsetMilliseconds;
    }

    public void setTagValue(String tagValue)
    {
        this.tagValue = tagValue;
    }

    /**
     * Returns at once unless this entry was parsed with keyIndex 2; otherwise it takes over the
     * other entry's active flag, primary code, extension, key and raw primary times. The copied
     * raw primary times and this entry's secondary times are parsed again, and if any of the four
     * fails to parse, the copied fields stay but the start, end and display strings keep their
     * earlier values.
     */
    public void mergeFrom(ScheduleEntry other)
    {
        if (!this.valid)
        {
            return;
        }

        this.active = other.isActive();
        this.primaryExtension = other.getPrimaryExtension();
        this.primaryCode = other.getPrimaryCode();
        this.primaryKey = other.getPrimaryKey();
        this.primaryStartRaw = other.getPrimaryStartRaw();
        this.primaryEndRaw = other.getPrimaryEndRaw();

        Date startDate = null;
        Date endDate = null;
        Date otherStartDate = null;
        Date otherEndDate = null;
        try
        {
            startDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(this.primaryStartRaw);
            otherStartDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(this.secondaryStart);
            endDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(this.primaryEndRaw);
            otherEndDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(this.secondaryEnd);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if (startDate != null && otherStartDate != null && endDate != null && otherEndDate != null) {
            // For an entry parsed with keyIndex 2, primaryStart equals secondaryStart, so these
            // two checks leave primaryStart as the earlier start and primaryEnd as the later end.
            if (otherStartDate.after(startDate)) {
                this.primaryStart = this.primaryStartRaw;
            }

            if (otherEndDate.before(endDate)) {
                this.primaryEnd = this.primaryEndRaw;
            }

            // An empty offsets string, or one without a slash, splits into one part, so "+0000" is
            // used; the start offset is then applied to both starts and both ends.
            final String[] offsetParts = offsets.split("/");
            String startOffset = offsetParts.length < 2 ? "+0000" : offsetParts[0];

            Date startWithOffset = new Date(startDate.getTime() + parseOffset(startOffset));
            Date otherStartWithOffset = new Date(otherStartDate.getTime() + parseOffset(startOffset));
            // The display uses whichever shifted start is earlier: with starts of 08:00 and 07:30
            // it shows 07:30.
            if (startWithOffset.after(otherStartWithOffset)) {
                startWithOffset = otherStartWithOffset;
            }
            final String startDateOnly = DateFormat.getDateFormat(context).format(startWithOffset);
            // The label is rebuilt from the two digits before this entry's own record extension,
            // for example "12" from "ABC12.LOG".
            this.displayText = context.getResources().getString(R.string.label_schedule_list, String.format(Locale.US, "%02d", Integer.valueOf(this.rawRecord.substring(this.rawRecord.length() - 6, this.rawRecord.length() - 4))));

            Date endWithOffset = new Date(endDate.getTime() + parseOffset(startOffset));
            Date otherEndWithOffset = new Date(otherEndDate.getTime() + parseOffset(startOffset));
            // In the same way, the display end is the later of the two shifted ends.
            if (endWithOffset.before(otherEndWithOffset)) {
                endWithOffset = otherEndWithOffset;
            }
            final String endDateOnly = DateFormat.getDateFormat(context).format(endWithOffset);

            this.startDisplay = startDateOnly + " " + new SimpleDateFormat("HH:mm", Locale.US).format(startWithOffset);
            this.endDisplay = endDateOnly + " " + new SimpleDateFormat("HH:mm", Locale.US).format(endWithOffset);
        }
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    public String getOffsets() {
        return offsets;
    }

    public String getEndDisplay() {
        return endDisplay;
    }

    public String getStartDisplay() {
        return startDisplay;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getPrimaryEnd() {
        return primaryEnd;
    }

    public String getLabel() {
        return label;
    }

    public String getPrimaryEndRaw() {
        return primaryEndRaw;
    }

    public String getPrimaryExtension() {
        return primaryExtension;
    }

    public String getPrimaryCode() {
        return primaryCode;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getPrimaryStartRaw() {
        return primaryStartRaw;
    }

    public String getRawRecord()
    {
        return this.rawRecord;
    }

    public String getRecordPrefix() {
        return recordPrefix;
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public int getSourceId()
    {
        return this.sourceId;
    }

    public String getTagValue() {
        return tagValue;
    }

    public String getSecondaryExtension() {
        return secondaryExtension;
    }

    public String getSecondaryCode() {
        return secondaryCode;
    }

    public String getSecondaryKey() {
        return secondaryKey;
    }

    public String getPrimaryStart() {
        return primaryStart;
    }

    /**
     * Expects at least nine comma-separated fields: the code at index 0, the record string at 1,
     * the key value at 2, the start date, start time, end date and end time at indexes 4 to 7, the
     * start offset at 8 and an optional end offset at 9. Returns false without storing anything on
     * null or empty input, too few fields, a blank date or time, or an unparseable date.
     */
    public boolean parseRecord(final String intentData, final int keyIndex, final int sourceId)
    {
        // Validate the data, we want a long string delimited by commas, with at least 9 entries
        String primaryCode = "";
        String primaryEndDate = "";
        String primaryEndTime = "";
        String offsetStart = "";
        String offsetEnd = "";
        String primaryExtension = "";
        String keyValue = "";
        String primaryStartDate = "";
        String primaryStartTime = "";
        String data = "";
        Date primaryStartDateTime = null;
        Date primaryEndDateTime = null;
        boolean validData = true;
        if (intentData == null || intentData.isEmpty())
        {
            return false;
        }

        final String[] scheduleParts = intentData.split(",");

        if (9 > scheduleParts.length)
        {
            validData = false;
        }

        if (validData)
        {
            // Figure out start + end date/times
            primaryCode = scheduleParts[0];
            data = scheduleParts[1];
            keyValue = scheduleParts[2];
            primaryStartDate = scheduleParts[4];
            primaryStartTime = scheduleParts[5];
            primaryEndDate = scheduleParts[6];
            primaryEndTime = scheduleParts[7];
            offsetStart = scheduleParts[8];
            offsetEnd = scheduleParts.length > 9 ? scheduleParts[9] : "";

            if (primaryStartDate.trim().isEmpty() || primaryStartTime.trim().isEmpty() ||
                    primaryEndDate.trim().isEmpty() || primaryEndTime.trim().isEmpty())
            {
                return false;
            }

            // get extension
            primaryExtension = ".LOG";
            // A record string longer than four characters uses its last four characters as the
            // extension, for example ".LOG" from "ABC12.LOG"; shorter strings keep ".LOG".
            if (4 < data.length())
            {
                primaryExtension = data.substring(data.length() - 4, data.length());
            }

            try
            {
                // Each date and time pair is joined and must match yyyyMMddHHmmss as a whole; a
                // ParseException leaves the value null, and the record is then marked invalid
                // below.
                primaryStartDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(primaryStartDate + primaryStartTime);
                primaryEndDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(primaryEndDate + primaryEndTime);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if (primaryStartDateTime == null || primaryEndDateTime == null)
            {
                validData = false;
            }

            // An offset must contain only signs and digits and be at least five characters long,
            // or it falls back to "+0000", which keeps parseOffset's substrings in range.
            if (!offsetStart.matches("^[\\+\\-0-9]+$") || 5 > offsetStart.length())
            {
                offsetStart = "+0000";
            }

            if (!offsetEnd.matches("^[\\+\\-0-9]+$") || 5 > offsetEnd.length())
            {
                offsetEnd = "+0000";
            }

            // Offsets beyond +2400 are turned into negative ones and used for both start and end
            if (offsetStart.startsWith("+"))
            {
                // The digits are scaled by ten before they are compared with 24000: "+2500" gives
                // 25000, becomes -1000, and is rewritten as "-1000" for both start and end, while
                // "+0900" gives 9000 and stays unchanged.
                int offsetPlus = Integer.valueOf(offsetStart.substring(1, offsetStart.length())) * 10;

                if (24000 < offsetPlus)
                {
                    offsetPlus = 24000 - offsetPlus;
                    String sign = "+";
                    if (offsetPlus < 0)
                    {
                        sign = "-";
                    }
                    offsetStart = sign + String.format(Locale.US, "%04d", Math.abs(offsetPlus));
                    offsetEnd = offsetStart;
                }
            }
        }

        // If valid, store the parsed values
        if (validData)
        {
            try {
                Date primaryStartDateTimeWithOffset = new Date(primaryStartDateTime.getTime() + parseOffset(offsetStart));
                Date primaryEndDateTimeWithOffset = new Date(primaryEndDateTime.getTime() + parseOffset(offsetEnd));

                final String primaryStartDateOnly = DateFormat.getDateFormat(context).format(primaryStartDateTimeWithOffset);
                final String primaryEndDateOnly = DateFormat.getDateFormat(context).format(primaryEndDateTimeWithOffset);

                // Record number from the two digits before the extension
                this.recordNumber = Integer.valueOf(data.substring(data.length() - 6, data.length() - 4));

                displayText = context.getResources().getString(R.string.label_schedule_list, String.format(Locale.US, "%02d", this.recordNumber));

                this.sourceId = sourceId;
                this.recordPrefix = data.substring(0, data.length() - 4);
                this.rawRecord = data;

                this.primaryStart = primaryStartDate + primaryStartTime;
                this.primaryEnd = primaryEndDate + primaryEndTime;

                startDisplay = primaryStartDateOnly + " " + new SimpleDateFormat("HH:mm", Locale.US).format(primaryStartDateTimeWithOffset);
                endDisplay = primaryEndDateOnly + " " + new SimpleDateFormat("HH:mm", Locale.US).format(primaryEndDateTimeWithOffset);

                // mergeFrom later splits these joined offsets on the slash.
                offsets = offsetStart + "/" + offsetEnd;

                // keyIndex 2 fills the secondary side and marks the entry valid so that it can
                // accept a mergeFrom; any other index fills the primary side and marks the entry
                // active.
                if (2 == keyIndex)
                {
                    this.secondaryCode = primaryCode;
                    this.secondaryExtension = primaryExtension;
                    this.secondaryStart = this.primaryStart;
                    this.secondaryEnd = this.primaryEnd;
                    // A key joins the record prefix, start, end and key value, so two records get
                    // different keys if any of these differ.
                    this.secondaryKey = recordPrefix + primaryStartDate + primaryStartTime + primaryEndDate + primaryEndTime + keyValue;
                    this.valid = true;
                }
                else
                {
                    this.primaryCode = primaryCode;
                    this.primaryExtension = primaryExtension;
                    this.primaryStartRaw = this.primaryStart;
                    this.primaryEndRaw = this.primaryEnd;
                    this.primaryKey = recordPrefix + primaryStartDate + primaryStartTime + primaryEndDate + primaryEndTime + keyValue;
                    this.active = true;
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                validData = false;
            }
        }

        return validData;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

}
