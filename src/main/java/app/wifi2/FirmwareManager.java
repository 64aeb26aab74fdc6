/*
 * Keeps one shared instance that builds a firmware_demand XML request from the app's version,
 * language and country plus stored device hardware, and reads two kinds of XML replies.
 * initHardwareInfo fills hardwareInfos, which getFirmewareDemandXML writes out.
 * parseFirmwaveInfoXml fills updatedFirmwares, which getUpdatableFirmwares compares against
 * hardwareInfos and against a caller map of last acquired keys. putFirmwareKeys writes that same
 * key shape back into such a map. parseFirmwaveInfoXml_old, also reached through
 * parseProductIdXml, sets latestFirmware and firmupMode, and firmupMode goes into the next
 * request, so hardware infos must be loaded before a request is built or updates are checked.
 */
package app.wifi2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Xml;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.Utilities;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareManager {
    /**
     * Holds one firmware or hardware record, with every field starting as an empty string.
     * revision comes from the server's version element, while version and build come from a
     * device's version key or a ProductID.
     */
    public static class FirmwareInfo {
        private String modelName = "";
        private String modelId = "";
        private String version = "";
        private String build = "";
        private String updateType = "";
        private String hardCode = "";
        private String updateDate = "";
        private String detailUrl = "";
        private String revision = "";

        /**
         * True only for a non-empty version made of digits and hyphens: "0001-1000" passes and
         * "1.0" fails. The result is a boxed Boolean.
         */
        public Boolean hasNumericVersion() {
            return !Utilities.isEmpty(this.version) && this.version.matches("^[\\-0-9]+$");
        }

        public String getDetailUrl() {
            return this.detailUrl;
        }

        public String getHardCode() {
            return this.hardCode;
        }

        public String getUpdateType() {
            return this.updateType;
        }

        public String getModelId() {
            return this.modelId;
        }

        public String getModelName() {
            return this.modelName;
        }

        /**
         * Same "modelId-revision" shape that addIfUpdatable splits on "-" when it reads the
         * caller's map of last acquired keys.
         */
        public String getFirmwareKey() {
            return this.modelId + "-" + this.revision;
        }

        /**
         * Rebuilds the "hardCode-version-build" string that putHardwareInfo takes apart.
         */
        public String getHardwareVersionKey() {
            return this.hardCode + "-" + this.version + "-" + this.build;
        }

        public String getUpdateDate() {
            return this.updateDate;
        }

        public String getVersion() {
            return this.version;
        }

        /**
         * Formats the first two of the revision's last four characters as "x.y". An empty
         * revision, or one under four characters, gives "". Example: revision "00001100" starts at
         * pos 4 and appends "1", then ".", then the "1" at pos 5, and breaks because 5 >= 8 - 3,
         * giving "1.1".
         */
        public String getVersionDisplay() {
            String result = "";
            boolean hasRevision = true ^ Utilities.isEmpty(this.revision);
            String display = result;
            if (hasRevision) {
                if (4 > this.revision.length()) {
                    return display;
                }
                int length = this.revision.length();
                for (int pos = length - 4; pos < this.revision.length(); pos++) {
                    display = display + this.revision.substring(pos, pos + 1);
                    // The loop stops after the second character, so the last two of the four never
                    // show.
                    if (length - 3 <= pos) {
                        break;
                    }
                    display = display + ".";
                }
                result = display;
            }
            return result;
        }

        public void setDetailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
        }

        public void setHardCode(String hardCode) {
            this.hardCode = hardCode;
        }

        public void setUpdateType(String updateType) {
            this.updateType = updateType;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }

        public void setBuild(String build) {
            this.build = build;
        }

        public void setUpdateDate(String updateDate) {
            this.updateDate = updateDate;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    private static final String TAG = "g";

    /**
     * Maps a two-letter locale country to the number that the constructor zero-pads into
     * countryCode. It is filled once in the static block.
     */
    private static final Map countryCodes = new HashMap();

    /**
     * Created lazily by getInstance and then kept.
     */
    private static FirmwareManager instance = null;

    private Context context = null;

    private String appVersion = "";

    private String appLanguage = "";

    private String countryCode = "";

    /**
     * Sent as firmup_mode in every request. A mode element read by parseFirmwaveInfoXml_old
     * replaces it.
     */
    private String firmupMode = "0001";

    /**
     * Filled in place by parseFirmwaveInfoXml_old from the last matching ProductID inside a Body
     * section, and getLatestFirmware returns this same object each time.
     */
    private final FirmwareInfo latestFirmware = new FirmwareInfo();

    /* Firmware infos parsed from the server response, keyed by model id. */
    private final Map updatedFirmwares = new HashMap();

    /* Hardware infos of the connected devices, keyed by model id. */
    private final Map hardwareInfos = new HashMap();

    /* The model id is the 4 characters after the first 4 of the hard code. */
    private String getModelIdFromHardCode(String hardCode) {
        // The hard code needs at least eight characters or substring throws. Example:
        // "AAAABBBBCCCC" gives "BBBB".
        return hardCode.substring(4, 8);
    }

    /**
     * The first call's context is kept. Later calls return the same instance and ignore their
     * argument.
     */
    public static FirmwareManager getInstance(Context context) {
        if (instance == null) {
            instance = new FirmwareManager(context);
        }
        return instance;
    }

    /**
     * Adds one hardware_info element holding the entry's hard code, a firmware_version, and a
     * serial_no of all zeros. The firmware_version is "00001100" for one exact hard code and
     * "00001000" for every other.
     */
    private static void appendHardwareInfo(Document document, Element hardwares, String modelId, FirmwareInfo firmwareInfo) {
        Element hardwareInfo = document.createElement("hardware_info");
        hardwares.appendChild(hardwareInfo);
        Element hardCode = document.createElement("hard_code");
        hardCode.appendChild(document.createTextNode(firmwareInfo.getHardCode()));
        hardwareInfo.appendChild(hardCode);
        Element firmwareVersion = document.createElement("firmware_version");
        firmwareVersion.appendChild(document.createTextNode(firmwareInfo.getHardCode().equals("OLYE143000000000") ? "00001100" : "00001000"));
        hardwareInfo.appendChild(firmwareVersion);
        Element serialNo = document.createElement("serial_no");
        serialNo.appendChild(document.createTextNode("00000000"));
        hardwareInfo.appendChild(serialNo);
    }

    /**
     * Adds the model id to updatable when the server revision is newer both than the stored device
     * version and than the caller's last acquired revision for that model. Models with no stored
     * device are skipped. Each comparison uses the two characters at positions four and three from
     * the end.
     */
    private void addIfUpdatable(Map lastAcquiredKeys, ArrayList updatable, String modelId, FirmwareInfo firmwareInfo) {
        FirmwareInfo current = (FirmwareInfo) this.hardwareInfos.get(modelId);
        if (current != null) {
            if (firmwareInfo.revision.isEmpty() || current.version.isEmpty()) {
                return;
            }
            // Takes the two-digit field before the last two characters: revision "00001100" gives
            // "11" and version "00001000" gives "10". A string under four characters throws
            // StringIndexOutOfBoundsException and non-digits throw NumberFormatException, and
            // neither is caught here.
            String newVer = firmwareInfo.revision.substring(firmwareInfo.revision.length() - 4, firmwareInfo.revision.length() - 2);
            String ver = current.version.substring(current.version.length() - 4, current.version.length() - 2);
            AppLogger.log(TAG, String.format("mNewVer=%s, mVer=%s", firmwareInfo.revision, current.version));
            AppLogger.log(TAG, String.format("newVer=%s, ver=%s", newVer, ver));
            if (Integer.parseInt(newVer) > Integer.parseInt(ver)) {
                String lastAcquiredKey = (String) lastAcquiredKeys.get(modelId);
                // With no earlier acquisition, the default "modelId-1000" gives lastAcquiredVer
                // "10", so only revisions above 10 in that field pass.
                if (lastAcquiredKey == null) {
                    lastAcquiredKey = modelId + "-1000";
                }
                // split[1] is the revision part of a key in the getFirmwareKey shape.
                String[] split = lastAcquiredKey.split("-");
                String lastAcquiredVer = split[1].substring(split[1].length() - 4, split[1].length() - 2);
                AppLogger.log(TAG, String.format("mNewVer=%s, lastAcquiredFirmwareVersionArray[1]=%s", firmwareInfo.revision, split[1]));
                AppLogger.log(TAG, String.format("newVer=%s, lastAcquiredVer=%s", newVer, lastAcquiredVer));
                // Example: newVer 11, device ver 10, nothing acquired before (so 10). Both tests
                // see 11 > 10, so the model id is added.
                if (Integer.parseInt(newVer) > Integer.parseInt(lastAcquiredVer)) {
                    updatable.add(firmwareInfo.getModelId());
                }
            }
        }
    }

    /**
     * hardCode is the map key. versionKey must be "hardCode-version-build" with at least three
     * parts. Per model id, the entry with the lowest version is kept, so addIfUpdatable compares
     * against the oldest device of that model.
     */
    private void putHardwareInfo(String hardCode, String versionKey) {
        // Example: "AAAABBBB0000-00001000-0001" splits into hard code, version and build. Fewer
        // than three parts throws ArrayIndexOutOfBoundsException.
        String[] split = versionKey.split("-");
        // Looks up the record already kept for this model, if there is one.
        FirmwareInfo firmwareInfo = (FirmwareInfo) this.hardwareInfos.get(getModelIdFromHardCode(hardCode));
        // For the first device of this model, the parts are stored as they are.
        if (firmwareInfo == null) {
            firmwareInfo = new FirmwareInfo();
            firmwareInfo.setHardCode(split[0]);
            firmwareInfo.setModelId(getModelIdFromHardCode(split[0]));
            firmwareInfo.setVersion(split[1]);
            firmwareInfo.setBuild(split[2]);
        } else if (Integer.parseInt(split[1].substring(4)) < Integer.parseInt(firmwareInfo.getVersion().substring(4))) {
            // An older device of the same model replaces the stored parts. The test compares the
            // version digits after the first four, so 0900 < 1000.
            firmwareInfo.setHardCode(split[0]);
            firmwareInfo.setModelId(getModelIdFromHardCode(split[0]));
            firmwareInfo.setVersion(split[1]);
            firmwareInfo.setBuild(split[2]);
        }
        // The map key comes from hardCode, while the stored model id comes from the value's hard
        // code. The two are assumed to give the same model id.
        this.hardwareInfos.put(getModelIdFromHardCode(hardCode), firmwareInfo);
    }

    /**
     * Entries with an empty model name are left out of the caller's map.
     */
    private static void putFirmwareKey(Map map, String modelId, FirmwareInfo firmwareInfo) {
        if (!firmwareInfo.getModelName().isEmpty()) {
            map.put(modelId, firmwareInfo.getFirmwareKey());
        }
    }

    public FirmwareInfo getLatestFirmware() {
        return this.latestFirmware;
    }

    /**
     * Builds the firmware_demand XML and returns it as a string, or "" if building or transforming
     * throws. Fixed fields are written first, then the object's language, version, country and
     * firmup mode, then one hardware_info per stored model.
     */
    public String getFirmewareDemandXML() {
        String result = "";
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            Document document = documentBuilderFactory.newDocumentBuilder().newDocument();
            Element demand = document.createElement("firmware_demand");
            Element revision = document.createElement("revision");
            revision.appendChild(document.createTextNode("0001"));
            demand.appendChild(revision);
            Element macAddress = document.createElement("mac_address");
            macAddress.appendChild(document.createTextNode("00-00-00-00-00-00"));
            demand.appendChild(macAddress);
            // The time is formatted in the Asia/Tokyo zone as yyyyMMddHHmmss, whatever the
            // device's own zone. Locale.US keeps the digits ASCII.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            simpleDateFormat.setTimeZone(calendar.getTimeZone());
            String format = simpleDateFormat.format(calendar.getTime());
            Element time = document.createElement("time");
            time.appendChild(document.createTextNode(format));
            demand.appendChild(time);
            Element language = document.createElement("language");
            language.appendChild(document.createTextNode(this.appLanguage));
            demand.appendChild(language);
            Element application = document.createElement("application");
            application.appendChild(document.createTextNode("FWUT"));
            demand.appendChild(application);
            Element type = document.createElement("type");
            type.appendChild(document.createTextNode("0000"));
            demand.appendChild(type);
            // Dots are removed and zeros are appended until there are four characters: "1.2"
            // becomes "1200" and "2.10.1" becomes "2101". Longer results are kept whole.
            StringBuilder sb = new StringBuilder(this.appVersion.replace(".", ""));
            while (sb.length() < 4) {
                sb.append("0");
            }
            Element version = document.createElement("version");
            version.appendChild(document.createTextNode(sb.toString()));
            demand.appendChild(version);
            Element os = document.createElement("os");
            os.appendChild(document.createTextNode("Android"));
            demand.appendChild(os);
            Element country = document.createElement("country_code");
            country.appendChild(document.createTextNode(this.countryCode));
            demand.appendChild(country);
            Element hardwares = document.createElement("hardwares");
            demand.appendChild(hardwares);
            // firmup_mode sits inside hardwares, before the hardware_info elements.
            Element firmup = document.createElement("firmup_mode");
            firmup.appendChild(document.createTextNode(this.firmupMode));
            hardwares.appendChild(firmup);
            // An empty hardwareInfos gives a hardwares element that holds only firmup_mode.
            this.hardwareInfos.forEach((BiConsumer<String, FirmwareInfo>) (key, info) -> appendHardwareInfo(document, hardwares, key, info));
            // The root is attached after all its children are built. The DOM allows either order.
            document.appendChild(demand);
            StringWriter stringWriter = new StringWriter();
            // The default Transformer settings decide the output formatting.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(stringWriter));
            result = stringWriter.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the model ids of updates newer than both the stored device version and the map's
     * last acquired key. The map is only read.
     */
    public ArrayList getUpdatableFirmwares(Map map) {
        ArrayList arrayList = new ArrayList();
        this.updatedFirmwares.forEach((BiConsumer<String, FirmwareInfo>) (key, info) -> addIfUpdatable(map, arrayList, key, info));
        return arrayList;
    }

    /**
     * Returns null when no type-E entry was parsed for this model.
     */
    public FirmwareInfo getUpdatedFirmwaveInfo(String modelId) {
        return (FirmwareInfo) this.updatedFirmwares.get(modelId);
    }

    /**
     * Each entry maps a hard code to its "hardCode-version-build" key. Entries of the same model
     * keep the lowest version.
     */
    public void initHardwareInfo(Map map) {
        map.forEach((BiConsumer<String, String>) (key, value) -> putHardwareInfo(key, value));
    }

    /**
     * Collects firmware_info entries from the server XML into updatedFirmwares. Nothing is cleared
     * first, so entries add to earlier ones or overwrite them by model id. Parse or read errors
     * are printed and end the walk, and entries stored so far are kept.
     */
    public void parseFirmwaveInfoXml(String xml) {
        if (this.context == null) {
            return;
        }
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            FirmwareInfo firmwareInfo = null;
            // nextText below leaves the parser on the element's END_TAG, and next() then moves
            // past it.
            for (int eventType = xmlPullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = xmlPullParser.next()) {
                if (XmlPullParser.START_TAG == eventType) {
                    String name = xmlPullParser.getName();
                    int c;
                    switch (name) {
                        case "detail_url":
                            c = 6;
                            break;
                        case "model_id":
                            c = 3;
                            break;
                        case "up_date":
                            c = 5;
                            break;
                        // Each firmware_info start begins a fresh record and drops any unfinished
                        // one.
                        case "firmware_info":
                            c = 0;
                            break;
                        case "hardware_kind":
                            c = 2;
                            break;
                        case "version":
                            c = 4;
                            break;
                        case "model_name":
                            c = 1;
                            break;
                        default:
                            c = -1;
                            break;
                    }
                    if (c == 0) {
                        firmwareInfo = new FirmwareInfo();
                    } else if (c == 1) {
                        String text = xmlPullParser.nextText();
                        // Empty text, and tags outside a firmware_info, are ignored. The same rule
                        // holds for each child below.
                        if (!text.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setModelName(text);
                        }
                    } else if (c == 2) {
                        String text2 = xmlPullParser.nextText();
                        if (!text2.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setUpdateType(text2);
                        }
                    } else if (c == 3) {
                        String text3 = xmlPullParser.nextText();
                        if (!text3.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setModelId(text3);
                        }
                    } else if (c == 4) {
                        // The server's version element goes into revision, not into version.
                        String text4 = xmlPullParser.nextText();
                        if (!text4.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setRevision(text4);
                        }
                    } else if (c == 5) {
                        String text5 = xmlPullParser.nextText();
                        if (!text5.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setUpdateDate(text5);
                        }
                    } else if (c == 6) {
                        String text6 = xmlPullParser.nextText();
                        if (!text6.isEmpty() && firmwareInfo != null) {
                            firmwareInfo.setDetailUrl(text6);
                        }
                    }
                    // Stops if the parser already stands at the document end after reading text.
                    if (XmlPullParser.END_DOCUMENT == xmlPullParser.getEventType()) {
                        return;
                    }
                } else if (XmlPullParser.END_TAG == eventType && xmlPullParser.getName().equals("firmware_info") && firmwareInfo != null && !firmwareInfo.getUpdateType().isEmpty()) {
                    // Only update type "E" with a model id is kept. A later entry for the same
                    // model replaces an earlier one.
                    if (firmwareInfo.getUpdateType().equals("E") && !firmwareInfo.getModelId().isEmpty()) {
                        this.updatedFirmwares.put(firmwareInfo.getModelId(), firmwareInfo);
                    }
                    // Records with any other update type are dropped. A record with an empty
                    // update type stays open until the next firmware_info start.
                    firmwareInfo = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a ProductIDs reply. The last three-part ProductID inside a Body section goes into
     * latestFirmware, and a mode element sets firmupMode. Returns true after a full walk, and
     * false when there is no context or parsing fails. Fields set before a failure stay set.
     */
    public Boolean parseFirmwaveInfoXml_old(byte[] body) {
        if (this.context == null) {
            return false;
        }
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // The body is decoded as UTF-8.
            xmlPullParser.setInput(new StringReader(new String(body, StandardCharsets.UTF_8)));
            boolean inBody = false;
            for (int eventType = xmlPullParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = xmlPullParser.next()) {
                if (XmlPullParser.START_TAG == eventType) {
                    String name = xmlPullParser.getName();
                    int c;
                    switch (name) {
                        case "ProductIDs":
                            c = 3;
                            break;
                        case "Body":
                            c = 0;
                            break;
                        case "Lens":
                            c = 1;
                            break;
                        case "mode":
                            c = 5;
                            break;
                        case "Flash":
                            c = 2;
                            break;
                        case "ProductID":
                            c = 4;
                            break;
                        default:
                            c = -1;
                            break;
                    }
                    // inBody is set by a Body start and cleared by a Lens or Flash start. ProductID
                    // values count only while inBody is set. ProductIDs itself does nothing.
                    if (c != 0) {
                        if (c != 1 && c != 2) {
                            if (c != 4) {
                                if (c == 5) {
                                    // Any text, even empty text, replaces firmupMode.
                                    this.firmupMode = xmlPullParser.nextText();
                                }
                            } else {
                                // Expects "hardCode-version-build". Any other number of parts is
                                // skipped.
                                String[] productIdParts = xmlPullParser.nextText().split("-");
                                if (inBody && 3 == productIdParts.length) {
                                    this.latestFirmware.setHardCode(productIdParts[0]);
                                    this.latestFirmware.setVersion(productIdParts[1]);
                                    this.latestFirmware.setBuild(productIdParts[2]);
                                }
                            }
                        } else {
                            inBody = false;
                        }
                    } else {
                        inBody = true;
                    }
                    // Stops if reading text already reached the document end.
                    if (XmlPullParser.END_DOCUMENT == xmlPullParser.getEventType()) {
                        break;
                    }
                }
            }
            return true;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads the fwup_getversions reply (ProductIDs XML); see parseFirmwaveInfoXml_old. */
    public Boolean parseProductIdXml(byte[] body) {
        return parseFirmwaveInfoXml_old(body);
    }

    /**
     * Writes modelId mapped to "modelId-revision" for each parsed update that has a model name.
     * The map can then serve as getUpdatableFirmwares' last acquired keys.
     */
    public void putFirmwareKeys(Map map) {
        this.updatedFirmwares.forEach((BiConsumer<String, FirmwareInfo>) (key, info) -> putFirmwareKey(map, key, info));
    }

    static {
        // Several countries share a number: US and CA both give 1.
        countryCodes.put("IS", 354);
        countryCodes.put("IE", 353);
        countryCodes.put("AZ", 994);
        countryCodes.put("AF", 93);
        countryCodes.put("US", 1);
        countryCodes.put("AS", 1);
        countryCodes.put("VI", 1);
        countryCodes.put("AE", 971);
        countryCodes.put("DZ", 213);
        countryCodes.put("AR", 54);
        countryCodes.put("AW", 297);
        countryCodes.put("AL", 355);
        countryCodes.put("AM", 374);
        countryCodes.put("AI", 1);
        countryCodes.put("AO", 244);
        countryCodes.put("AG", 1);
        countryCodes.put("AD", 376);
        countryCodes.put("YE", 967);
        countryCodes.put("GB", 44);
        countryCodes.put("IO", 246);
        countryCodes.put("VG", 1);
        countryCodes.put("IL", 972);
        countryCodes.put("IT", 39);
        countryCodes.put("IQ", 964);
        countryCodes.put("IR", 98);
        countryCodes.put("IN", 91);
        countryCodes.put("ID", 62);
        countryCodes.put("UG", 256);
        countryCodes.put("UA", 380);
        countryCodes.put("UZ", 998);
        countryCodes.put("UY", 598);
        countryCodes.put("EC", 593);
        countryCodes.put("EG", 20);
        countryCodes.put("EE", 372);
        countryCodes.put("SZ", 268);
        countryCodes.put("ET", 251);
        countryCodes.put("ER", 291);
        countryCodes.put("SV", 503);
        countryCodes.put("AU", 61);
        countryCodes.put("AT", 43);
        countryCodes.put("AX", 358);
        countryCodes.put("OM", 968);
        countryCodes.put("NL", 31);
        countryCodes.put("GH", 233);
        countryCodes.put("GG", 44);
        countryCodes.put("GY", 592);
        countryCodes.put("KZ", 7);
        countryCodes.put("QA", 974);
        countryCodes.put("CA", 1);
        countryCodes.put("CV", 238);
        countryCodes.put("GA", 241);
        countryCodes.put("CM", 237);
        countryCodes.put("GM", 220);
        countryCodes.put("KH", 855);
        countryCodes.put("MP", 1);
        countryCodes.put("GN", 224);
        countryCodes.put("GW", 245);
        countryCodes.put("CY", 357);
        countryCodes.put("CU", 53);
        countryCodes.put("CW", 599);
        countryCodes.put("GR", 30);
        countryCodes.put("KI", 686);
        countryCodes.put("KG", 996);
        countryCodes.put("GT", 502);
        countryCodes.put("GP", 590);
        countryCodes.put("GU", 1);
        countryCodes.put("KW", 965);
        countryCodes.put("CK", 682);
        countryCodes.put("GL", 299);
        countryCodes.put("CX", 61);
        countryCodes.put("GD", 1);
        countryCodes.put("HR", 385);
        countryCodes.put("KY", 1);
        countryCodes.put("KE", 254);
        countryCodes.put("CI", 225);
        countryCodes.put("CC", 61);
        countryCodes.put("CR", 506);
        countryCodes.put("KM", 269);
        countryCodes.put("CO", 57);
        countryCodes.put("CG", 242);
        countryCodes.put("CD", 243);
        countryCodes.put("SA", 966);
        countryCodes.put("GS", 500);
        countryCodes.put("WS", 685);
        countryCodes.put("ST", 239);
        countryCodes.put("BL", 590);
        countryCodes.put("ZM", 260);
        countryCodes.put("PM", 508);
        countryCodes.put("SM", 378);
        countryCodes.put("MF", 590);
        countryCodes.put("SL", 232);
        countryCodes.put("DJ", 253);
        countryCodes.put("GI", 350);
        countryCodes.put("JE", 44);
        countryCodes.put("JM", 1);
        countryCodes.put("GE", 995);
        countryCodes.put("SY", 963);
        countryCodes.put("SG", 65);
        countryCodes.put("ZW", 263);
        countryCodes.put("CH", 41);
        countryCodes.put("SE", 46);
        countryCodes.put("SD", 249);
        countryCodes.put("SJ", 47);
        countryCodes.put("ES", 34);
        countryCodes.put("SR", 597);
        countryCodes.put("LK", 94);
        countryCodes.put("SK", 421);
        countryCodes.put("SI", 386);
        countryCodes.put("SC", 248);
        countryCodes.put("GQ", 240);
        countryCodes.put("SN", 221);
        countryCodes.put("RS", 381);
        countryCodes.put("KN", 1);
        countryCodes.put("VC", 1);
        countryCodes.put("SH", 290);
        countryCodes.put("LC", 1);
        countryCodes.put("SO", 252);
        countryCodes.put("SB", 677);
        countryCodes.put("TC", 1);
        countryCodes.put("TH", 66);
        countryCodes.put("KR", 82);
        countryCodes.put("TW", 886);
        countryCodes.put("TJ", 992);
        countryCodes.put("TZ", 255);
        countryCodes.put("CZ", 420);
        countryCodes.put("TD", 235);
        countryCodes.put("CF", 236);
        countryCodes.put("CN", 86);
        countryCodes.put("TN", 216);
        countryCodes.put("KP", 850);
        countryCodes.put("CL", 56);
        countryCodes.put("TV", 688);
        countryCodes.put("DK", 45);
        countryCodes.put("DE", 49);
        countryCodes.put("TG", 228);
        countryCodes.put("TK", 690);
        countryCodes.put("DO", 1);
        countryCodes.put("DM", 1);
        countryCodes.put("TT", 1);
        countryCodes.put("TM", 993);
        countryCodes.put("TR", 90);
        countryCodes.put("TO", 676);
        countryCodes.put("NG", 234);
        countryCodes.put("NR", 674);
        countryCodes.put("NA", 264);
        countryCodes.put("AQ", 672);
        countryCodes.put("NU", 683);
        countryCodes.put("NI", 505);
        countryCodes.put("NE", 227);
        countryCodes.put("JP", 81);
        countryCodes.put("EH", 282);
        countryCodes.put("NC", 687);
        countryCodes.put("NZ", 64);
        countryCodes.put("NP", 977);
        countryCodes.put("NF", 672);
        countryCodes.put("NO", 47);
        countryCodes.put("BH", 973);
        countryCodes.put("HT", 509);
        countryCodes.put("PK", 92);
        countryCodes.put("VA", 39);
        countryCodes.put("PA", 507);
        countryCodes.put("VU", 678);
        countryCodes.put("BS", 1);
        countryCodes.put("PG", 675);
        countryCodes.put("BM", 1);
        countryCodes.put("PW", 680);
        countryCodes.put("PY", 595);
        countryCodes.put("BB", 1);
        countryCodes.put("HU", 36);
        countryCodes.put("BD", 880);
        countryCodes.put("TL", 670);
        countryCodes.put("FJ", 679);
        countryCodes.put("PH", 63);
        countryCodes.put("FI", 358);
        countryCodes.put("BT", 975);
        countryCodes.put("PR", 1);
        countryCodes.put("FO", 298);
        countryCodes.put("FK", 500);
        countryCodes.put("BR", 55);
        countryCodes.put("FR", 33);
        countryCodes.put("GF", 594);
        countryCodes.put("PF", 689);
        countryCodes.put("BG", 359);
        countryCodes.put("BF", 226);
        countryCodes.put("BN", 673);
        countryCodes.put("BI", 257);
        countryCodes.put("VN", 84);
        countryCodes.put("BJ", 229);
        countryCodes.put("VE", 58);
        countryCodes.put("BY", 375);
        countryCodes.put("BZ", 501);
        countryCodes.put("PE", 51);
        countryCodes.put("BE", 32);
        countryCodes.put("PL", 48);
        countryCodes.put("BA", 387);
        countryCodes.put("BW", 267);
        countryCodes.put("BQ", 599);
        countryCodes.put("BO", 591);
        countryCodes.put("PT", 351);
        countryCodes.put("HK", 852);
        countryCodes.put("HN", 504);
        countryCodes.put("MH", 692);
        countryCodes.put("MO", 853);
        countryCodes.put("MK", 389);
        countryCodes.put("MG", 261);
        countryCodes.put("YT", 262);
        countryCodes.put("MW", 265);
        countryCodes.put("ML", 223);
        countryCodes.put("MT", 356);
        countryCodes.put("MQ", 596);
        countryCodes.put("MY", 60);
        countryCodes.put("IM", 44);
        countryCodes.put("FM", 691);
        countryCodes.put("ZA", 27);
        countryCodes.put("SS", 211);
        countryCodes.put("MM", 95);
        countryCodes.put("MX", 52);
        countryCodes.put("MU", 230);
        countryCodes.put("MR", 222);
        countryCodes.put("MZ", 258);
        countryCodes.put("MC", 377);
        countryCodes.put("MV", 960);
        countryCodes.put("MD", 373);
        countryCodes.put("MA", 212);
        countryCodes.put("MN", 976);
        countryCodes.put("ME", 382);
        countryCodes.put("MS", 1);
        countryCodes.put("JO", 962);
        countryCodes.put("LA", 856);
        countryCodes.put("LV", 371);
        countryCodes.put("LT", 370);
        countryCodes.put("LY", 218);
        countryCodes.put("LI", 423);
        countryCodes.put("LR", 231);
        countryCodes.put("RO", 40);
        countryCodes.put("LU", 352);
        countryCodes.put("RW", 250);
        countryCodes.put("LS", 266);
        countryCodes.put("LB", 961);
        countryCodes.put("RE", 262);
        countryCodes.put("RU", 7);
        countryCodes.put("WF", 681);
    }

    /**
     * Reads the app version, language and country once. The instance keeps them for every later
     * request.
     */
    private FirmwareManager(Context context) {
        this.context = context;
        Resources resources = context.getResources();
        // Read only for the log lines below.
        String appName = resources.getString(2131822506);
        PackageManager packageManager = this.context.getPackageManager();
        try {
            // On NameNotFoundException the version stays "", which the request pads to "0000".
            this.appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.appLanguage = AnalyticsTracker.getLanguageCode();
        // A null or empty language falls back to "ENU".
        if (this.appLanguage == null || this.appLanguage.isEmpty()) {
            this.appLanguage = "ENU";
        }
        // Example: locale country "JP" gives 81, formatted as "0081". A country missing from the
        // table leaves "", which then falls back to "0001".
        Integer num = (Integer) countryCodes.get(resources.getConfiguration().locale.getCountry());
        if (num != null) {
            this.countryCode = String.format(Locale.US, "%04d", num);
        }
        if (Utilities.isEmpty(this.countryCode)) {
            this.countryCode = "0001";
        }
        // Logs the app name, version, language and country code.
        AppLogger.log(TAG, "LatestFirmwareInfo アプリ名=" + appName);
        AppLogger.log(TAG, "LatestFirmwareInfo アプリバージョン=" + this.appVersion);
        AppLogger.log(TAG, "LatestFirmwareInfo アプリ言語=" + this.appLanguage);
        AppLogger.log(TAG, "LatestFirmwareInfo アプリ地域=" + this.countryCode);
    }
}
