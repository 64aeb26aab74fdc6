/*
 * Drives a BLE peripheral from scanning through a GATT connection to a one-at-a-time request,
 * response and acknowledge exchange, and reports every event to a single BleCallback. initialize
 * picks a scan connector and registers an adapter-state receiver. startScan feeds advertisement
 * records through parseScanRecord and handleScanResult into scanResults, and connect picks a
 * device from that list by name and opens GATT. When the chosen device advertised the encrypted
 * flag, the GATT callback discovers services and enables notifications on three characteristics
 * one after another, tracked by discoveryStep, before marking the link connected. Timers and
 * deferred work run through CommandHandler on the main looper, and cmdStatus admits one command at
 * a time. GATT callbacks, scan callbacks, a retry thread and the main thread share these fields;
 * state is guarded by stateLock, and startScan and cancelPending synchronize on the instance.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.control.BleSupport;
import app.ble.control.CommandException;
import app.ble.control.CountdownTimer;
import app.ble.control.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Locale;
import java.util.UUID;

/**
 * This class handles Bluetooth Low Energy (BLE).
 */
public class BleClient {
    /**
     * GATT and scan events reach the listener on the thread that delivered them, while timeouts
     * and onConnected come through CommandHandler on the main looper. onError receives -1 for a
     * command timeout and 0 for any other failed operation.
     */
    public interface BleCallback extends EventListener {
        void onError(int errType);
        void onNotify(byte[] response);
        default void onCommandSent(byte[] command) { onDataReceived(command); }
        default void onCommandResponse(byte[] response) { onResponse(response); }
        /**
         * The reason is -1 for a service-discovery timeout and for status 8 outside discovery;
         * otherwise it is the GATT status as received.
         */
        default void onConnectFailed(int reasonCode) { onConnectionError(reasonCode); }
        void onDisconnected(String deviceName);
        default void onMessage(String message) { onLog(message); }
        /**
         * Receives the scanResults list itself, or null when the adapter turns off during a scan
         * or a legacy open-ended scan finds nothing within 5 s.
         */
        default void onDevicesUpdated(ArrayList<DeviceInfo> scanRst) { onScanResult(scanRst); }
        void onConnected(String deviceName, String deviceAddr, ArrayList<String> serviceUUIDs);

        // Names used by app.ble.control.BleController; the defaults above pass events on to them.
        default void onDataReceived(byte[] data) {}
        default void onResponse(byte[] response) {}
        default void onConnectionError(int reasonCode) {}
        default void onLog(String message) {}
        default void onScanResult(ArrayList<DeviceInfo> scanRst) {}
    }

    /**
     * Created in the constructor and set to null by destroy; every use checks for null, so
     * callbacks that arrive after destroy post nothing.
     */
    private CommandHandler handler = null;
    /**
     * Message codes for CommandHandler. Most are posted delayed as timers and removed when the
     * awaited event comes first.
     */
    private static final int HANDLER_STOP_SEARCH = 1;
    private static final int HANDLER_CONNECTED = 5;
    private static final int HANDLER_TIMEOUT = 7;
    private static final int HANDLER_CONNECT_FAILED = 8;
    private static final int HANDLER_LEGACY_SCAN = 10;
    private static final int HANDLER_SERVICE_DISCOVER_TIMEOUT = 11;
    /**
     * CMD_RST_ERR doubles as idle and is the only value in which sendCommandWithTimeout accepts a
     * command. CMD_RST_INRUN follows a command write, and CMD_RST_ACK follows the ack or stop
     * reply written to the response characteristic.
     */
    private static final int CMD_RST_ERR = 0;
    private static final int CMD_RST_INRUN = 101;
    private static final int CMD_RST_ACK = 103;
    /**
     * Expected first byte of a command-characteristic notification (CMD_RST_NOTIFY) and of a
     * response-characteristic notification (CMD_RST_OK).
     */
    private static final int CMD_RST_NOTIFY = 5;
    private static final int CMD_RST_OK = 4;
    /**
     * Service holding the command, response and notify characteristics; all three are looked up by
     * these UUIDs once discovery has finished.
     */
    private static final String UUID_SERVICE = "ADC505F9-4E58-4B71-B8CA-983BB8C73E4F";
    private static final String UUID_RESPONSE = "B7A8015C-CB94-4EFA-BDA2-B7921FA9951F";
    private static final String UUID_COMMAND = "82F949B4-F5DC-4CF3-AB3C-FD9FD4017B68";
    private static final String UUID_NOTIFY = "05A02050-0860-4919-8ADD-9801FBA8B6ED";
    /**
     * Client Characteristic Configuration descriptor from the Bluetooth specification; writing it
     * switches notifications on or off at the device.
     */
    private static final String UUID_DEC = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Codes returned by initialize: success, no BLE feature or no adapter, and adapter switched
     * off.
     */
    private static final int BT_RST_OK = 0;
    private static final int BT_RST_NO_FEATURE = 129;
    private static final int BT_RST_DISABLED = 130;

    // Connection states kept in "state".
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private Context context = null;
    private BluetoothAdapter adapter = null;
    private ArrayList<DeviceInfo> scanResults = null;
    private BluetoothGatt gatt = null;
    private BleCallback listener = null;
    /**
     * Read and written only through setState and getState under stateLock. STATE_CONNECTING blocks
     * a second connect unless reconnect is true.
     */
    private int state = STATE_DISCONNECTED;
    private int cmdStatus = CMD_RST_ERR;
    private String filterDeviceName = null;
    private String filterDeviceAddr = null;
    /**
     * handleResponse matches the high byte of this value against byte 3 of the reply.
     */
    private int lastCommand = 0;
    /**
     * Name passed to connect; reused by the status-133 retry and reported through onDisconnected.
     */
    private String connectTarget = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic responseCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    /**
     * Values 1, 2 and 3 mark which characteristic's descriptor write onDescriptorWrite is waiting
     * for; onServicesDiscovered sets it to 1.
     */
    private int discoveryStep = 0;
    private GattConnector connector = null;
    private String connectedDeviceName = null;
    private String connectedDeviceAddress = null;
    private ArrayList<String> serviceUuids = new ArrayList<>();
    /**
     * Latest response-characteristic value. Its byte 1 is echoed by the ack and the stop frames,
     * and onCommandResponse delivers it.
     */
    private byte[] lastResponse = null;
    private BroadcastReceiver stateReceiver = null;
    /**
     * True while a scan is meant to run; the restart thread and the adapter-off receiver check it
     * before acting.
     */
    private boolean active = false;
    /**
     * Quiet-period timer for open-ended scans. It is replaced on each accepted record and
     * cancelled by cancelPending and destroy.
     */
    private CountdownTimer retryTimer = null;
    private DeviceInfo connectedInfo = null;
    /**
     * Newest accepted advertisement, kept for getAdvertisementFlags after the scan stops; only
     * destroy clears it.
     */
    private DeviceInfo lastScannedInfo = null;
    /**
     * True between discoverServices and onServicesDiscovered; the 7 s discovery timeout acts only
     * while it is set.
     */
    private boolean discovering = false;
    /**
     * Counts status-133 retries for the current target; initialize and a successful connection
     * reset it.
     */
    private int retryCount = 0;
    /**
     * Set only when initialize finds the adapter on; connect does nothing while it is false.
     */
    private boolean ready = false;
    /**
     * Flag behind isConnected and isReady. It is set only after the third descriptor write
     * succeeds and is not guarded by stateLock.
     */
    private boolean connected = false;
    private final Object stateLock = new Object();
    private int filterType = 0;
    /**
     * Zero or a negative value means an open-ended scan, which turns on the restart timer in
     * handleScanResult.
     */
    private int scanTimeoutMs = 0;

    public BleClient(Context context) {
        // Every message is handled on the main thread, whichever thread posted it.
        handler = new CommandHandler(this, Looper.getMainLooper());
        this.context = context;
    }

    /**
     * Holds the client only weakly, so delayed messages of up to 20 s do not keep a dropped client
     * reachable. Messages that arrive after the client is collected are ignored.
     */
    static class CommandHandler extends Handler {
        WeakReference<BleClient> owner;

        CommandHandler(BleClient bt, Looper loop) {
            super(loop);
            owner = new WeakReference<>(bt);
        }

        @Override
        public void handleMessage(Message msg) {
            final BleClient bt = owner.get();
            if (bt == null) {
                return;
            }

            switch (msg.what) {
                // Scan timeout set by startScan: it stops scanning and reports the final list
                // through cancelPending(true).
                case HANDLER_STOP_SEARCH:
                        bt.active = false;
                        bt.cancelPending(true);
                    break;
                case HANDLER_CONNECTED:
                    if(bt.listener != null) {
                        bt.listener.onConnected(bt.connectedDeviceName, bt.connectedDeviceAddress, bt.serviceUuids);
                    }
                    break;
                case HANDLER_TIMEOUT:
                        bt.onCommandTimeout();
                    break;
                // No progress within 20 s of connectGatt, or within 10 s of service discovery:
                // reports onError(0), then disconnects, closes and marks the client disconnected.
                case HANDLER_CONNECT_FAILED:
                    bt.failOperation();
                    bt.closeGatt();
                    break;
                // A legacy open-ended scan produced no record within 5 s; handleScanResult removes
                // this message when the first record arrives.
                case HANDLER_LEGACY_SCAN:
                    bt.notifyEmptyList();
                    break;
                // Acts only if onServicesDiscovered has not cleared discovering within 7 s; it
                // closes the link and reports -1.
                case HANDLER_SERVICE_DISCOVER_TIMEOUT:
                    if (bt.discovering) {
                        bt.discovering = false;
                        bt.closeGatt();
                        bt.onConnectFailed(-1);
                    }
                    break;
            }
        }
    }

    /**
     * Registered by initialize and unregistered by destroy.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String storeACTION = BluetoothAdapter.ACTION_STATE_CHANGED;
            if(!intent.getAction().equals(storeACTION))
                return;

            int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            // When the adapter turns off, a scan running with no connection is reported as a null
            // list. The link flag is dropped in every case.
            if(state == BluetoothAdapter.STATE_OFF) {
                if (active && getState() == STATE_DISCONNECTED && listener != null) {
                    listener.onDevicesUpdated(null);
                }
                connected = false;
            }
        }
    }

    /**
     * Handed to the connector in initialize; every advertisement the connector reports goes to
     * handleScanResult.
     */
    private GattConnector.ScanCallback scanCallback = new GattConnector.ScanCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, byte[] scanRecord) {
            handleScanResult(device, scanRecord);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange
                (BluetoothGatt gatt, int status, int newState) {
            // Any state change, success or failure, ends the 20 s connect watchdog started by
            // connect.
            if (handler != null && handler.hasMessages(HANDLER_CONNECT_FAILED)) {
                handler.removeMessages(HANDLER_CONNECT_FAILED);
            }

            if(status == BluetoothGatt.GATT_SUCCESS){

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    retryCount = 0;
                    // Service discovery starts only when the chosen device's advertisement carried
                    // the encrypted flag. It then has 7 s before HANDLER_SERVICE_DISCOVER_TIMEOUT
                    // closes the link.
                    if (connectedInfo != null && connectedInfo.isEncrypted() && gatt != null) {
                        if (handler != null) {
                            handler.removeMessages(HANDLER_SERVICE_DISCOVER_TIMEOUT);
                            handler.sendEmptyMessageDelayed(HANDLER_SERVICE_DISCOVER_TIMEOUT, 7000);
                        }
                        discovering = true;
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // On a disconnect, this client's GATT object is closed and the state is reset.
                    connected = false;
                    if (handler != null) {
                        handler.removeMessages(HANDLER_SERVICE_DISCOVER_TIMEOUT);
                    }
                    if(BleClient.this.gatt != null) {
                        BleClient.this.gatt.close();
                        BleClient.this.gatt = null;
                    }
                    setState(STATE_DISCONNECTED);
                    // connectedInfo is null after disconnect(), so a disconnect the app asked for
                    // raises no onDisconnected. Clearing the list means connect finds no device
                    // until the next scan.
                    if (connectedInfo != null && listener != null) {
                        listener.onDisconnected(connectTarget);

                        if(scanResults != null) {
                            scanResults.clear();
                        }
                    }
                }
            } else {
                // On a non-success status the GATT object is closed first, so a retry opens a
                // fresh one.
                if (handler != null) {
                    handler.removeMessages(HANDLER_SERVICE_DISCOVER_TIMEOUT);
                }
                connected = false;
                gatt.close();
                BleClient.this.gatt = null;
                // Status 133 with a target name retries connect after 2 s, passing reconnect true
                // because the state is still STATE_CONNECTING. Retries happen at retryCount 0, 1
                // and 2, so the fourth such failure is reported as 133.
                if (133 == status && connectTarget != null && !connectTarget.isEmpty()) {
                    if (3 > retryCount) {
                        retryCount++;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect(connectTarget, true);
                            }
                        }, 2000);
                    } else {
                        onConnectFailed(status);
                    }
                } else if (8 == status && connectTarget != null && !connectTarget.isEmpty() && discovering) {
                    onConnectFailed(8);
                    } else {
                            onConnectFailed(8 == status ? -1 : status);
                    }
                }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (handler != null) {
                if(handler.hasMessages(HANDLER_SERVICE_DISCOVER_TIMEOUT)) {
                    handler.removeMessages(HANDLER_SERVICE_DISCOVER_TIMEOUT);
                }
            }
            // Cleared so the discovery timeout, which checks this flag, cannot close the link
            // after this point.
            discovering = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Starts the three-step subscription: command, then response, then notify
                // characteristic, each step begun only after onDescriptorWrite reports the
                // previous one. Posting to the main looper starts the write after this callback
                // returns, and the 10 s watchdog covers the first write.
                discoveryStep = 1;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotifications(gatt, UUID.fromString(UUID_COMMAND), true);
                    }
                });

                if (handler != null) {
                    handler.sendEmptyMessageDelayed(HANDLER_CONNECT_FAILED, 10000);
                }
            } else {
                if (handler != null) {
                    connectedDeviceName = null;
                    connectedDeviceAddress = null;
                    serviceUuids.clear();
                }
                closeGatt();
                onConnectFailed(status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Only writes made while cmdStatus is CMD_RST_ACK finish a command; these are the ack
            // or stop replies. The completion of the command write itself arrives while the status
            // is CMD_RST_INRUN and is ignored here.
            if (CMD_RST_ACK == cmdStatus) {
                if (handler != null && handler.hasMessages(HANDLER_TIMEOUT)) {
                    handler.removeMessages(HANDLER_TIMEOUT);
                }
                cmdStatus = CMD_RST_ERR;
                if (listener != null) {
                    listener.onCommandResponse(lastResponse);
                }
            }
        }
        @Override
        public void onCharacteristicChanged
                (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Matched by identity against the objects cached at the third descriptor write;
            // changes that arrive before then match none of them and are dropped.
            if (characteristic == commandCharacteristic) {
                handleStatusChanged();
            } else if (characteristic == responseCharacteristic) {
                handleResponse();
            } else if (characteristic == notifyCharacteristic) {
                byte[] data = characteristic.getValue();
                if (listener != null) {
                    listener.onNotify(data);
                }
            }
        }

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write result, good or bad, ends the watchdog, so only the first
            // step is covered by it.
            if (handler != null && handler.hasMessages(HANDLER_CONNECT_FAILED)) {
                handler.removeMessages(HANDLER_CONNECT_FAILED);
            }
            // A failed write at any step is reported with its status, with 8 turned into -1.
            if (1 == discoveryStep) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onConnectFailed(8 == status ? -1 : status);
                } else {
                    discoveryStep = 2;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            enableNotifications(gatt, UUID.fromString(UUID_RESPONSE),true);
                        }
                    });
                }
            } else if (2 == discoveryStep) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onConnectFailed(8 == status ? -1 : status);
                } else {
                    discoveryStep = 3;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            enableNotifications(gatt, UUID.fromString(UUID_NOTIFY),true);
                        }
                    });
                }
            } else if (3 == discoveryStep) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onConnectFailed(8 == status ? -1 : status);
                } else {
                    // All three subscriptions are on. The characteristics are cached for
                    // onCharacteristicChanged and sendCommandWithTimeout, and the link is marked
                    // up before it is reported.
                    BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
                    commandCharacteristic = service.getCharacteristic(UUID.fromString(UUID_COMMAND));
                    responseCharacteristic = service.getCharacteristic(UUID.fromString(UUID_RESPONSE));
                    notifyCharacteristic = service.getCharacteristic(UUID.fromString(UUID_NOTIFY));

                    setState(STATE_CONNECTED);
                    BleClient.this.connected = true;
                    readServiceInfo();
                }
            }
        }
    };

    /**
     * Walks the record as length-prefixed structures: a length byte that counts the type byte plus
     * the data, then the type, then length - 1 data bytes. For 09 FF d0..d7, the length is 9, the
     * type is 0xFF, eight bytes go to parseManufacturerData and index moves on by ten. When a type
     * repeats the last one wins, and without a matching GATT_AD_TYPE_PRIVATE_CODE structure the
     * result is null.
     */
    private DeviceInfo parseScanRecord(byte[] scanRecord) {
        DeviceInfo info = null;
        boolean validSignature = false;

        if (scanRecord == null) {
            return info;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            // A zero length byte is padding, and parsing moves on to the next byte.
            if (length <= 0) {
                continue;
            }
            // A structure that runs past the end of the array stops parsing and keeps what was
            // found so far.
            if (length > scanRecord.length - index) {
                break;
            }

            int type = scanRecord[index++] & 0xFF;
            if (type <= 0) {
                continue;
            }

            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index, data, 0, length - 1);
            index += length - 1;
            switch (type) {
                case GATT_AD_TYPE_MANUFACTURER_SPECIFIC:
                    info = parseManufacturerData(data);
                    break;
                case GATT_AD_TYPE_PRIVATE_CODE:
                    validSignature = isSignatureValid(data);
                    break;
                default:
                    break;
            }
        }

        return validSignature ? info : null;
    }

    /**
     * Writes two lowercase hex digits per byte in order, so {0x0A, 0xFF} gives "0aff". Null or
     * empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes){
        if( (bytes == null) || (bytes.length == 0) ){
            return "";
        }

        String hex = null;
        StringBuffer strbuf = new StringBuffer();
        for( int byteData : bytes ){
            hex = Integer.toHexString( byteData & 0xFF );
            if (hex.length() == 1) {
                strbuf.append("0");
            }
            strbuf.append(hex);
        }
        return strbuf.toString();
    }

    /**
     * The lowercased hex of the whole structure must equal AD_PRIVATE_CODE, so a structure of any
     * other length never matches.
     */
    private boolean isSignatureValid(byte[] data) {
        if (data == null) {
            return false;
        }
        String adPrivateCode = bytesToHex(data);
        return AD_PRIVATE_CODE.equals(adPrivateCode.toLowerCase(Locale.US));
    }

    /**
     * Expects exactly TYPE_LENGTH (8) bytes: the manufacturer id and type as little-endian 16-bit
     * values, an unsigned byte stored as RSSI, then the flag byte; the last two bytes are not
     * read. Id bytes D0 04 give 0x04D0, which with type bytes 01 00 yields a DeviceInfo; any other
     * id or type gives null.
     */
    private DeviceInfo parseManufacturerData(byte[] manufacturerData) {
        DeviceInfo info = null;
        if (manufacturerData == null || TYPE_LENGTH != manufacturerData.length) {
            return info;
        }
        int index = 0;
        int manufacturerId = readUint16LE(manufacturerData, index);
        index += 2;
        int manufacturerType = readUint16LE(manufacturerData, index);
        index += 2;
        int rssi = manufacturerData[index++] & 0xFF;
        byte flag = manufacturerData[index];
        if ((TYPE_MANUFACTURER_SPECIFIC_ID == manufacturerId
                || TYPE_MANUFACTURER_SPECIFIC_ID_2 == manufacturerId)
                && TYPE_MANUFACTURER_SPECIFIC_TYPE == manufacturerType) {
            info = new DeviceInfo();
            info.setRssi(rssi);
            // Each flag is one bit of the flag byte, so 0x09 means encrypted and ready. The whole
            // byte is also stored as the type.
            info.setEncrypted(FLAG_IS_ENCRYPED_FLAG == (flag & FLAG_IS_ENCRYPED_FLAG));
            info.setBonded(FLAG_IS_BONDED_FLAG == (flag & FLAG_IS_BONDED_FLAG));
            info.setPaired(FLAG_IS_PAIRED_FLAG == (flag & FLAG_IS_PAIRED_FLAG));
            info.setReady(FLAG_IS_READY_FLAG == (flag & FLAG_IS_READY_FLAG));
            info.setLost(FLAG_IS_LOST_FLAG == (flag & FLAG_IS_LOST_FLAG));
            info.setType(flag);
        }
        return info;
    }

    /**
     * Runs on the main looper when HANDLER_TIMEOUT fires. Unlike failOperation, it also returns
     * cmdStatus to idle so that the next command is accepted.
     */
    private void onCommandTimeout() {
        if(listener != null) {
            listener.onError(-1);
            this.lastResponse = null;
        }
        if(scanResults != null) {
            scanResults.clear();
        }
        this.cmdStatus = CMD_RST_ERR;
    }

    /**
     * Reports onError(0) and drops the last response and the scan list but leaves cmdStatus
     * unchanged; the ack or stop write completion, the timeout or reset returns it to idle.
     */
    private void failOperation() {
        if(listener != null) {
            listener.onError(0);
            this.lastResponse = null;
        }
        if(scanResults != null) {
            scanResults.clear();
        }
    }

    private void handleScanResult(BluetoothDevice device, byte[] scanRecord) {
        // Any record, even one filtered out below, counts as the legacy scan having produced
        // results.
        if (handler != null && handler.hasMessages(HANDLER_LEGACY_SCAN)) {
            handler.removeMessages(HANDLER_LEGACY_SCAN);
        }

        // Devices without a name or address are skipped, since connect looks devices up by name
        // and the list is keyed by address.
        String devName = device.getName();
        if (devName == null || devName.isEmpty()) {
            return;
        }
        String addr = device.getAddress();
        if (addr == null || addr.isEmpty()) {
            return;
        }

        DeviceInfo deviceInfo = parseScanRecord(scanRecord);

        if (null != deviceInfo) {
            boolean ret = false;
            boolean isUpdated = false;
            // Filters compare exactly. With both set, both must match; with one set, that one must
            // match; with none set, every device is accepted.
            if (null != filterDeviceName && null != filterDeviceAddr) {
                if (filterDeviceName.equals(devName) && filterDeviceAddr.equals(addr)) {
                    ret = true;
                }
            } else if (null != filterDeviceName) {
                if (filterDeviceName.equals(devName)) {
                    ret = true;
                }
            } else {
                if ((null != filterDeviceAddr)) {
                    if (filterDeviceAddr.equals(addr)) {
                        ret = true;
                    }
                } else {
                    ret = true;
                }
            }

            // Requires initialize to have created scanResults.
            if (ret) {
                DeviceInfo newItem = null;
                // The list holds one entry per address. A known address is replaced and moved to
                // the end only when its encrypted, paired, bonded or ready flag changed. The lost
                // flag is not compared, and an unchanged device triggers no onDevicesUpdated.
                for (int i = 0; i < scanResults.size(); i++) {
                    if (scanResults.get(i).getAddress().equals(addr)) {
                        newItem = scanResults.get(i);
                        break;
                    }
                }
                if (null != newItem) {
                    if (newItem.isEncrypted() != deviceInfo.isEncrypted() ||
                            newItem.isPaired() != deviceInfo.isPaired() ||
                            newItem.isBonded() != deviceInfo.isBonded() ||
                            newItem.isReady() != deviceInfo.isReady()) {
                        isUpdated = true;
                    }

                    if (isUpdated) {
                        for (int i = 0; i < scanResults.size(); i++) {
                            if (scanResults.get(i).getAddress().equals(addr)) {
                                scanResults.remove(i);
                                break;
                            }
                        }
                        deviceInfo.setName(devName);
                        deviceInfo.setAddress(addr);
                        deviceInfo.setData(scanRecord);
                        scanResults.add(deviceInfo);
                    }
                } else {
                    deviceInfo.setName(devName);
                    deviceInfo.setAddress(addr);
                    deviceInfo.setData(scanRecord);
                    scanResults.add(deviceInfo);
                    isUpdated = true;
                }

                // Set for every accepted record, whether or not it changed the list.
                lastScannedInfo = deviceInfo;

                // Each accepted record restarts the quiet-period timer.
                if (null != retryTimer) {
                    retryTimer.cancel();
                    retryTimer = null;
                }
                // Only open-ended scans restart themselves, and only after an accepted device
                // without the encrypted flag. The restart runs on a new thread: it stops the scan,
                // waits 3 s, and starts again with the same filters if still active, which clears
                // the list.
                if (0 >= scanTimeoutMs) {
                    if (active) {
                        if (!deviceInfo.isEncrypted()) {
                            // Restart the scan when no further result arrives within 5 seconds.
                            retryTimer = new CountdownTimer() {
                                @Override
                                protected void onFinish() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (active) {
                                                cancelPending(false);
                                                try {
                                                    Thread.sleep(3000);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                if (active) {
                                                    startScan(filterDeviceName, filterDeviceAddr, filterType, scanTimeoutMs);
                                                }
                                            }
                                        }
                                    }).start();
                                }
                            };
                            try {
                                retryTimer.start(5000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (isUpdated && listener != null) {
                listener.onDevicesUpdated(scanResults);
            }
        }
    }

    /**
     * A command-characteristic notification must start with CMD_RST_NOTIFY while a GATT link
     * exists; a wrong first byte sets cmdStatus idle and reports onError(0). An empty value
     * reports the error but leaves cmdStatus until the timeout. A valid notification changes
     * nothing, and the exchange continues on the response characteristic.
     */
    private void handleStatusChanged() {
        byte[] status = commandCharacteristic.getValue();
        if(status == null || status.length == 0) {
            failOperation();
            return;
        }

        if((CMD_RST_NOTIFY != status[0]) || (null==gatt)){
            cmdStatus = CMD_RST_ERR;
            failOperation();
            return;
        }
    }

    /**
     * The value is stored before it is checked so the ack and stop frames can echo its byte 1. A
     * reply that starts with CMD_RST_OK and has byte 3 equal to the command's high byte is
     * acknowledged; for command 0x1203, byte 3 must be 0x12. Any other reply sends a stop and
     * reports onError(0).
     */
    private void handleResponse() {
        byte[] response = responseCharacteristic.getValue();
        lastResponse = response;
        if(response == null || response.length == 0) {
            failOperation();
            return;
        }

        if(CMD_RST_OK == response[0]) {
            // The response must belong to the last command sent.
            if((lastCommand >> 8) != response[3]) {
                sendStopCommand();
                failOperation();
                return;
            }
            sendAckCommand();
        } else {
            sendStopCommand();
            failOperation();
        }
    }

    /**
     * Writes 02, the response's byte 1 and three zero bytes to the response characteristic.
     * CMD_RST_ACK makes onCharacteristicWrite finish the command when this write completes.
     */
    private void sendAckCommand() {
        if(null == gatt) {
            return;
        }
        cmdStatus = CMD_RST_ACK;
        byte[] buffer = new byte[]{0x02,0x00,0x00,0x00,0x00};
        buffer[1] = lastResponse[1];
        responseCharacteristic.setValue(buffer);
        BluetoothGatt gatt = this.gatt;
        gatt.writeCharacteristic(responseCharacteristic);
    }

    /**
     * Same frame as the ack but starting with 03; it also finishes the command through
     * onCharacteristicWrite.
     */
    private void sendStopCommand() {
        if(null == gatt) {
            return;
        }
        cmdStatus = CMD_RST_ACK;
        byte[] buffer = new byte[]{0x03,0x00,0x00,0x00,0x00};
        buffer[1] = lastResponse[1];
        responseCharacteristic.setValue(buffer);
        BluetoothGatt gatt = this.gatt;
        gatt.writeCharacteristic(responseCharacteristic);
    }

    /**
     * Gathers the device name, the address and every characteristic UUID of the service, then
     * posts HANDLER_CONNECTED so that onConnected runs on the main looper.
     */
    private void readServiceInfo() {
        BluetoothDevice device = null;
        BluetoothGattService service = null;
        if(gatt != null) {
            device = gatt.getDevice();
            service = gatt.getService(UUID.fromString(UUID_SERVICE));
        }
        if(device != null) {
            connectedDeviceName = device.getName();
            connectedDeviceAddress = device.getAddress();
            serviceUuids.clear();
            if(service != null) {
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    serviceUuids.add(characteristic.getUuid().toString());
                }
            }
        }
        if(handler != null) {
            handler.sendEmptyMessage(HANDLER_CONNECTED);
        }
    }

    private void notifyEmptyList() {
        if(listener != null) {
            listener.onDevicesUpdated(null);
        }
    }

    /**
     * Used on failure paths. Disconnect and close both run before the reference is dropped, and
     * the state returns to STATE_DISCONNECTED even when there is no GATT object.
     */
    private void closeGatt() {
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        setState(STATE_DISCONNECTED);
    }

    /**
     * Only resets the state and reports; closing the GATT object is left to the caller.
     */
    private void onConnectFailed(int reason) {
        setState(STATE_DISCONNECTED);
        if(listener != null) {
            listener.onConnectFailed(reason);
        }
    }

    /**
     * Turns on local notification delivery, then writes ENABLE or DISABLE to the configuration
     * descriptor; onDescriptorWrite receives the result and starts the next step. A missing
     * service or characteristic, or a rejected write, reports onError(0). A missing descriptor
     * returns false and issues no write.
     */
    private boolean enableNotifications(BluetoothGatt gatt,UUID characteristicUUID, boolean enable) {
        BluetoothGattService nusService = gatt.getService(UUID.fromString(UUID_SERVICE));
        if(nusService == null) {
            failOperation();
            return false;
        }

        BluetoothGattCharacteristic characteristic = nusService.getCharacteristic(characteristicUUID);
        if(characteristic ==null) {
            failOperation();
            return false;
        }

        gatt.setCharacteristicNotification(characteristic,enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_DEC));
        boolean succeed = false;
        if(descriptor != null) {
            byte[] value;
            if(enable) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            else {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            descriptor.setValue(value);

            succeed = gatt.writeDescriptor(descriptor);
            if(!succeed) {
                failOperation();
            }
        }
        return succeed;
    }

    /**
     * Returns true only when the state actually changed; connect reads a false result for
     * STATE_CONNECTING as a connection already in progress.
     */
    private boolean setState(int newState) {
        synchronized (stateLock) {
            if(newState != this.state) {
                this.state = newState;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Removes the command timeout along with the scan timers, so calling it during a command also
     * drops that command's timeout. With notify true, the listener gets the current list.
     */
    private synchronized void cancelPending(boolean notify) {
        if(handler != null && handler.hasMessages(HANDLER_TIMEOUT) ) {
            handler.removeMessages(HANDLER_TIMEOUT);
        }
        if(handler != null && handler.hasMessages(HANDLER_STOP_SEARCH) ) {
            handler.removeMessages(HANDLER_STOP_SEARCH);
        }

        if (handler != null && handler.hasMessages(HANDLER_LEGACY_SCAN)) {
            handler.removeMessages(HANDLER_LEGACY_SCAN);
        }
        if (null != retryTimer) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if(null != connector) {
            connector.stopScan();
        }
        if (notify && listener != null) {
            listener.onDevicesUpdated(scanResults);
        }
    }

    /**
     * Connect to GATT Server hosted by the BLE device.
     *
     * @param deviceName device name selected by the user.
     * @param reconnect true to go on even if a connection is already in progress.
     *
     * @return error code. 0 is normal.
     */
    public int connect(String deviceName, boolean reconnect) {
        // Returns 0 without connecting when initialize has not succeeded or no list exists; the
        // name is still stored in connectTarget.
        int rtn = 0;
        BluetoothDevice device = null;
        connectedDeviceName = null;
        connectedDeviceAddress = null;
        connectTarget = deviceName;
        if(!ready) {
            return 0;
        }
        if(scanResults == null) {
            return 0;
        }
        // setState fails only when the state is already STATE_CONNECTING; reconnect true lets the
        // 133 retry through that state.
        if(!(setState(STATE_CONNECTING) || reconnect)) {
            if(listener != null) {
                listener.onMessage("BleCtrl:接続処理中のためキャンセル");
            }
            return 0;
        }
        // Picks the first listed device whose name equals deviceName, so the device must be in the
        // latest scan results; no match returns -1.
        for(DeviceInfo info: scanResults) {
            String name = info.getName();
            if(deviceName != null && deviceName.equals(name)) {
                connectedInfo = info;
                device = adapter.getRemoteDevice(info.getAddress());
                break;
            }
        }

        if (device == null) {
            rtn = -1;
        } else {
            connected = false;
            // With autoConnect false this is a direct attempt; the 20 s watchdog below ends it
            // with onError(0) if no state change arrives.
            gatt = device.connectGatt(context, false, gattCallback);
            if(gatt == null) {
                rtn = -1;
            }
            else {
                if(handler != null) {
                    if(handler.hasMessages(HANDLER_CONNECT_FAILED)) {
                        handler.removeMessages(HANDLER_CONNECT_FAILED);
                    }
                    handler.sendEmptyMessageDelayed(HANDLER_CONNECT_FAILED, 20000);
                }
                rtn = 0;
            }
        }
        if (rtn != 0) {
            setState(STATE_DISCONNECTED);
        }
        return rtn;
    }

    /**
     * Disconnect.
     */
    public void disconnect() {
        // Only asks for a disconnect; closing happens in onConnectionStateChange, and clearing
        // connectedInfo keeps that callback from calling onDisconnected.
        if(gatt != null) {
            this.gatt.disconnect();
            setState(STATE_DISCONNECTED);
            connectedInfo = null;
        }
    }

    /**
     * Destroy this instance.
     */
    public void destroy() {
        // Stops the timers and the receiver, stops scanning without a callback, releases the
        // connector and disconnects, then nulls the adapter and the handler. Later callbacks check
        // handler for null, and with ready false, connect does nothing.
        lastScannedInfo = null;
        ready = false;
        connected = false;
        if(handler!=null && handler.hasMessages(HANDLER_STOP_SEARCH))
            handler.removeMessages(HANDLER_STOP_SEARCH);

        if(handler != null && handler.hasMessages(HANDLER_TIMEOUT) ) {
            handler.removeMessages(HANDLER_TIMEOUT);
        }
        if(handler != null && handler.hasMessages(HANDLER_CONNECT_FAILED) ) {
            handler.removeMessages(HANDLER_CONNECT_FAILED);
        }
        if (null != retryTimer) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if(null != stateReceiver) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        this.active = false;
        cancelPending(false);
        if(connector != null) {
            connector.release();
        }
        disconnect();
        this.adapter  = null;
        this.handler = null;
        if(scanResults != null) {
            scanResults.clear();
            scanResults = null;
        }
        //reset a excuted state
        setState(STATE_DISCONNECTED);
    }

    /**
     * @return AdvertisementFlag
     */
    public int getAdvertisementFlags() {
        // Rebuilds the flag byte with each parsed bit in its advertised position, so encrypted and
        // ready give 1 + 8 = 9. Returns 0 before any record is accepted.
        if (null == lastScannedInfo) {
            return 0;
        }

        return (lastScannedInfo.isEncrypted() ? 1 : 0) +
                ((lastScannedInfo.isBonded() ? 1 : 0) << 1) +
                ((lastScannedInfo.isPaired() ? 1 : 0) << 2) +
                ((lastScannedInfo.isReady() ? 1 : 0) << 3) +
                ((lastScannedInfo.isLost() ? 1 : 0) << 5);
    }
    /**
     * Initialize this instance.
     *
     * @return error code.0 is normal.
     */
    public int initialize() {
        // Resets the retry state and creates a fresh scan list on every call.
        int rtn = BT_RST_OK;
        discovering = false;
        retryCount = 0;
        scanResults = new ArrayList<>();
        if(adapter == null) {
            BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager.getAdapter();
        }

        // Check Bluetooth LE support
        PackageManager pm = context.getPackageManager();
        boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Without the feature or an adapter, returns 129 before anything else is set up, and ready
        // stays false.
        if (!hasFeature || null == adapter) {
            return BT_RST_NO_FEATURE;
        }

        boolean adapterEnabled = adapter.isEnabled();
        if(!adapterEnabled)
            rtn = BT_RST_DISABLED;

        // The connector and the receiver are created, and ready is set, only when the adapter is
        // on; otherwise 130 is returned and no scan or connection can start.
        if(rtn == BT_RST_OK) {
            if (BleSupport.isLegacyPlatform()) {
                connector = new LegacyGattConnector();
            } else {
                connector = new ModernGattConnector();
            }
            connector.init(context, scanCallback);

            stateReceiver = new StateReceiver();
            IntentFilter filter = new
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
            ready = true;
        }

        return rtn;
    }

    public boolean isConnected() {
        return connected;
    }


    private int getState() {
        synchronized (stateLock) {
            return this.state;
        }
    }

    /**
     * Little-endian: the byte at offset is low and the byte at offset + 1 is high. {0xD0, 0x04} at
     * offset 0 gives 0x04D0 = 1232; null or too-short input gives 0.
     */
    private int readUint16LE(byte[] data, int offset) {
        if(data == null)
            return 0;

        int rtn = 0;
        int length = data.length;
        if(length < offset+2)
            return 0;

        int temp = 0;
        int low = data [offset + 0] & 0xFF;
        int high = data [offset + 1] & 0xFF;
        temp = high ;
        temp <<= 8;
        rtn = temp + low;
        return rtn;
    }

    /**
     * Start an asynchronous scan for BLE devices.
     *
     * @param containName name of the devices to be detected.
     * @param filterAddress address of the devices to be detected.
     * @param filterType the type of devices to be detected.
     * @param timeoutMS time out millisecond
     */
    public synchronized void startScan(String containName,String filterAddress,int filterType,int timeoutMS) {
        // Clears earlier results so a restarted scan rebuilds the list. The filters are kept for
        // handleScanResult and the restart timer.
        if(scanResults != null)
            scanResults.clear();
        this.filterDeviceName = containName;
        this.filterDeviceAddr = filterAddress;
        this.filterType = filterType;
        this.scanTimeoutMs = timeoutMS;

        // A positive timeout schedules HANDLER_STOP_SEARCH, which ends the scan and reports the
        // list; zero or less scans until stopScan or destroy.
        if (timeoutMS > 0) {
            //timeout task.
            if (handler != null) {
                handler.sendEmptyMessageDelayed(HANDLER_STOP_SEARCH, timeoutMS);
            }
        }
        if(connector != null) {
            active = true;
            // An open-ended scan on the legacy connector reports a null list if nothing arrives
            // within 5 s, without stopping the scan.
            if (BleSupport.isLegacyPlatform() && 0 >= timeoutMS) {
                if(handler != null) {
                    handler.sendEmptyMessageDelayed(HANDLER_LEGACY_SCAN, 5000);
                }
            }
            connector.startScan(containName,filterAddress,filterType);
        }
    }

    /**
     * Send a command to the BLE device.
     * it waits for the response for 10 seconds.
     *
     * @param command the int value of command
     *
     * @param cmd the array of bytes of command
     *
     * @return true if the command was written.
     *
     * @throws CommandException if there is a previous command running.the exception will be raised.
     *
     * @see CommandException
     */
    public boolean sendCommand(int command,byte[] cmd) throws CommandException {
        return sendCommandWithTimeout(command, cmd,10000);
    }

    /**
     * Send a command to the BLE device.
     *
     * @param command the int value of command
     *
     * @param cmd the array of bytes of command
     *
     * @param timeoutMS the timeout time in millisecond.
     *
     * @return true if the command was written.
     *
     * @throws CommandException if there is a previous command running.the exception will be raised.
     *
     * @see CommandException
     */
    public boolean sendCommandWithTimeout(int command,byte[] cmd,int timeoutMS) throws CommandException {
        // Requires a finished connection, because the characteristics are set only after the third
        // descriptor write.
        if((gatt == null) || (commandCharacteristic ==null) || (responseCharacteristic == null)) {
            throw new CommandException("BLE is not initialized.");
        }
        // One command at a time. cmdStatus returns to CMD_RST_ERR only through the ack or stop
        // write completion, a timeout, a wrong status notification or reset.
        if(cmdStatus != CMD_RST_ERR) {
            throw new CommandException("While communicating, other commands can not be issued. mCmdStatus=" + cmdStatus);
        }
        boolean rtn = false;
        // Stored before the write so that handleResponse can match byte 3 of the reply against
        // command >> 8.
        lastCommand = command;
        cmdStatus = CMD_RST_INRUN;
        commandCharacteristic.setValue(cmd);
        rtn = gatt.writeCharacteristic(commandCharacteristic);

        if(!rtn) {
            cmdStatus = CMD_RST_ERR;
            throw new CommandException("Data could not be written to BluetoothGatt.");
        } else {
            // The timeout starts only once the write is accepted; when it fires, it reports
            // onError(-1) and frees cmdStatus.
            if (handler != null) {
                if(handler.hasMessages(HANDLER_TIMEOUT))
                    handler.removeMessages(HANDLER_TIMEOUT);
                handler.sendEmptyMessageDelayed(HANDLER_TIMEOUT, timeoutMS);
            }
        }
        if(listener != null) {
            listener.onCommandSent(cmd);
        }
        discovering = false;
        return rtn;
    }

    /**
     * Set a listener.
     *
     * @param l listener.
     */
    public void setListener(BleCallback l) {
        this.listener = l;
    }

    /**
     * Stop the running scanning.
     */
    public void stopScan() {
        active = false;
        cancelPending(false);
    }

    /** Same as {@link #setListener(BleCallback)}. */
    public void setCallback(BleCallback l) {
        setListener(l);
    }

    /** The advertisement flags of the last scanned device (see {@link #getAdvertisementFlags()}). */
    public int getFeatures() {
        return getAdvertisementFlags();
    }

    /** True while the GATT link to the camera is up (services found, notifications on). */
    public boolean isReady() {
        // Reads the same flag as isConnected. The third descriptor write sets it; closeGatt,
        // adapter-off or a disconnect callback clears it.
        return connected;
    }

    /** Same as {@link #destroy()}. */
    public void close() {
        destroy();
    }

    /** Same as {@link #connect(String, boolean)}: the device is picked by name from the scan results. */
    public int connectToAddress(String deviceName, boolean reconnect) {
        return connect(deviceName, reconnect);
    }

    /** Same as {@link #startScan(String, String, int, int)}. */
    public void connectTo(String containName, String filterAddress, int filterType, int timeoutMS) {
        startScan(containName, filterAddress, filterType, timeoutMS);
    }

    /** Stops a running scan and its timers, and lets a new command be issued. */
    public void reset() {
        cancelPending(false);
        // Setting cmdStatus idle lets sendCommandWithTimeout accept a new command; cancelPending
        // has already removed any pending response timeout.
        cmdStatus = CMD_RST_ERR;
    }

    /** Same as {@link #sendCommandWithTimeout(int, byte[], int)}. */
    public boolean sendPacket(int command, byte[] cmd, int timeoutMS) throws CommandException {
        return sendCommandWithTimeout(command, cmd, timeoutMS);
    }

    /** Same as {@link #sendCommand(int, byte[])}. */
    public boolean sendRaw(int command, byte[] cmd) throws CommandException {
        return sendCommand(command, cmd);
    }

/***********************************************
 * Constants
 ***********************************************/
    /**
     * GATT 拡張広告データタイプ番号：製造者独自データ
     */
    private static final int GATT_AD_TYPE_MANUFACTURER_SPECIFIC = 0x0ff;

    /**
     * AD structure type whose data must equal AD_PRIVATE_CODE for parseScanRecord to accept a
     * record.
     */
    private static final int GATT_AD_TYPE_PRIVATE_CODE = 0x07;

    /**
     * 拡張広告データ長
     */
    private static final int TYPE_LENGTH = 8;

    /**
     * 製造者広告データ識別子
     */
    private static final int TYPE_MANUFACTURER_SPECIFIC_ID = 0x04D0;

    /**
     * 製造者広告データ識別子
     */
    private static final int TYPE_MANUFACTURER_SPECIFIC_ID_2 = 0x09f1;

    /**
     * 広告データタイプ
     */
    private static final int TYPE_MANUFACTURER_SPECIFIC_TYPE = 0x01;

    /**
     * Compared with the lowercased output of bytesToHex, so this text must stay lowercase to
     * match.
     */
    private static final String AD_PRIVATE_CODE = "4f3ec7b83b98cab8714b584ef905c5ad";
    /**
     * 広告データフラグ中の暗号フラグ
     */
    private static final byte FLAG_IS_ENCRYPED_FLAG  = (byte) 1;

    /**
     * 広告データフラグ中のペアリングフラグ
     */
    private static final byte FLAG_IS_BONDED_FLAG  = (byte) 2;

    /**
     * 広告データフラグ中のペアリングフラグ
     */
    private static final byte FLAG_IS_PAIRED_FLAG  = (byte) 4;

    /**
     * 広告データフラグ中の通信可能フラグ
     */
    private static final byte FLAG_IS_READY_FLAG  = (byte) 8;

    /**
     * 広告データフラグ中のロスデータフラグ
     */
    private static final byte FLAG_IS_LOST_FLAG  = (byte) 0x20;
}
