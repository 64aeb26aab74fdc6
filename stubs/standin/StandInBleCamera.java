package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera's Bluetooth LE side (its GATT server and its advertisement), which the app
 * reaches through ble.BleClient. It uses only the Android and Java API; a test hands it the phone's
 * GATT connection (see {@link #link}) and puts {@link #getAdvertisement()} into the phone's scanner.
 * <p>
 * It knows its BLE name, address and passcode, and keeps its own state: whether the phone has sent
 * the right passcode on this connection, power, Wi-Fi access point, remote mode, location link, the
 * last location data, every release / movie-button step it was sent, and the new pictures it holds
 * for the phone (while it has any, it advertises the share flag, which AutoTransferManager waits for).
 * <p>
 * Protocol (as ble.BleClient and app.ble.control.BleController build and parse it): the phone
 * writes a frame {@code 01 seq len cat 01 sub payload... sum 00} to the command characteristic. The
 * camera notifies the command characteristic with {@code 05 seq 00 00 00} (taken), then the
 * response characteristic with {@code 04 seq len cat 01 sub status sum 00}; the phone acknowledges
 * by writing {@code 02 seq 00 00 00} (or {@code 03 seq ...} to stop) to the response
 * characteristic. Status 0 is done; 1 is refused (wrong passcode, no passcode yet, powered off).
 * It notifies only characteristics whose notifications the phone switched on (CCCD), and answers
 * from its own thread, a little later, as a radio does.
 */
public class StandInBleCamera {

    public static final UUID SERVICE = UUID.fromString("ADC505F9-4E58-4B71-B8CA-983BB8C73E4F");
    public static final UUID COMMAND = UUID.fromString("82F949B4-F5DC-4CF3-AB3C-FD9FD4017B68");
    public static final UUID RESPONSE = UUID.fromString("B7A8015C-CB94-4EFA-BDA2-B7921FA9951F");
    public static final UUID NOTIFY = UUID.fromString("05A02050-0860-4919-8ADD-9801FBA8B6ED");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Advertisement flag bits (manufacturer data). */
    public static final int FLAG_ENCRYPTED = 1, FLAG_BONDED = 2, FLAG_PAIRED = 4, FLAG_READY = 8, FLAG_LOST = 0x20;

    public static final int STATUS_OK = 0;
    public static final int STATUS_REFUSED = 1;

    private final String name;
    private final String address;
    private final String passcode;

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic command = characteristic(COMMAND);
    private final BluetoothGattCharacteristic response = characteristic(RESPONSE);
    private final BluetoothGattCharacteristic notify = characteristic(NOTIFY);
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInBleCamera");
        t.setDaemon(true);
        return t;
    });

    private Link link = null;
    private boolean authenticated = false;
    private boolean poweredOn = false;
    private boolean wifiOn = false;
    private int remoteMode = 0;
    private boolean locationLink = false;
    private boolean locationRequest = false;
    private byte[] location = null;
    private final List<Integer> releases = new ArrayList<>();
    private final List<Integer> movieButtons = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private int newPictures = 0;

    public StandInBleCamera(String name, String address, String passcode) {
        this.name = name;
        this.address = address;
        this.passcode = passcode;
        service.addCharacteristic(command);
        service.addCharacteristic(response);
        service.addCharacteristic(notify);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public BluetoothGattService getService() { return service; }
    public synchronized boolean isPoweredOn() { return poweredOn; }
    public synchronized boolean isWifiOn() { return wifiOn; }
    public synchronized boolean isConnected() { return link != null; }
    public synchronized boolean isAuthenticated() { return authenticated; }
    public synchronized int getRemoteMode() { return remoteMode; }
    public synchronized boolean isLocationLink() { return locationLink; }
    public synchronized byte[] getLocation() { return location == null ? null : location.clone(); }
    public synchronized List<Integer> getReleases() { return new ArrayList<>(releases); }
    public synchronized List<Integer> getMovieButtons() { return new ArrayList<>(movieButtons); }
    /** Each command frame received, as "cat/sub payload-hex". */
    public synchronized List<String> getReceived() { return new ArrayList<>(received); }

    /** Turns the camera on with its power switch (Wi-Fi stays off). */
    public synchronized void powerOn() {
        poweredOn = true;
    }

    /** Turns the camera off (Wi-Fi goes with it), as its power switch does; BLE keeps advertising. */
    public synchronized void powerOff() {
        poweredOn = false;
        wifiOn = false;
    }

    /** The camera's own setting that asks the paired phone for its position (advertised as flag 0x20). */
    public synchronized void setLocationRequest(boolean on) {
        locationRequest = on;
    }

    /** Pictures taken with the camera: it holds them for the phone and says so in its advertisement. */
    public synchronized void addNewPictures(int count) {
        newPictures += count;
    }

    /**
     * The advertising flags: encrypted always; ready while the camera is on; paired, or, while it holds
     * new pictures for the phone, the share flag (the bonded bit) in its place; 0x20 while it asks for the position.
     */
    public synchronized int getFlags() {
        return FLAG_ENCRYPTED | (newPictures > 0 ? FLAG_BONDED : FLAG_PAIRED) | (poweredOn ? FLAG_READY : 0)
                | (locationRequest ? FLAG_LOST : 0);
    }

    /**
     * The raw advertisement (31 bytes): flags, the service UUID (AD type 0x07, bytes reversed) and
     * the manufacturer data (AD type 0xFF: id 0x04D0, type 1, rssi, flags, two spare bytes).
     */
    public synchronized byte[] getAdvertisement() {
        byte[] uuid = new byte[16];
        long msb = SERVICE.getMostSignificantBits(), lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[15 - i] = (byte) (msb >>> (56 - 8 * i));
            uuid[7 - i] = (byte) (lsb >>> (56 - 8 * i));
        }
        byte[] ad = new byte[31];
        int i = 0;
        ad[i++] = 2; ad[i++] = 0x01; ad[i++] = 0x06;
        ad[i++] = 17; ad[i++] = 0x07;
        System.arraycopy(uuid, 0, ad, i, 16);
        i += 16;
        ad[i++] = 9; ad[i++] = (byte) 0xFF;
        ad[i++] = (byte) 0xD0; ad[i++] = 0x04;
        ad[i++] = 0x01; ad[i++] = 0x00;
        ad[i++] = (byte) 0xC5;
        ad[i++] = (byte) getFlags();
        return ad;
    }

    /**
     * Links a phone's GATT connection to this camera. Returns the callback the phone's GATT stack is
     * to call: it passes every event on to the phone's own callback, and hands what the phone writes
     * to this camera first.
     */
    public BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback phone) {
        return new Link(gatt, phone);
    }

    /** Stops the camera's radio thread. */
    public void stop() {
        radio.shutdownNow();
    }

    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback phone;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (StandInBleCamera.this) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    link = this;
                } else if (link == this) {
                    link = null;
                    authenticated = false;
                    notifying.clear();
                }
            }
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                // The phone's stack reports a link it ended a little later, not within gatt.disconnect().
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> phone.onConnectionStateChange(g, status, newState));
                return;
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                synchronized (StandInBleCamera.this) {
                    if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) {
                        notifying.add(d.getCharacteristic());
                    } else {
                        notifying.remove(d.getCharacteristic());
                    }
                }
            }
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            if (c == command && value != null) {
                final byte[] frame = value.clone();
                radio.schedule(() -> answer(this, frame), 30, TimeUnit.MILLISECONDS);
            }
            // An ACK (02) or stop (03) on the response characteristic ends the exchange; nothing to answer.
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }

        /** Sends a notification to the phone, if it switched notifications on for the characteristic. */
        void send(BluetoothGattCharacteristic c, byte[] value) {
            synchronized (StandInBleCamera.this) {
                if (link != this || !notifying.contains(c)) return;
            }
            c.setValue(value);
            phone.onCharacteristicChanged(gatt, c, value);
        }
    }

    /** Checks a command frame, acts on it and answers: "taken" on the command characteristic, then the result. */
    private void answer(Link from, byte[] f) {
        if (f.length < 8 || f[0] != 1 || (f[2] & 0xFF) != f.length - 5 || f[4] != 1) return;
        int sum = 0;
        for (int i = 3; i < f.length - 2; i++) sum += f[i];
        if ((byte) sum != f[f.length - 2]) return;
        int category = f[3] & 0xFF, sub = f[5] & 0xFF;
        byte[] payload = Arrays.copyOfRange(f, 6, f.length - 2);
        int status = execute(category, sub, payload);
        from.send(command, new byte[] {5, f[1], 0, 0, 0});
        byte[] reply = {4, f[1], 4, (byte) category, 1, (byte) sub, (byte) status, (byte) (category + 1 + sub + status), 0};
        from.send(response, reply);
    }

    private synchronized int execute(int category, int sub, byte[] payload) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(category)).append('/').append(Integer.toHexString(sub)).append(' ');
        for (byte b : payload) sb.append(String.format("%02x", b));
        received.add(sb.toString());
        int code = (category << 8) | sub;
        if (code == 0x0C02) {
            authenticated = passcode.equals(new String(payload, StandardCharsets.UTF_8));
            return authenticated ? STATUS_OK : STATUS_REFUSED;
        }
        if (!authenticated || payload.length < 1) return STATUS_REFUSED;
        int value = payload[0] & 0xFF;
        switch (code) {
            case 0x0F01: // power on; 2 brings the Wi-Fi access point up with it
                poweredOn = true;
                wifiOn = value == 2;
                return STATUS_OK;
            case 0x1D01: // remote mode; 2 starts the Wi-Fi access point
                if (!poweredOn) return STATUS_REFUSED;
                remoteMode = value;
                if (value == 2) wifiOn = true;
                return STATUS_OK;
            case 0x040F: // release steps 1..6 (1st push, 1st release, 2nd push, 2nd release, both push, both release)
                if (!poweredOn) return STATUS_REFUSED;
                releases.add(value);
                return STATUS_OK;
            case 0x0410: // movie button
                if (!poweredOn) return STATUS_REFUSED;
                movieButtons.add(value);
                return STATUS_OK;
            case 0x6A01: // location link on / off
                locationLink = value != 0;
                return STATUS_OK;
            case 0x6B01: // location data
                if (!locationLink) return STATUS_REFUSED;
                location = payload.clone();
                return STATUS_OK;
            case 0x6801: case 0x6802: case 0x6803:
            case 0x6901: case 0x6902: case 0x6903:
                return STATUS_OK;
            default:
                return STATUS_REFUSED;
        }
    }
}
