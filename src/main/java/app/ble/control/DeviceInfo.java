/*
 * Holds one discovered device's name, address, signal strength, state flags, type and raw data
 * bytes. The data array is copied on the way in and on the way out through setData, getData and
 * copyFrom, so callers never hold the instance's own array. The other fields are plain values that
 * are set and read one at a time.
 */
package app.ble.control;

public class DeviceInfo {

    private String name = "";
    private String address = "";
    private int rssi = 0;
    private boolean encrypted = false;
    private boolean bonded = false;
    private boolean paired = false;
    private boolean ready = false;
    private boolean lost = false;
    private byte[] data = null;
    private byte type = 0;

    /**
     * Copies every field from src, but only when src is non-null and has at least one data byte;
     * otherwise this object is left unchanged, including its name and address.
     */
    public void copyFrom(DeviceInfo src) {
        if (src == null) return;
        byte[] region = src.getData();
        if (region == null || region.length <= 0) return;
        this.name = src.getName();
        this.address = src.getAddress();
        this.rssi = src.getRssi();
        this.encrypted = src.isEncrypted();
        this.bonded = src.isBonded();
        this.paired = src.isPaired();
        this.ready = src.isReady();
        this.lost = src.isLost();
        this.data = new byte[region.length];
        System.arraycopy(region, 0, this.data, 0, region.length);
        this.type = src.getType();
    }

    public void setReady(boolean on) {
        ready = on;
    }

    public void setLost(boolean on) {
        lost = on;
    }

    public void setPaired(boolean on) {
        paired = on;
    }

    public void setEncrypted(boolean on) {
        encrypted = on;
    }

    public void setBonded(boolean on) {
        bonded = on;
    }

    public String getAddress() {
        return address;
    }

    public byte getType() { return type; }

    /**
     * Returns a new copy on each call, or null when no data has been set.
     */
    public byte[] getData() {
        byte[] buf;
        if (data != null) {
            buf = data.clone();
        } else {
            buf = null;
        }
        return buf;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isReady() { return ready; }

    public boolean isLost() { return lost; }

    public boolean isPaired() {
        return paired;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isBonded() {
        return bonded;
    }

    public void setAddress(String devAddress) {
        this.address = devAddress;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setData(byte[] advData) {
        // A null argument leaves the current data untouched
        if (advData != null) {
            this.data = advData.clone();
        }
    }

    public void setName(String devName) {
        this.name = devName;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The camera's location-link flag (0x20 in the advertisement). */
    public boolean isLocationFlagOn() { return isLost(); }
}
