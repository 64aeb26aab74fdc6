/*
 * Holds one camera's Wi-Fi, Bluetooth LE and capability details as a plain value object that
 * CameraDbAdapter writes to and reads from its table. Every field is a boxed type that starts as
 * null, so an unset value can be told apart from zero until a setter or readFromSettings fills it.
 * readFromSettings copies the current pairing values from the settings store, turns the boolean
 * capability flags into 1 or 0, and stamps the current time as the update date. Serializable lets
 * whole instances go through Java serialization.
 */
package app.camera.store;

import app.util.AppLogger;
import app.util.SettingsStore;

import java.io.Serializable;

public class CameraInfo implements Serializable {
    private String wifiSsid = null;
    private String wifiBssid = null;
    private String wifiPassword = null;
    private Integer wifiSecurityType = null;
    private Integer wifiNetId = null;
    private Integer stdNetIdBak = null;
    private String wifiNetMode = null;
    private String wifiNetName = null;
    private String bleName = null;
    private String blePassword = null;
    private String bleAddress = null;
    private String cameraName = null;
    private String cameraSsid = null;
    /**
     * This and the five Integer flags below hold 1 or 0 when set by readFromSettings. The adapter
     * stores them in INTEGER columns and reads them back with getInt.
     */
    private Integer supportFirmup = null;
    private Integer supportRelease = null;
    private Integer supportLocation = null;
    private Integer supportGpsLink = null;
    private Integer showBleMessage = null;
    private Integer wifiManualConnect = null;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis when filled by readFromSettings.
     * The adapter orders cameras by this value, newest first.
     */
    private Long updateDate = null;

    public CameraInfo() {
    }

    public void setCameraSsid(final String cameraSsid) {
        this.cameraSsid = cameraSsid;
    }

    public void setShowBleMessage(final Integer showBleMessage) {
        this.showBleMessage = showBleMessage;
    }

    public void setStdNetIdBak(final Integer stdNetIdBak) {
        this.stdNetIdBak = stdNetIdBak;
    }

    public void setSupportFirmup(final Integer supportFirmup) {
        this.supportFirmup = supportFirmup;
    }

    public void setSupportGpsLink(final Integer supportGpsLink) {
        this.supportGpsLink = supportGpsLink;
    }

    public void setSupportLocation(final Integer supportLocation) {
        this.supportLocation = supportLocation;
    }

    public void setSupportRelease(final Integer supportRelease) {
        this.supportRelease = supportRelease;
    }

    public void setUpdateDate(final Long updateDate) {
        this.updateDate = updateDate;
    }

    public void setWifiBssid(final String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    public void setWifiManualConnect(final Integer wifiManualConnect) {
        this.wifiManualConnect = wifiManualConnect;
    }

    public void setWifiNetId(final Integer wifiNetId) {
        this.wifiNetId = wifiNetId;
    }

    public void setWifiNetMode(final String wifiNetMode) {
        this.wifiNetMode = wifiNetMode;
    }

    public void setWifiNetName(final String wifiNetName) {
        this.wifiNetName = wifiNetName;
    }

    public void setWifiPassword(final String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    /**
     * Unlike the other setters, this one logs the SSID it stores.
     */
    public void setWifiSsid(final String wifiSsid) {
        AppLogger.debugIfLoggable(CameraInfo.class.getSimpleName(), "setWifiSSID : " + wifiSsid);
        this.wifiSsid = wifiSsid;
    }

    public void setWifiSecurityType(final Integer wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public String getBlePassword() {
        return blePassword;
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraSsid() {
        return cameraSsid;
    }

    /**
     * Joins the camera name and the camera SSID in parentheses: a name Cam1 with SSID NET1 gives
     * Cam1 (NET1). A null field appears as the text null in either place. The result is a
     * StringBuilder returned as a CharSequence, so callers that need a String must call toString.
     */
    public CharSequence getDisplayText() {
        StringBuilder displayText = new StringBuilder().append(cameraName);
        displayText.append(String.format(" (%s)", cameraSsid));
        return displayText;
    }

    public Integer getShowBleMessage() {
        return showBleMessage;
    }

    public Integer getStdNetIdBak() {
        return stdNetIdBak;
    }

    public Integer getSupportFirmup() {
        return supportFirmup;
    }

    public Integer getSupportGpsLink() {
        return supportGpsLink;
    }

    public Integer getSupportLocation() {
        return supportLocation;
    }

    public Integer getSupportRelease() {
        return supportRelease;
    }

    public Long getUpdateDate() {
        return this.updateDate;
    }

    public String getWifiBssid() {
        return wifiBssid;
    }

    public Integer getWifiManualConnect() {
        return wifiManualConnect;
    }

    public Integer getWifiNetId() {
        return wifiNetId;
    }

    public String getWifiNetMode() {
        return wifiNetMode;
    }

    public String getWifiNetName() {
        return wifiNetName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public Integer getWifiSecurityType(){
        return this.wifiSecurityType;
    }

    /**
     * Overwrites every field from fixed settings keys and returns this for chaining, so new
     * CameraInfo().readFromSettings(store) yields a record ready for addCamera. An absent key
     * gives whatever getString, getInt or getBoolean returns for it, and the boolean flags map
     * true to 1 and false to 0.
     */
    public CameraInfo readFromSettings(SettingsStore settingsStore) {
        setWifiSsid(settingsStore.getString("str.wifi.camera.ssid"));
        setWifiBssid(settingsStore.getString("str.wifi.camera.bssid"));
        setWifiPassword(settingsStore.getString("str.wifi.camera.password"));
        setWifiSecurityType(settingsStore.getInt("str.wifi.Security.Type"));
        setWifiNetId(settingsStore.getInt("num.wifiNetId"));
        setStdNetIdBak(settingsStore.getInt("num.stdNetIdBak"));
        setWifiNetMode(settingsStore.getString("wifiNetMode"));
        setWifiNetName(settingsStore.getString("wifiNetName"));
        setBleName(settingsStore.getString("str.bleName"));
        setBlePassword(settingsStore.getString("str.blePass"));
        setBleAddress(settingsStore.getString("str.bleAddress"));
        setCameraName(settingsStore.getString("str.PairingCameraName"));
        setCameraSsid(settingsStore.getString("str.PairingCameraSsid"));
        setSupportFirmup(settingsStore.getBoolean("is.CameraSupportFirmup") ? 1 : 0);
        setSupportRelease(settingsStore.getBoolean("is.CameraSupportBleRelease") ? 1 : 0);
        setSupportLocation(settingsStore.getBoolean("is.CameraSupportBleLocation") ? 1 : 0);
        setSupportGpsLink(settingsStore.getBoolean("is.CameraSupportGpsLink") ? 1 : 0);
        setShowBleMessage(settingsStore.getBoolean("is.DisplayBleRemoconMessage") ? 1 : 0);
        setWifiManualConnect(settingsStore.getBoolean("is.wifiManualConnect") ? 1 : 0);
        // Each call stamps a new time, so a camera saved from fresh settings sorts first in
        // getAllCameras.
        setUpdateDate(System.currentTimeMillis());
        return this;
    }

    public void setBleAddress(final String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public void setBleName(final String bleName) {
        this.bleName = bleName;
    }

    public void setBlePassword(final String blePassword) {
        this.blePassword = blePassword;
    }

    public void setCameraName(final String cameraName) {
        this.cameraName = cameraName;
    }
}
