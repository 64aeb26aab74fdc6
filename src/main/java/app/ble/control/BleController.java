/*
 * Drives a BLE device link: it wraps a BleClient, frames each command as a byte packet with a
 * rolling sequence number and checksum, and passes client events to a ControllerListener on the
 * main thread. The blocking *AndWait methods clear the shared response, responseReady and
 * errorCode fields, then run a CommandTask on a fresh one-thread executor. The task sends the
 * packet, polls responseReady until onResponse or onError sets it or the timeout passes, and
 * derives an integer result from the echoed reply. These fields hold one command's state at a
 * time, which is why each wait method resets them before submitting. Send and connect methods
 * return false or -1, or do nothing, while bleClient is null, so initialize must run first.
 */
package app.ble.control;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import ble.BleClient;
import ble.lib.scan.core.BleScanner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BleController {

    /**
     * Created by initialize and closed by release or by a later initialize; the send, connect and
     * query methods return their failure value while it is null.
     */
    private BleClient bleClient = null;
    private Context context = null;
    /**
     * Receives main-thread callbacks from bleCallback and direct log lines from the controller's
     * own methods; initialize sets it even when initialization fails.
     */
    private ControllerListener listener = null;
    /**
     * Rolling frame number written to byte 1 of each packet. buildPacket post-increments it, so
     * the first packet carries 1, and after 127 the byte wraps to -128 and keeps counting.
     */
    private byte sequence = 1;
    private boolean paused = false;
    private Object lock = new Object();
    /**
     * Last reply frame from onResponse; CommandTask matches bytes 3 and 5 against the command and
     * reads its status from byte 6.
     */
    private byte[] response = null;
    /**
     * False while a blocking command waits. onResponse, onError, resetState and release set it
     * true, which ends the 10 ms polling in waitForResponse. It is volatile so the polling thread
     * sees writes made on the thread that calls onResponse or onError.
     */
    private volatile boolean responseReady = true;
    /**
     * Non-zero after onError; CommandTask returns it in place of any decoded reply.
     */
    private int errorCode = 0;
    private boolean busy = false;
    /**
     * Closed and cleared by release, together with writeChannel.
     */
    private GattChannel notifyChannel = null;
    private GattChannel writeChannel = null;
    private boolean running = false;
    /**
     * True only after an initialize call that returned 0; release clears it.
     */
    private boolean initialized = false;
    private boolean connected = false;
    private ControllerListener pendingListener = null;
    private boolean debug = false;

    /**
     * Forwards each client event to listener through a Handler on the main looper, so listener
     * methods run on the main thread and listener is read when the runnable runs, not when the
     * event arrives. onResponse and onError instead write the shared response fields directly on
     * the calling thread, and these are the fields CommandTask polls.
     */
    private BleClient.BleCallback bleCallback = new BleClient.BleCallback() {

        @Override
        public void onScanResult(ArrayList devices) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onScanResult(devices);
                }
            });
        }

        @Override
        public void onConnected(String address, String responseBody, ArrayList payload) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onLog("接続された:" + address);
                    listener.onConnected(address, responseBody, payload);
                }
            });
        }

        @Override
        public void onDataReceived(byte[] payload) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onDataReceived(payload);
                }
            });
        }

        @Override
        public void onDisconnected(String address) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onLog("切断:" + address);
                    listener.onDisconnected(address);
                }
            });
        }

        @Override
        public void onConnectionError(int errorCode) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onLog("接続エラー:" + errorCode);
                    listener.onConnectionError(errorCode);
                }
            });
        }

        @Override
        public void onNotify(byte[] data) {
        }

        @Override
        public void onLog(final String message) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onLog(message);
                }
            });
        }

        @Override
        public void onResponse(byte[] responseData) {
            // Nothing is dispatched to the main thread for a response
            new Handler(Looper.getMainLooper()).post(() -> {
            });

            // The reply is stored before the volatile flag is set, so a task that sees
            // responseReady true also sees this array.
            response = responseData;
            responseReady = true;
        }

        @Override
        public void onError(int error) {
            // Written before responseReady for the same reason as in onResponse: the volatile
            // write publishes the code to the polling task.
            errorCode = error;
            // Nothing is dispatched to the main thread for an error
            new Handler(Looper.getMainLooper()).post(() -> {
            });
            responseReady = true;
        }
    };

    public BleController(Context context) {
        this.context = context;
    }

    /**
     * Renders each byte as two lowercase hex digits plus a space, e.g. {0x01, (byte) 0xAB} gives
     * "01 ab " with a trailing space. Locale.US fixes the formatting regardless of the device
     * locale, and null gives an empty string.
     */
    private String toHexString(byte[] data) {
        String result = "";
        if (data == null) {
            return result;
        }
        for (byte datum : data) {
            result += String.format(Locale.US, "%02x ", datum);
        }
        return result;
    }

    /**
     * Only one of text, value or payload is used, depending on the command. timeout is in
     * milliseconds.
     */
    private class CommandTask implements Callable {
        /**
         * Selects which send method call runs; its high and low bytes must also match bytes 3 and
         * 5 of the reply for the reply's status to count.
         */
        private int commandCode = 0;
        private String text = null;
        private int value = 0;
        private byte[] payload = null;
        /**
         * Used both for the send and for the response wait in call.
         */
        private int timeout = 0;

        public CommandTask(int code, String text, int timeout) {
            this.commandCode = code;
            this.text = text;
            this.timeout = timeout;
        }

        public CommandTask(int code, int value, int timeout) {
            this.commandCode = code;
            this.value = value;
            this.timeout = timeout;
        }

        public CommandTask(int code, byte[] payload, int timeout) {
            this.commandCode = code;
            this.payload = payload;
            this.timeout = timeout;
        }

        /**
         * Polls responseReady every 10 ms for timeout / 10 rounds, so 10000 gives up to 1000 polls
         * (about 10 s), and any timeout below 10 gives none. An interrupt is printed and polling
         * continues. The method returns the same way on timeout and on a ready flag, so call
         * decides the outcome from the shared fields.
         */
        private void waitForResponse(int timeout) {
            int iterations = timeout / 10;
            for (int i = 0; i < iterations; i++) {
                if (responseReady) {
                    break;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Sends the command and waits only when the send reported success, then derives the
         * result: errorCode when non-zero, otherwise byte 6 of a reply whose bytes 3 and 5 echo
         * the command's high and low bytes, otherwise -1. Example: for 0x0F01, a reply with byte 3
         * = 0x0F, byte 5 = 0x01 and byte 6 = 1 yields 1. An unlisted code leaves ok false, so no
         * wait happens.
         */
        @Override
        public Integer call() {
            Integer resultCode = -1;
            boolean ok = false;
            switch (commandCode) {
                case 0x040F:
                    ok = sendRelayCommand(value, timeout, null);
                    break;
                case 0x0410:
                    ok = sendVideoButton(value, timeout, null);
                    break;
                case 0x0C02:
                    ok = sendPassword(text, null);
                    break;
                case 0x0F01:
                    ok = sendPowerCommand(timeout, null);
                    break;
                case 0x1D01:
                    ok = sendRemoteMode(value, timeout, null);
                    break;
                case 0x6A01:
                    ok = sendSwitch(value, timeout, null);
                    break;
                case 0x6901:
                    ok = sendAltCommand1(payload, timeout, null);
                    break;
                case 0x6902:
                    ok = sendAltCommand2(payload, timeout, null);
                    break;
                case 0x6903:
                    ok = sendAltCommand3(payload, timeout, null);
                    break;
                case 0x6801:
                    ok = sendSubCommand1(payload, timeout, null);
                    break;
                case 0x6802:
                    ok = sendSubCommand2(payload, timeout, null);
                    break;
                case 0x6803:
                    ok = sendSubCommand3(payload, timeout, null);
                    break;
                case 0x6B01:
                    ok = sendRmcData(payload, timeout, null);
                    break;
            }
            if (ok) {
                waitForResponse(timeout);
            }
            if (errorCode != 0) {
                resultCode = errorCode;
            } else {
                if (response != null) {
                    // The response echoes the category and subslot of the command
                    int key = commandCode >> 8;
                    // response[3] and response[5] are signed bytes; the match holds for the codes
                    // here because all their high and low bytes are below 0x80.
                    if (key == response[3] && (commandCode & 0xFF) == response[5]) {
                        resultCode = (int) response[6];
                    }
                }
            }
            return resultCode;
        }
    }

    /**
     * Frames data under category 0x68, subslot 3, and hands it to sendPacket with the code
     * category << 8 | subslot. Like the other send methods, it returns false when there is no
     * client or when sendPacket throws CommandException.
     */
    public boolean sendSubCommand3(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x68, 3, data);
            try {
                sent = bleClient.sendPacket(0x6803, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Same as sendSubCommand3 but with subslot 2.
     */
    public boolean sendSubCommand2(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x68, 2, data);
            try {
                sent = bleClient.sendPacket(0x6802, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Same as sendSubCommand3 but with subslot 1.
     */
    public boolean sendSubCommand1(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x68, 1, data);
            try {
                sent = bleClient.sendPacket(0x6801, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Same pattern under category 0x69, subslot 3; the two methods below use subslots 2 and 1.
     */
    public boolean sendAltCommand3(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x69, 3, data);
            try {
                sent = bleClient.sendPacket(0x6903, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendAltCommand2(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x69, 2, data);
            try {
                sent = bleClient.sendPacket(0x6902, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendAltCommand1(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x69, 1, data);
            try {
                sent = bleClient.sendPacket(0x6901, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Same framing as the other payload senders under category 0x6B, subslot 1, but when a
     * listener is set it first logs the framed packet in hex.
     */
    public boolean sendRmcData(byte[] data, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            packet = buildPacket(0x6B, 1, data);
            if (packet != null && listener != null) {
                listener.onLog("RMC-データコマンド発行：" + toHexString(packet));
            }
            try {
                sent = bleClient.sendPacket(0x6B01, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendSwitch(int state, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = new byte[1];
            // Any positive state sends 1, and zero or a negative state sends 0, e.g. 5 becomes 1
            // and -3 becomes 0.
            payload[0] = (byte) (state <= 0 ? 0 : 1);
            packet = buildPacket(0x6A, 1, payload);
            try {
                sent = bleClient.sendPacket(0x6A01, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendRemoteMode(int mode, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = new byte[1];
            // The cast keeps only the low 8 bits, e.g. mode 300 (0x12C) sends 0x2C.
            payload[0] = (byte) mode;
            packet = buildPacket(0x1D, 1, payload);
            try {
                sent = bleClient.sendPacket(0x1D01, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendRelayCommand(int relayId, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = new byte[1];
            // Only the low 8 bits of relayId are sent, as in sendRemoteMode.
            payload[0] = (byte) relayId;
            packet = buildPacket(0x04, 0x0F, payload);
            try {
                sent = bleClient.sendPacket(0x040F, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendVideoButton(int state, int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = new byte[1];
            payload[0] = (byte) state;
            packet = buildPacket(0x04, 0x10, payload);
            try {
                sent = bleClient.sendPacket(0x0410, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    public boolean sendPowerCommand(int timeout, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = new byte[1];
            // The payload is the fixed single byte 2; timeout only reaches sendPacket.
            payload[0] = (byte) 2;
            packet = buildPacket(0x0F, 0x01, payload);
            try {
                sent = bleClient.sendPacket(0x0F01, packet, timeout);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    /**
     * Encodes password as UTF-8 and sends it through sendRaw, which takes no timeout, so the 10000
     * ms in authenticatePassword only bounds the response wait. password must not be null, because
     * getBytes would throw NullPointerException.
     */
    public boolean sendPassword(String password, BaseListener callbacks) {
        byte[] packet = null;
        boolean sent = false;
        if (bleClient != null) {
            byte[] payload = null;
            try {
                payload = password.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                payload = null;
            }
            if (payload == null) {
                return false;
            }
            packet = buildPacket(0x0C, 0x02, payload);
            try {
                sent = bleClient.sendRaw(0x0C02, packet);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        }
        return sent;
    }

    // Frame: 1, sequence, length, category, 1, subslot, payload..., checksum, 0
    private byte[] buildPacket(int category, int subslot, byte[] data) {
        // The packet size is 8 + payload length: six header bytes, the payload, a checksum and a
        // trailing 0. A null data is treated as an empty payload, giving 8 bytes.
        int length = 0;
        if (data != null) {
            length = data.length;
        }
        byte[] packet = new byte[8 + length];
        packet[0] = 1;
        // Post-increment: this packet takes the current number, and the field advances for the
        // next packet.
        int seq = sequence++;
        packet[1] = (byte) seq;
        // Payload length plus 3, e.g. a one-byte payload gives 4.
        packet[2] = (byte) (length + 3);
        packet[3] = (byte) category;
        packet[4] = 1;
        packet[5] = (byte) subslot;
        // Sum of category, the constant 1, subslot and every payload byte, of which only the low 8
        // bits are kept below. Example: category 0x6A, subslot 1 and payload {1} give 106 + 1 + 1
        // + 1 = 109 = 0x6D, so the packet is 01 seq 04 6A 01 01 01 6D 00.
        int checksum = category + 1 + subslot;
        int writeIndex = 6;
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            packet[writeIndex] = b;
            // Payload bytes are signed, so a byte of 0x80 or more adds a negative value. That
            // differs from the unsigned sum only by multiples of 256, so the low 8 bits kept below
            // are the same.
            checksum += b;
            writeIndex++;
        }
        packet[writeIndex] = (byte) (checksum & 0xFF);
        packet[writeIndex + 1] = 0;
        return packet;
    }

    /**
     * Reports whether device location is switched on as a whole, not GPS alone; initialize treats
     * "off" as a failure.
     */
    public static boolean isGpsEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return lm.isLocationEnabled();
    }

    /**
     * Replaces any earlier client with a fresh one and returns its initialize status, or
     * BleScanner.STATE_LOCATION_OFF when that status was 0 but location is off. Only a final
     * status of 0 attaches bleCallback and sets initialized. On failure the new client still stays
     * in bleClient, and listener keeps the new value either way.
     */
    public int initialize(ControllerListener callback) {
        this.listener = callback;
        int status = 0;
        // The earlier client is closed before the new one is made, so repeated initialize calls
        // hold one client at a time.
        if (bleClient != null) {
            bleClient.close();
            bleClient = null;
        }
        bleClient = new BleClient(this.context);
        status = bleClient.initialize();
        if (status == 0) {
            boolean gpsEnabled = isGpsEnabled(this.context);
            if (!gpsEnabled) {
                status = BleScanner.STATE_LOCATION_OFF; // GPS無効として扱う
            }
        }
        if (status == 0) {
            bleClient.setCallback(bleCallback);
        }
        if (listener != null) {
            listener.onLog("BLE Initialize=" + status);
        }
        if (status == 0) {
            initialized = true;
        }
        return status;
    }

    /**
     * True when any bit of featureMask is set in the client's features, e.g. features 0b0101 with
     * mask 0b0100 give true; a mask of 0, or no client, gives false.
     */
    public boolean hasFeature(int featureMask) {
        if (bleClient == null) {
            return false;
        }
        return (bleClient.getFeatures() & featureMask) != 0;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isReady() {
        if (bleClient == null) {
            return false;
        }
        return bleClient.isReady();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Logs first, while listener is still set, then closes the client and both channels and resets
     * the flags. Setting responseReady true makes a command that is still polling stop at its next
     * 10 ms check.
     */
    public void release() {
        initialized = false;
        if (listener != null) {
            listener.onLog("BLE Finalize");
        }
        if (bleClient != null) {
            bleClient.close();
            bleClient = null;
        }
        if (notifyChannel != null) {
            notifyChannel.close();
            notifyChannel = null;
        }
        if (writeChannel != null) {
            writeChannel.close();
            writeChannel = null;
        }
        running = false;
        responseReady = true;
        errorCode = 0;
    }

    public void disconnect() {
        if (bleClient != null) {
            if (listener != null) {
                listener.onLog("接続切断");
            }
            bleClient.disconnect();
        }
    }

    /**
     * Returns -1 without a client, otherwise the client's status for this address.
     */
    public int connect(String address, boolean pluginOnly) {
        int status = -1;
        if (bleClient != null) {
            if (listener != null) {
                listener.onLog("接続開始：" + address);
            }
            status = bleClient.connectToAddress(address, pluginOnly);
        }
        return status;
    }

    /**
     * Blocks the calling thread on future.get() for up to the task's 10000 ms wait. The shared
     * fields are cleared before submitting, so responseReady false makes the task wait, and a
     * reply or error left from an earlier command isn't read as this one's. Any exception from get
     * leaves result at -1.
     */
    public int authenticatePassword(String password) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("パスコード認証開始");
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x0C02, password, 10000));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each call creates its own one-thread executor; shutting it down after get lets the
        // finished worker thread end.
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            // The log shows the fixed no-response text only when result is -2; every other value,
            // including -1, is logged as a number.
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("パスコード認証結果：" + status);
        }
        return result;
    }

    /**
     * Resets the client and sets responseReady true, which ends any pending wait at its next poll;
     * response itself is left as it is.
     */
    public void resetState() {
        if (bleClient != null) {
            bleClient.reset();
        }
        responseReady = true;
        errorCode = 0;
    }

    public void connectDevice(String containName, String filterAddress, int filterType) {
        if (bleClient != null) {
            // Always passes -1 as the last argument. connectDeviceWithTimeout passes the caller's
            // timeout there instead.
            bleClient.connectTo(containName, filterAddress, filterType, -1);
        }
    }

    public void connectDeviceWithTimeout(String containName, String filterAddress, int filterType, int timeoutMs) {
        if (bleClient != null) {
            bleClient.connectTo(containName, filterAddress, filterType, timeoutMs);
        }
    }

    /**
     * Same wait flow as authenticatePassword with the caller's timeout, but any result outside
     * 0..1 becomes -1, e.g. an errorCode of 5 or -2 is returned as -1.
     */
    public int powerOn(int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("電源ON開始");
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x0F01, 0, timeout));
        Integer result = -1;
        try {
            result = future.get();
            if (result < 0 || 1 < result) {
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("電源ON結果：" + status);
        }
        return result;
    }

    /**
     * Same wait flow as authenticatePassword with command 0x6B01 and the caller's timeout; unlike
     * the others, it logs nothing before sending, though sendRmcData logs the packet.
     */
    public int sendRmcAndWait(byte[] data, int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x6B01, data, timeout));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("RMC-データコマンド結果：" + status);
        }
        return result;
    }

    /**
     * Same wait flow with command 0x6A01; value goes through sendSwitch, so any positive value
     * sends 1.
     */
    public int sendGpsAndWait(int value, int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("GPS付与コマンド発行：" + value);
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x6A01, value, timeout));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("GPS付与コマンド結果：" + status);
        }
        return result;
    }

    /**
     * Same wait flow with command 0x1D01; only the low 8 bits of value are sent.
     */
    public int sendRemoteModeAndWait(int value, int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("リモコンモードコマンド発行：" + value);
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x1D01, value, timeout));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("リモコンモードコマンド結果：" + status);
        }
        return result;
    }

    /**
     * Same wait flow with command 0x0410.
     */
    public int sendVideoButtonAndWait(int value, int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("動画ボタンコマンド発行：" + value);
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x0410, value, timeout));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("動画ボタンコマンド結果：" + status);
        }
        return result;
    }

    /**
     * Same wait flow with command 0x040F; command is sent as sendRelayCommand's single payload
     * byte.
     */
    public int sendRelayAndWait(int command, int timeout) {
        response = null;
        responseReady = false;
        errorCode = 0;
        if (listener != null) {
            listener.onLog("レリーズコマンド発行：" + command);
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future<Integer> future = executor.submit(new CommandTask(0x040F, command, timeout));
        Integer result = -1;
        try {
            result = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor.shutdown();
        if (listener != null) {
            String status = "応答なし";
            if (result != -2) {
                status = String.valueOf(result);
            }
            listener.onLog("レリーズコマンド結果：" + status);
        }
        return result;
    }

    /** Sends RMC location data to the camera. Same as {@link #sendRmcAndWait(byte[], int)}. */
    public int sendGpsData(byte[] data, int timeout) {
        return sendRmcAndWait(data, timeout);
    }

    /** Switches location linking on the camera (1 on, 0 off). Same as {@link #sendGpsAndWait(int, int)}. */
    public int setLocationGrant(int value, int timeout) {
        return sendGpsAndWait(value, timeout);
    }

    /** Asks the camera to start its Wi-Fi access point. Same as {@link #sendRemoteModeAndWait(int, int)}. */
    public int startAccessPoint(int value, int timeout) {
        return sendRemoteModeAndWait(value, timeout);
    }

    /** Same as {@link #startAccessPoint(int, int)}. */
    public int startSearch(int value, int timeout) {
        return startAccessPoint(value, timeout);
    }

    /** Same as {@link #startAccessPoint(int, int)}. */
    public int sendWifiRequest(int value, int timeout) {
        return startAccessPoint(value, timeout);
    }

    /**
     * Events from bleCallback arrive here on the main thread; onLog also receives the controller's
     * own log lines directly, on whichever thread called the controller method.
     */
    public interface ControllerListener extends EventListener {
        void onScanResult(ArrayList<DeviceInfo> devices);
        void onConnected(String address, String responseBody, ArrayList<DeviceInfo> payload);
        void onDataReceived(byte[] payload);
        void onDisconnected(String address);
        void onConnectionError(int errorCode);
        void onLog(String message);
    }

    /**
     * Has no methods; the send methods take one as their last argument, and CommandTask passes
     * null.
     */
    public interface BaseListener extends EventListener {
    }

}
