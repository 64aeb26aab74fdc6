/*
 * Holds one myset record: a source byte array, an output byte array, and the fields stored with
 * them (model name, serial number, save time, firmware version, type, icon, title, custom mode
 * name, comment). Callers fill the record through the setters and read it back through the
 * getters. The two data arrays have both String and byte-array setters. copy turns this record
 * into a duplicate of another one. Outside copy, the byte-array setters and getters pass the same
 * array object in and out, so the caller and the record share it. The Myset type constants 1, 2, 4
 * and 8 are each a single bit, while the current-data constant is 0.
 */
package jp.co.sellerex.olytools;

public class MysetInfoData
{
    /** Myset File Type : Current data */
    public static final int MYSET_DATA_TYPE_CURRENT = 0;
    /** Myset File Type : Myset 1 */
    public static final int MYSET_DATA_TYPE_MYSET1 = 1;
    /** Myset File Type : Myset 2 */
    public static final int MYSET_DATA_TYPE_MYSET2 = 2;
    /** Myset File Type : Myset 3 */
    public static final int MYSET_DATA_TYPE_MYSET3 = 4;
    /** Myset File Type : Myset 4 */
    public static final int MYSET_DATA_TYPE_MYSET4 = 8;
    
    
    /**
     * Raw input bytes. The field is null until a setter or copy assigns it.
     */
    private byte[] mSrcData = null;
    /**
     * Output bytes, kept apart from mSrcData. The field is null until a setter or copy assigns it.
     */
    private byte[] mOutData = null;
    /** Body Model Name */
    private String mModelName = null;
    /** Serial No. */
    private String mSerialNo = null;
    /** Date/time saved */
    private String mSaveDateTime = null;
    /** FW Version */
    private String mVersion = null;
    /** Myset data type */
    private int mDataType = MYSET_DATA_TYPE_CURRENT;
    /** Icon Type */
    private int mIconType = 0;
    /** Title */
    private String mTitle = null;
    /** Assigned custom mode name */
    private String mCustomModeName = null;
    /** Comment */
    private String mComment = null;
    
    /**
     * Converts the string with the platform default charset. A null string throws
     * NullPointerException inside the try; the stack trace is printed and mOutData keeps its
     * previous array.
     */
    public void setOutData(final String srcData)
    {
        try
        {
            mOutData = srcData.getBytes();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Converts the same way as the String setOutData, but stores into mSrcData, with the same null
     * handling.
     */
    public void setSrcData(final String srcData)
    {
        try
        {
            mSrcData = srcData.getBytes();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getOutData. A null argument clears the field.
     */
    public void setOutData(final byte[] srcData)
    {
        mOutData = srcData;
    }
    
    public void setSrcData(final byte[] srcData)
    {
        mSrcData = srcData;
    }
    
    /**
     * Makes this record a duplicate of srcData. Both byte arrays are cloned into new arrays, so
     * the two records can change their bytes independently. The other fields are assigned
     * directly, which shares only immutable Strings and ints. A null srcData throws
     * NullPointerException at the first getter.
     */
    public void copy(MysetInfoData srcData)
    {
        byte[] buf = srcData.getSrcData();
        // When the source has no source array, this record keeps whatever array it already had; it
        // does not become null.
        if(buf != null)
        {
            mSrcData = new byte[buf.length];
            System.arraycopy(buf, 0, mSrcData, 0, buf.length);
        }
        buf = srcData.getOutData();
        // The same rule applies to the output array: a null in the source leaves this record's
        // array as it was.
        if(buf != null)
        {
            mOutData = new byte[buf.length];
            System.arraycopy(buf, 0, mOutData, 0, buf.length);
        }
        
        mModelName = srcData.getModelName();
        mSerialNo = srcData.getSerialNo();
        mSaveDateTime = srcData.getSaveDateTime();
        // The value is read through getFirmVersion and assigned directly. This way
        // setFirmVersion's trimming is not applied a second time.
        mVersion = srcData.getFirmVersion();
        mDataType = srcData.getMysetType();
        mIconType = srcData.getIconType();
        mTitle = srcData.getTitle();
        mCustomModeName = srcData.getCustomModeName();
        mComment = srcData.getComment();
    }
    
    // -------------------------------------------------------------------------
    // Getter
    // -------------------------------------------------------------------------
    public String getComment()
    {
        return mComment;
    }
    
    public String getCustomModeName()
    {
        return mCustomModeName;
    }
    
    public String getFirmVersion()
    {
        return mVersion;
    }
    
    public int getIconType()
    {
        return mIconType;
    }
    
    public String getModelName()
    {
        return mModelName;
    }
    
    public int getMysetType()
    {
        return mDataType;
    }
    
    /**
     * Returns the stored array itself. Writing into the result changes this record.
     */
    public byte[] getOutData()
    {
        return mOutData;
    }
    
    public String getSaveDateTime()
    {
        return mSaveDateTime;
    }
    
    public String getSerialNo()
    {
        return mSerialNo;
    }
    
    public byte[] getSrcData()
    {
        return mSrcData;
    }
    
    public String getTitle()
    {
        return mTitle;
    }
    // -------------------------------------------------------------------------
    // Setter
    // -------------------------------------------------------------------------
    public void setComment(String comment)
    {
        mComment = comment;
    }
    
    public void setCustomModeName(String customModeName)
    {
        mCustomModeName = customModeName;
    }
    
    /**
     * A null version throws NullPointerException at length(). For example, "ABCD1234" becomes
     * "1234", while values of 7 or 9 characters are stored unchanged.
     */
    public void setFirmVersion(String version)
    {
        // An 8-character version keeps only its last 4 characters
        if (8 == version.length())
        {
            version = version.substring(version.length() - 4);
        }
        mVersion = version;
    }
    
    public void setIconType(int iconType)
    {
        mIconType = iconType;
    }
    
    public void setModelName(String modelName)
    {
        mModelName = modelName;
    }
    
    /**
     * Stores any int. Nothing checks the value against the MYSET_DATA_TYPE constants.
     */
    public void setMysetType(int mysetType)
    {
        mDataType = mysetType;
    }
    
    public void setSaveDateTime(String saveDateTime)
    {
        mSaveDateTime = saveDateTime;
    }
    
    public void setSerialNo(String serialNo)
    {
        mSerialNo = serialNo;
    }
    
    public void setTitle(String title)
    {
        mTitle = title;
    }
}
