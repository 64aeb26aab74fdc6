/*
 * Bridges myset records to the native olytools library. decodeMysetData and encodeMysetData first
 * store the caller's MysetInfoData and listener in fields, then pass this instance to a native
 * routine. The public byte-array getters and setters read and write that stored record, converting
 * between Strings and bytes. onComplete forwards a result code to the stored listener. The record
 * is held by reference, so each setter call changes the caller's own object, and each later decode
 * or encode call replaces both fields.
 */
package jp.co.sellerex.olytools;

import java.nio.charset.StandardCharsets;
import java.util.EventListener;

public class MysetTools
{

    private static final String TAG = "MysetTools";

    /**
     * Runs once when the class is initialized, so the native methods are linked before any
     * instance can call them. If the library cannot be loaded, System.loadLibrary throws
     * UnsatisfiedLinkError and class initialization fails.
     */
    static
    {
        System.loadLibrary("olytools");
    }

    /**
     * Starts as an empty record, so before any decode or encode the getters return null or 0
     * instead of failing.
     */
    private MysetInfoData mMysetInfo = new MysetInfoData();
    private OlyToolsListener mListener = null;

    private native void DecodeMyset(MysetTools instance);

    private native void EncodeMyset(MysetTools instance);

    /**
     * The record and listener must be assigned before DecodeMyset, so they are in place while the
     * native call runs. srcData is kept as given, not copied.
     */
    public void decodeMysetData(MysetInfoData srcData,OlyToolsListener listener)
    {
        mMysetInfo = srcData;
        mListener = listener;

        DecodeMyset(this);
    }

    /**
     * Follows the same sequence as decodeMysetData, but ends in EncodeMyset.
     */
    public void encodeMysetData(MysetInfoData srcData, OlyToolsListener listener)
    {
        mMysetInfo = srcData;
        mListener = listener;

        EncodeMyset(this);
    }

    /**
     * Encodes as UTF-8. A null comment throws NullPointerException inside the try, so the method
     * returns null. getCustomModeName and getTitle follow the same pattern.
     */
    public byte[] getComment()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getComment().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    public byte[] getCustomModeName()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getCustomModeName().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    /**
     * Unlike the UTF-8 getters, this method, getModelName, getSaveDateTime and getSerialNo use the
     * platform default charset. A null field here also yields null.
     */
    public byte[] getFirmVersion()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getFirmVersion().getBytes();
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    public int getIconType()
    {
        return mMysetInfo.getIconType();
    }

    public byte[] getModelName()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getModelName().getBytes();
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    public int getMysetType()
    {
        return mMysetInfo.getMysetType();
    }

    public byte[] getSaveDateTime()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getSaveDateTime().getBytes();
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    public byte[] getSerialNo()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getSerialNo().getBytes();
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    /**
     * Returns the record's array itself, with no copy and no exception handling.
     */
    public byte[] getSrcData()
    {
        return mMysetInfo.getSrcData();
    }

    public byte[] getTitle()
    {
        byte[] ret = null;
        try
        {
            ret = mMysetInfo.getTitle().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // ignore exception.
        }
        
        return ret;
    }

    /**
     * Forwards result to the listener given to the most recent decode or encode. With no listener,
     * the result is dropped. The listener stays set after this call.
     */
    public void onComplete(int result)
    {
        if (null != mListener)
        {
            mListener.onComplete(result);
        }
    }

    /**
     * Decodes the bytes with the platform default charset. A null array throws
     * NullPointerException inside the try, so the comment keeps its old value. The other
     * byte-array setters behave the same way.
     */
    public void setComment(byte[] comment)
    {
        try
        {
            mMysetInfo.setComment(new String(comment));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    public void setCustomModeName(byte[] customModeName)
    {
        try
        {
            mMysetInfo.setCustomModeName(new String(customModeName));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    /**
     * Passes the value through MysetInfoData.setFirmVersion. Bytes that decode to 8 characters,
     * for example "ABCD1234", are stored as "1234".
     */
    public void setFirmVersion(byte[] version)
    {
        try
        {
            mMysetInfo.setFirmVersion(new String(version));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    public void setIconType(int iconType)
    {
        mMysetInfo.setIconType(iconType);
    }

    public void setModelName(byte[] modelName)
    {
        try
        {
            mMysetInfo.setModelName(new String(modelName));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    public void setMysetType(int mysetType)
    {
        mMysetInfo.setMysetType(mysetType);
    }

    /**
     * Copies outData into a new array before storing it, so the caller's array and the record do
     * not share memory. A null outData is not caught and throws NullPointerException to the
     * caller.
     */
    public void setOutData(byte[] outData)
    {
        byte[] imgData = new byte[outData.length];
        System.arraycopy(outData, 0, imgData, 0, outData.length);
        mMysetInfo.setOutData(imgData);
    }

    public void setSaveDateTime(byte[] saveDateTime)
    {
        try
        {
            mMysetInfo.setSaveDateTime(new String(saveDateTime));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    public void setSerialNo(byte[] serialNo)
    {
        try
        {
            mMysetInfo.setSerialNo(new String(serialNo));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    public void setTitle(byte[] title)
    {
        try
        {
            mMysetInfo.setTitle(new String(title));
        }
        catch (Exception e)
        {
            // ignore exception.
        }
    }

    /**
     * Receives the int passed to onComplete. EventListener adds no methods and only marks the
     * type.
     */
    public interface OlyToolsListener extends EventListener
    {
        public void onComplete(int result);
    }
}
