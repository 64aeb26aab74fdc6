package mysetdata;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * One stored my-set backup (a row of MysetDatabase): the slot it came from, the camera it was
 * read from and the path of the saved data file. The save screen fills it with the set* names,
 * the list and restore screens read it with the get* names; each pair names the same field.
 */
public class MysetData {

    private long id = -1;
    private Integer modeCode;
    private String title;
    private int type;
    private String dataPath;
    private String firmVersion;
    private String serialNo;
    private String name;
    private String cameraName;
    private long savedTime;
    private Integer flags;
    private String note;
    private int selection = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Slot code (MysetBaseActivity.MysetSlot) of the saved data. */
    public Integer getModeCode() {
        return modeCode;
    }

    public void setModeCode(Integer modeCode) {
        this.modeCode = modeCode;
    }

    public Integer getSlotCode() {
        return getModeCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Data type: 1 still, 21 movie, 22 combined. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMysetType() {
        return getType();
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getFilePath() {
        return getDataPath();
    }

    /** Camera firmware version the data was read with. */
    public String getFirmVersion() {
        return firmVersion;
    }

    public void setFirmVersion(String firmVersion) {
        this.firmVersion = firmVersion;
    }

    public void setInfo(String info) {
        setFirmVersion(info);
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSubInfo(String subInfo) {
        setSerialNo(subInfo);
    }

    /** Name the user gave the mode on the camera; null or "" when none. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomModeName() {
        return getName();
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getModelName() {
        return getCameraName();
    }

    /** Save time in milliseconds since the epoch. */
    public long getSavedTime() {
        return savedTime;
    }

    public void setSavedTime(long savedTime) {
        this.savedTime = savedTime;
    }

    public long getSaveDateTime() {
        return getSavedTime();
    }

    /** OR of the slot flags of the saved modes (plus the protect flag). */
    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** Index of the selected record in the data file. */
    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    /**
     * Payload length announced in the 12-byte "MYST" header (little-endian length after the
     * marker) of record {@code index} in the data file; -1 when the file or record is missing.
     */
    public int getDataSize(int index) {
        byte[] data;
        try (FileInputStream in = new FileInputStream(dataPath)) {
            data = new byte[in.available()];
            in.read(data);
        } catch (IOException | NullPointerException e) {
            return -1;
        }
        int pos = 0;
        for (int i = 0; pos + 12 <= data.length; i++) {
            int length = (data[pos + 4] & 0xFF) | (data[pos + 5] & 0xFF) << 8
                    | (data[pos + 6] & 0xFF) << 16 | (data[pos + 7] & 0xFF) << 24;
            if (i == index) {
                return length;
            }
            pos += 12 + length;
        }
        return -1;
    }
}
