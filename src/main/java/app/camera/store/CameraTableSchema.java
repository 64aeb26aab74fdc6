/*
 * Names the camera table and its columns as package-private constants, which CameraDbAdapter uses
 * through a static import, and builds the statement that creates the table.
 */
package app.camera.store;

/**
 * Abstract with no abstract members, so it is used only through its static members.
 */
public abstract class CameraTableSchema {
    static final String TABLE_NAME = "camera_info_table";
    /**
     * The primary key: each Wi-Fi SSID can be stored only once, and the adapter's update and
     * delete match rows on it.
     */
    static final String COL_WIFI_SSID = "wifi_ssid";
    static final String COL_WIFI_BSSID = "wifi_bssid";
    static final String COL_WIFI_PASSWORD = "wifi_password";
    static final String COL_WIFI_SECURITY_TYPE = "wifi_security_type";
    static final String COL_WIFI_NET_ID = "wifi_net_id";
    static final String COL_STD_NET_ID_BAK = "std_net_id_bak";
    static final String COL_WIFI_NET_MODE = "wifi_net_mode";
    static final String COL_WIFI_NET_NAME = "wifi_net_name";
    static final String COL_BLE_NAME = "ble_name";
    static final String COL_BLE_PASSWORD = "ble_password";
    static final String COL_BLE_ADDRESS = "ble_address";
    static final String COL_CAMERA_NAME = "camera_name";
    static final String COL_CAMERA_SSID = "camera_ssid";
    static final String COL_SUPPORT_FIRMUP = "support_firmup";
    static final String COL_SUPPORT_RELEASE = "support_release";
    static final String COL_SUPPORT_LOCATION = "support_location";
    static final String COL_SUPPORT_GPS_LINK = "support_gps_link";
    static final String COL_SHOW_BLE_MSG = "show_ble_message";
    static final String COL_WIFI_MANUAL_CONNECT = "wifi_manual_connect";
    static final String COL_UPDATE_DATE = "update_date";

    /**
     * Concatenates one clause per column, each ending in a comma and space except the last, then
     * closes the parenthesis, giving CREATE TABLE camera_info_table (wifi_ssid TEXT PRIMARY KEY,
     * wifi_bssid TEXT, ... update_date LONG);. Adding a column needs a constant above, a clause
     * here before the final one, and matching lines in the adapter's insert and read code.
     */
    static String createTableSql() {
        String createTableQuery = String.format("CREATE TABLE %s ", TABLE_NAME);
        createTableQuery += String.format("(%s TEXT PRIMARY KEY, ", COL_WIFI_SSID);
        createTableQuery += String.format("%s TEXT, ", COL_WIFI_BSSID);
        createTableQuery += String.format("%s TEXT, ", COL_WIFI_PASSWORD);
        createTableQuery += String.format("%s TEXT, ", COL_WIFI_SECURITY_TYPE);
        createTableQuery += String.format("%s INTEGER, ", COL_WIFI_NET_ID);
        createTableQuery += String.format("%s INTEGER, ", COL_STD_NET_ID_BAK);
        createTableQuery += String.format("%s TEXT, ", COL_WIFI_NET_MODE);
        createTableQuery += String.format("%s TEXT, ", COL_WIFI_NET_NAME);
        createTableQuery += String.format("%s TEXT, ", COL_BLE_NAME);
        createTableQuery += String.format("%s TEXT, ", COL_BLE_PASSWORD);
        createTableQuery += String.format("%s TEXT, ", COL_BLE_ADDRESS);
        createTableQuery += String.format("%s TEXT, ", COL_CAMERA_NAME);
        createTableQuery += String.format("%s TEXT, ", COL_CAMERA_SSID);
        createTableQuery += String.format("%s INTEGER, ", COL_SUPPORT_FIRMUP);
        createTableQuery += String.format("%s INTEGER, ", COL_SUPPORT_RELEASE);
        createTableQuery += String.format("%s INTEGER, ", COL_SUPPORT_LOCATION);
        createTableQuery += String.format("%s INTEGER, ", COL_SUPPORT_GPS_LINK);
        createTableQuery += String.format("%s INTEGER, ", COL_SHOW_BLE_MSG);
        createTableQuery += String.format("%s INTEGER, ", COL_WIFI_MANUAL_CONNECT);
        // Under SQLite type affinity, a declared type of LONG gets NUMERIC affinity, so the stored
        // millisecond values stay integers.
        createTableQuery += String.format("%s LONG", COL_UPDATE_DATE);
        return createTableQuery + ");";
    }
}
