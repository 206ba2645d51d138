// Stand-in for the electric bike's Bluetooth controller, which these machines lack. Under Robolectric it
// shows up in BLE scans, accepts LFBluetootService's GATT connection on the service's serial
// characteristic, checks the unlock password and answers the app's commands in the AA or the FD protocol.
// Once unlocked it pushes its state every second, the first time a
// second after the unlock: settings (AA F6 + FA / FD A3), riding state (AA F7 / FD A2), versions (AA F9 /
// FD A5), the self-check (FD A4 always, AA while 8F 01 is on) and, while a ride runs, speed (AA F1 / FD A1).
// Use: new BikeStandIn(BikeStandIn.FD, "name", "00:11:22:33:44:55").install(); then the app scans and
// connects; idle the main looper (idleFor 1 s for each report).
package bike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.elmetro.evercross.bluetoothcore.LFBluetootService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

public class BikeStandIn {
    public static final boolean AA = false, FD = true;
    // AA device id, the one SettingActivity recognises; the FD bike answers GETDEVID with its own
    public static final String AA_ID = "imoogoo-never01", FD_ID = "FD-CONTROLLER";
    // FD A4 bit (H<<8 | L) of each of the 11 self-check rows, as SelfCheckActivity reads them
    private static final int[] FD_ROW_BIT = {7, 6, 2, 1, -1, 4, 9, 8, 0, 3, 3};

    public final boolean feiShen;
    public final String address;
    public String name, password = "000000";
    public int power = 4, maxSpeed = 10, sensitivity = 3, autoOff = 30; // km/h, minutes
    public int hardware = 12, software = 23; // versions times ten
    public int faults;             // bit i set: self-check row i is at fault
    public boolean selfChecking;   // AA: between 8F 01 and 8F 00
    public int speed;              // tenths of km/h while riding
    public boolean riding, unlocked;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(LFBluetootService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(LFBluetootService.SERIAL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public BikeStandIn(boolean feiShen, String name, String address) {
        this.feiShen = feiShen;
        this.name = name;
        this.address = address;
        serial.addDescriptor(new BluetoothGattDescriptor(LFBluetootService.NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
    }

    /** Makes the phone BLE-capable with Bluetooth on, and puts the bike in range: in scans, answering connections. */
    public BikeStandIn install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    public int mode() {
        return power == 1 ? 1 : power == 4 ? 2 : power == 6 ? 3 : 0;
    }

    public void startRide(double kmh) {
        speed = (int) Math.round(kmh * 10);
        riding = true;
    }

    public void stopRide() {
        riding = false;
        speed = 0;
    }

    /** The bike switches off: the link drops. */
    public void switchOff() {
        unlocked = false;
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        unlocked = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Passes the shadow's callbacks on to the app and reads what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] command = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            handler.post(() -> receive(command));
        }
    }

    private void receive(byte[] c) {
        String text = new String(c, StandardCharsets.US_ASCII);
        if (text.startsWith("CODE=")) {
            unlocked = text.substring(5).equals(password);
            send((unlocked ? "CODE_OK" : "CODE_ERROR").getBytes(StandardCharsets.US_ASCII));
            if (unlocked) {
                handler.removeCallbacks(tick);
                handler.postDelayed(tick, 1000);
            }
        } else if (!unlocked) {
            return;
        } else if (text.startsWith("SC+")) {
            password = text.substring(3);
        } else if (text.startsWith("SN+")) {
            name = text.substring(3);
            shadowOf(gatt.getDevice()).setName(name);
        } else if (text.equals("GETDEVID")) {
            send((feiShen ? FD_ID : AA_ID).getBytes(StandardCharsets.US_ASCII));
        } else if (feiShen && c.length == 6 && u(c[0]) == 0xFD && u(c[2]) == 0x06 && u(c[5]) == 0xDF
                && u(c[4]) == (0xFD ^ u(c[1]) ^ 0x06 ^ u(c[3]))) {
            int value = u(c[3]);
            switch (u(c[1])) {
                case 0x08: power = value; break;
                case 0x06: maxSpeed = value; break;
                case 0x07: sensitivity = value; break;
                case 0x10: autoOff = value; break;
                default: return;
            }
            sendSettings();
        } else if (!feiShen && c.length == 5 && u(c[0]) == 0xAA && u(c[4]) == 0xBB
                && u(c[3]) == 16 - Integer.bitCount(u(c[1])) - Integer.bitCount(u(c[2]))) {
            int value = u(c[2]);
            switch (u(c[1])) {
                case 0x5F: power = value; break;
                case 0x6F: maxSpeed = value; break;
                case 0x7F: sensitivity = value; break;
                case 0xBF: autoOff = value; break;
                case 0x8F: selfChecking = value == 1; return;
                default: return;
            }
            sendSettings();
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!unlocked || !shadowOf(gatt).isConnected()) {
                return;
            }
            sendSettings();
            if (feiShen) {
                send(fd(0xA2, riding ? 3 : 0, 0, 0, 0, 0));
                send(fd(0xA5, 0, hardware, software, 0, 0));
                int bits = 0;
                for (int i = 0; i < FD_ROW_BIT.length; i++) {
                    if ((faults >> i & 1) == 1 && FD_ROW_BIT[i] >= 0) {
                        bits |= 1 << FD_ROW_BIT[i];
                    }
                }
                send(fd(0xA4, 0, bits >> 8, bits & 0xFF, 0, 0));
                if (riding) {
                    send(fd(0xA1, 0, speed >> 8, speed & 0xFF, 0, 0));
                }
            } else {
                send(aa(0xF7, 0, riding ? 3 : 0));
                send(aa(0xF9, hardware, software));
                if (selfChecking) {
                    // AA, one byte per row (00 ok, 01 fault), BB
                    byte[] frame = new byte[13];
                    frame[0] = (byte) 0xAA;
                    for (int i = 0; i < 11; i++) {
                        frame[i + 1] = (byte) (faults >> i & 1);
                    }
                    frame[12] = (byte) 0xBB;
                    send(frame);
                }
                if (riding) {
                    send(aa(0xF1, 0, Math.min(speed, 0xFF)));
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    private void sendSettings() {
        if (feiShen) {
            send(fd(0xA3, maxSpeed, power, sensitivity, autoOff, 0));
        } else {
            // F6: power; sensitivity in the high nibble, max speed - 5 (1..15) in the low one
            send(aa(0xF6, power, sensitivity << 4 | (maxSpeed - 5)));
            send(aa(0xFA, autoOff, 0));
        }
    }

    private void send(byte[] frame) {
        serial.setValue(frame);
        app.onCharacteristicChanged(gatt, serial, frame);
    }

    // AA cmd b2 b3 chk BB, chk = zero bits of cmd, b2 and b3 (as in the commands)
    private static byte[] aa(int cmd, int b2, int b3) {
        int chk = 24 - Integer.bitCount(cmd) - Integer.bitCount(b2) - Integer.bitCount(b3);
        return new byte[] {(byte) 0xAA, (byte) cmd, (byte) b2, (byte) b3, (byte) chk, (byte) 0xBB};
    }

    // FD cmd 0A b3..b7 chk DF, chk = XOR of the bytes before it (as in the commands)
    private static byte[] fd(int cmd, int b3, int b4, int b5, int b6, int b7) {
        int chk = 0xFD ^ cmd ^ 0x0A ^ b3 ^ b4 ^ b5 ^ b6 ^ b7;
        return new byte[] {(byte) 0xFD, (byte) cmd, 0x0A, (byte) b3, (byte) b4, (byte) b5, (byte) b6,
                (byte) b7, (byte) chk, (byte) 0xDF};
    }

    private static int u(byte b) {
        return b & 0xFF;
    }
}
