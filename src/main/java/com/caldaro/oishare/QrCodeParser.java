package com.caldaro.oishare;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the connection data of a camera from the text of its QR code.
 * <p>
 * The text uses the common Wi-Fi network QR form, fields "KEY:value" separated by ';' and ended by
 * ";;", with '\' escaping any of \ ; , : " in a value:
 * <pre>
 *   WIFI:S:&lt;ssid&gt;;T:&lt;WPA|SAE|nopass&gt;;P:&lt;password&gt;;M:&lt;connect mode&gt;;B:&lt;BLE name&gt;;K:&lt;BLE passcode&gt;;;
 * </pre>
 * S is required; the others are optional. M is the camera's connect mode ("private", "onetime",
 * "playmodeonly_private", or the letters "P"/"O"); without it the mode comes from the SSID ("-O-"
 * one-time, "-P-" private). B and K carry the BLE pairing data of cameras that have BLE.
 */
public class QrCodeParser {

    /** Connection data of one camera; fields not known are null, ids -1. */
    public static class QrInfo {
        public String ssid = null;
        public String password = null;
        /** 0 open, 1 WPA/WPA2, 2 WPA3 (SAE). */
        public int securityType = 1;
        /** Connect mode, see the class comment. */
        public String mode = null;
        /** Android network id of a configured network, -1 for none. */
        public int networkId = -1;
        public String deviceName = null;
        public String bleName = null;
        public String blePassword = null;
        public String bleAddress = null;
        /** 0 when the QR code carried BLE data, -1 otherwise. */
        public int bleState = -1;

        /** True when both the BLE name and the passcode are present. */
        public boolean hasBleInfo() {
            return bleName != null && !bleName.isEmpty() && blePassword != null && !blePassword.isEmpty();
        }
    }

    /** The data the Home screen connects with. */
    public static class QrConnectInfo extends QrInfo {
    }

    /** The data the BLE power-on screen connects with. */
    public static class QrInfo802 extends QrInfo {
    }

    /**
     * Parses the QR text; null when it is not a camera code (no "WIFI:" start or no SSID).
     */
    public static QrConnectInfo parse(String text) {
        if (text == null || !text.startsWith("WIFI:")) {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        String key = null;
        StringBuilder value = new StringBuilder();
        boolean inValue = false;
        for (int i = "WIFI:".length(); i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                value.append(text.charAt(++i));
            } else if (!inValue && c == ':') {
                key = value.toString();
                value.setLength(0);
                inValue = true;
            } else if (c == ';') {
                if (inValue && !fields.containsKey(key)) {
                    fields.put(key, value.toString());
                }
                key = null;
                value.setLength(0);
                inValue = false;
            } else {
                value.append(c);
            }
        }
        if (inValue && !fields.containsKey(key)) {
            fields.put(key, value.toString());
        }

        String ssid = fields.get("S");
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        QrConnectInfo info = new QrConnectInfo();
        info.ssid = ssid;
        info.password = fields.get("P");
        String type = fields.get("T");
        if ("nopass".equalsIgnoreCase(type)) {
            info.securityType = 0;
        } else if ("SAE".equalsIgnoreCase(type) || "WPA3".equalsIgnoreCase(type)) {
            info.securityType = 2;
        } else {
            info.securityType = 1;
        }
        info.mode = fields.get("M");
        if (info.mode == null) {
            info.mode = ssid.contains("-O-") ? "O" : ssid.contains("-P-") ? "P" : "";
        }
        info.bleName = fields.get("B");
        info.blePassword = fields.get("K");
        info.bleState = info.hasBleInfo() ? 0 : -1;
        info.networkId = -1;
        return info;
    }
}
