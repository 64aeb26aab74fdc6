package jp.co.sellerex.olytools;

import java.util.ArrayList;
import java.util.List;

/**
 * Log of one camera (model id and serial number): its firmware version, model name and the
 * picture entries collected for it.
 */
public class ModelLogInfo {

    private final String mModelId;
    private final String mSerialNo;
    private String mFWVersion = null;
    private String mModelName = null;
    private final List<PictureLogInfo> mPictureInfos = new ArrayList<PictureLogInfo>();

    public ModelLogInfo(String modelId, String serialNo) {
        mModelId = modelId;
        mSerialNo = serialNo;
    }

    public String getModelId() {
        return mModelId;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public String getFWVersion() {
        return mFWVersion;
    }

    public void setFWVersion(String version) {
        mFWVersion = version;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void addPictureInfo(PictureLogInfo picInfo) {
        mPictureInfos.add(picInfo);
    }

    /** The n-th picture entry, or null when n is out of range. */
    public PictureLogInfo getPictureInfo(int n) {
        return (n >= 0 && n < mPictureInfos.size()) ? mPictureInfos.get(n) : null;
    }

    public int getCount() {
        return mPictureInfos.size();
    }
}
