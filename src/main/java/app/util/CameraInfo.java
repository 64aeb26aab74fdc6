/*
 * Parses a camera capability XML document once, in the constructor, into text fields and two
 * lists, and exposes them through typed getters. The pull parser visits every start tag. Known
 * leaf tags store their text, and any other tag whose name contains "Serial" or "Func" appends its
 * text to the serial or function list. The getters turn the raw text into decimal integers that
 * default to 0, tri-state Booleans that are null when absent, or plain booleans that match one
 * fixed word. Nothing re-parses after clear().
 */
package app.util;

import android.util.Xml;

import com.caldaro.oishare.OIShareApplication;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraInfo {
    private OIShareApplication app;

    /**
     * These tag names are final fields set from string literals, so they are constant variables
     * and can be used as case labels in the switch of parseXml.
     */
    private final String rootTag                    = "caminfo";
    private final String modelTag                   = "model";
    private final String typeTag                    = "type";
    private final String extMediaSlotTag            = "extmediaslot";
    private final String misoaExpCompTag            = "MISOAExpComp";
    private final String highResSoundPlayTag        = "HighResolutionSoundPlay";
    private final String bleFunctionTag             = "BleFunction";
    private final String recommendedIsoLowerLimitTag= "RecommendedIsoLowerLimit";
    private final String serialNumberListTag        = "SerialNumberList";
    private final String serialTag                  = "Serial";
    private final String doubleSlotSupportTag       = "DoubleslotSupport";
    private final String getImageScreennailSupportTag = "GetImageScreennailSupport";
    private final String getRawImageSupportTag      = "GetRawImageSupport";
    private final String movieThroughInfoDisplayTag = "MovieThroughInfoDisplay";
    private final String wifiWakeupAtUdpStopTag     = "WifiWakeupAtUdpStop";
    private final String bleFunctionDetailListTag   = "BleFunctionDetailList";
    private final String funcTag                    = "Func";
    private final String liveCompLimitMinuteTag     = "LiveCompLimitMinute";
    private final String maxPostBodySizeTag         = "MaxPostBodySize";
    private final String gpsLogTagKey               = "gpsLogTag";
    private final String movieIsoManualTag          = "movieisomanual";
    private final String moviePasmSettingAvailableTag = "moviePASMSettingAvailable";
    private final String mysetCasC1Tag              = "mysetCasC1";

    /**
     * Raw element text as read by the parser; null means the tag was absent, or parsing stopped
     * before reaching it. A repeated tag keeps its last value.
     */
    private String model                    = null;
    private String type                     = null;
    private String extMediaSlot             = null;
    private String misoaExpComp             = null;
    private String highResSoundPlay         = null;
    private String bleFunction              = null;
    private String recommendedIsoLowerLimit = null;
    private String doubleSlotSupport        = null;
    private String getImageScreennailSupport = null;
    private String getRawImageSupport       = null;
    private String movieThroughInfoDisplay  = null;
    private String wifiWakeupAtUdpStop      = null;
    private String liveCompLimitMinute      = null;
    private String maxPostBodySize          = null;
    private String gpsLogTag                = null;
    private String movieIsoManual           = null;
    private String moviePasmSettingAvailable = null;
    private String mysetCasC1               = null;
    /**
     * Filled by the default branch of parseXml, in document order; duplicates are kept.
     */
    private List   serialList               = new ArrayList();
    private List   funcList                 = new ArrayList();
    private String xml;

    /**
     * Parsing finishes before the constructor returns, so every getter reflects the given XML from
     * the start.
     */
    public CameraInfo(OIShareApplication app, String xml){
        this.app = app;
        this.xml = xml;
        parseXml(xml);
    }

    /**
     * Null or empty input leaves every field null and both lists empty, so each getter returns its
     * default.
     */
    private void parseXml(String xml){
        if( xml == null || xml.equals("")) return;

        String tagName;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));

            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                if (XmlPullParser.START_TAG == eventType) {
                    // Only start tags are handled. nextText() reads the element's text and leaves
                    // the parser on its end tag, so the next() at the bottom moves past the
                    // element.
                    switch (tagName = parser.getName()) {
                        // Seeing the root element empties both lists, so serials and functions
                        // come only from the latest root element.
                        case rootTag:
                            serialList.clear();
                            funcList.clear();
                            break;
                        case modelTag:
                            model = parser.nextText();
                            break;
                        case typeTag:
                            this.type = parser.nextText();
                            break;
                        case extMediaSlotTag:
                            extMediaSlot = parser.nextText();
                            break;
                        case misoaExpCompTag:
                            misoaExpComp = parser.nextText();
                            break;
                        case highResSoundPlayTag:
                            highResSoundPlay = parser.nextText();
                            break;
                        case bleFunctionTag:
                            bleFunction = parser.nextText();
                            break;
                        case recommendedIsoLowerLimitTag:
                            recommendedIsoLowerLimit = parser.nextText();
                            break;
                        case doubleSlotSupportTag:
                            doubleSlotSupport        = parser.nextText();
                            break;
                        case getImageScreennailSupportTag:
                            getImageScreennailSupport = parser.nextText();
                            break;
                        case getRawImageSupportTag:
                            getRawImageSupport       = parser.nextText();
                            break;
                        case movieThroughInfoDisplayTag:
                            movieThroughInfoDisplay  = parser.nextText();
                            break;
                        case wifiWakeupAtUdpStopTag:
                            wifiWakeupAtUdpStop      = parser.nextText();
                            break;
                        case liveCompLimitMinuteTag:
                            liveCompLimitMinute      = parser.nextText();
                            break;
                        case maxPostBodySizeTag:
                            maxPostBodySize          = parser.nextText();
                            break;
                        case gpsLogTagKey:
                            gpsLogTag                = parser.nextText();
                            break;
                        case movieIsoManualTag:
                            movieIsoManual           = parser.nextText();
                            break;
                        case moviePasmSettingAvailableTag:
                            moviePasmSettingAvailable  = parser.nextText();
                            break;
                        case mysetCasC1Tag:
                            mysetCasC1               = parser.nextText();
                            break;
                        // The list container tags carry no text of their own; their child entries
                        // are collected by the default branch.
                        case serialNumberListTag:
                            break;
                        case bleFunctionDetailListTag:
                            break;
                        default:
                            // The name is matched by substring, and "Serial" is tested first. For
                            // example, <Serial1>ABC</Serial1> adds "ABC" to serialList, and
                            // <Func>MysetProtect</Func> adds "MysetProtect" to funcList. Such tags
                            // are collected wherever they appear, not only inside their list.
                            // Other unknown tags are ignored.
                            if (tagName.contains(serialTag)) {
                                serialList.add(parser.nextText());
                            } else if (tagName.contains(funcTag)) {
                                funcList.add(parser.nextText());
                            }
                            break;
                    }
                }
                // Stops without calling next() once the parser already reports the end of the
                // document.
                if( XmlPullParser.END_DOCUMENT == parser.getEventType() ) return;
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets only the fields listed here and both lists. type, the movie flags,
     * getImageScreennailSupport, liveCompLimitMinute, maxPostBodySize, gpsLogTag, mysetCasC1 and
     * wifiWakeupAtUdpStop keep their parsed text.
     */
    public void clear(){
        this.model                      = null;
        this.extMediaSlot               = null;
        this.misoaExpComp               = null;
        this.highResSoundPlay           = null;
        this.bleFunction                = null;
        this.recommendedIsoLowerLimit   = null;
        this.doubleSlotSupport          = null;
        serialList.clear();
        funcList.clear();
        this.xml                        = null;
    }

    /** The card slot text "N/M" (extmediaslot). */
    public String getCardNumber() { return getExtMediaSlot(); }

    /**
     * Same tri-state result as getDoubleSlotSupport: null when the tag is absent or empty.
     */
    public Boolean getDualCardFlag() { return getDoubleSlotSupport(); }

    /** A copy of the serial numbers of SerialNumberList; callers may add to it. */
    public List<String> getSerialNumbers() { return new ArrayList<String>(serialList); }

    /**
     * Returns a shallow clone of the function list, so callers can change the returned list
     * without touching funcList.
     */
    public List getFuncList() {
        return (List)((ArrayList) funcList).clone();
    }

    /**
     * Returns 0 when the tag is missing or empty. Otherwise the text is parsed as a decimal
     * integer, so "200" gives 200, and text such as "auto" makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getRecommendedIsoLowerLimit(){
        if( this.recommendedIsoLowerLimit == null || this.recommendedIsoLowerLimit.isEmpty() ){
            return 0;
        }
        return Integer.valueOf(this.recommendedIsoLowerLimit);
    }

    /**
     * Falls back to 0 whenever Utilities.isEmpty reports the text empty. Otherwise it parses as in
     * getRecommendedIsoLowerLimit, with the same exception on non-numeric text.
     */
    public int getLiveCompLimitMinute() {
        if( Utilities.isEmpty(this.liveCompLimitMinute)){
            return 0;
        }
        return Integer.valueOf(this.liveCompLimitMinute);
    }
    /**
     * Returns 0 when the text is empty per Utilities.isEmpty. getChunkSize and getMaxPartialSize
     * forward here, so both also give 0 when the camera sends no size.
     */
    public int getMaxPostBodySize() {
        if( Utilities.isEmpty(this.maxPostBodySize)){
            return 0;
        }
        return Integer.valueOf(this.maxPostBodySize);
    }

    public String getExtMediaSlot(){
        return this.extMediaSlot;
    }
    public String getModel(){
        return this.model;
    }

    /**
     * Exact, case-sensitive match: only "compact" gives true, and a missing tag gives false.
     */
    public boolean isCompact(){
        return this.type != null && !this.type.isEmpty() && this.type.equals("compact");
    }

    /**
     * Tri-state result: null for a missing or empty tag, TRUE only for the exact text "available",
     * and FALSE for any other text such as "unavailable". getHighResSoundPlay, getMisoaExpComp and
     * getRawImageSupport follow the same rule.
     */
    public Boolean getDoubleSlotSupport(){
        if( this.doubleSlotSupport == null || this.doubleSlotSupport.isEmpty() ){
            return null;
        }
        if( this.doubleSlotSupport.equals("available") ){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public Boolean getHighResSoundPlay(){
        if( this.highResSoundPlay == null || this.highResSoundPlay.isEmpty() ){
            return null;
        }
        if( this.highResSoundPlay.equals("available") ){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public Boolean getMisoaExpComp(){
        if( this.misoaExpComp == null || this.misoaExpComp.isEmpty() ){
            return null;
        }
        if( this.misoaExpComp.equals("available") ){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Objects.equals tolerates null, so a missing tag simply gives false rather than null.
     */
    public boolean isMovieIsoManual() {
        return Objects.equals(movieIsoManual, "available");
    }

    public boolean isMoviePasmSettingAvailable() {
        return Objects.equals(moviePasmSettingAvailable, "available");
    }

    /**
     * The null and empty checks are covered by equals; the result is true only for "available".
     */
    public boolean isMovieThroughInfoDisplay(){
        return this.movieThroughInfoDisplay != null && !this.movieThroughInfoDisplay.isEmpty() && this.movieThroughInfoDisplay.equals("available");
    }

    public boolean isMysetCasC1Available() {
        return Objects.equals(mysetCasC1, "available");
    }

    /** The camera has one custom mode, "C", which it handles as C1 (mysetCasC1). */
    public boolean isSingleCustomMode() {
        return isMysetCasC1Available();
    }

    /**
     * The camera keeps My Set 1 as a protected slot. It lists this among its functions
     * ("MysetProtect"); cameras that do not list it have no protected slot.
     */
    public boolean isProtectSupported() {
        return funcList.contains("MysetProtect");
    }

    /** The largest body the camera takes in one request: the chunk size of split transfers. */
    public int getChunkSize() {
        return getMaxPostBodySize();
    }

    /**
     * Returns the same value as getChunkSize, from the single MaxPostBodySize tag.
     */
    public int getMaxPartialSize() {
        return getMaxPostBodySize();
    }

    public String getCameraName() {
        return getModel();
    }

    public Boolean getRawImageSupport(){
        if( getRawImageSupport == null || getRawImageSupport.isEmpty() ){
            return null;
        }
        if( getRawImageSupport.equals("available") ){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * true only when the tag text is exactly "need"; an absent tag or any other word gives false.
     */
    public boolean isWifiWakeupNeeded(){
        if( wifiWakeupAtUdpStop == null ){
            return false;
        }
        return wifiWakeupAtUdpStop.equals("need");
    }

}
