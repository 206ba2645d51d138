/*
 * Holds the single BLE link to the bike as a singleton, built by init and read through getInstent.
 * Control flows from scan to connect, then onConnectionStateChange, discoverServices and
 * onServicesDiscovered. That last step enables notifications on the serial characteristic and asks
 * the UI for the password, which the UI sends as CODE=<password> through sendString. Every
 * notification passes through received, which handles the unlock answers, records the protocol
 * flag in MyApplication.preferences and otherwise broadcasts the raw bytes. The callbacks share
 * bluetoothGatt, serial, connectedAddress and awaitingDeviceId.
 */
package com.elmetro.evercross.bluetoothcore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elmetro.evercross.utils.MyApplication;

import java.util.UUID;

/**
 * The one BLE link to the bike: scan, connect, unlock with the password, send commands and
 * re-broadcast everything the bike sends as EverCross.* intents. Created by MyApplication.
 */
public class LFBluetootService {
	private static final String TAG = "LFBluetootService";

	// The bike's serial service with its one notify/write characteristic.
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Null until init runs; getInstent returns it as is.
	 */
	private static LFBluetootService instent;

	public BluetoothManager bluetoothManager;
	/**
	 * Set by the caller before sending CODE=. received saves whatever it holds as blue_password
	 * once the bike answers CODE_OK.
	 */
	public String password;

	private Context context;
	private BleDevicesAdapter bleDevicesAdapter = new BleDevicesAdapter();
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCharacteristic serial;
	private String connectedAddress;
	private boolean scanning;
	// between CODE_OK and the bike's answer to GETDEVID
	private boolean awaitingDeviceId;

	public static void init(Context context) {
		// Keeping the application context means the singleton holds no activity alive.
		instent = new LFBluetootService(context.getApplicationContext());
		// No bike is connected at start-up.
		MyApplication.preferences.edit().putBoolean("isConnect", false).commit();
	}

	public static LFBluetootService getInstent() {
		return instent;
	}

	private LFBluetootService(Context context) {
		this.context = context;
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public BleDevicesAdapter getBleDevicesAdapter() {
		return bleDevicesAdapter;
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Every scan hit goes straight to the adapter, which ignores addresses it already
			// lists.
			bleDevicesAdapter.addDevice(result.getDevice());
		}
	};

	public void startScan() {
		// null while Bluetooth is off
		BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		// scanning is set only after the scanner exists, so isScanning stays false while Bluetooth
		// is off.
		scanner.startScan(scanCallback);
		scanning = true;
		context.sendBroadcast(new Intent("EverCross.ACTION_START_SCAN"));
	}

	public void stopScan() {
		BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
		scanning = false;
	}

	public boolean isScanning() {
		return scanning;
	}

	public void connect(String address) {
		// Any earlier GATT client is closed before a new one opens, so at most one link is held.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
		// autoConnect is false, so this is a direct attempt to this address. The outcome arrives
		// in gattCallback.onConnectionStateChange.
		bluetoothGatt = device.connectGatt(context, false, gattCallback);
	}

	public String getConnectedAddress() {
		return connectedAddress;
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectedAddress = gatt.getDevice().getAddress();
				// Marks the connected row in the device list.
				bleDevicesAdapter.currentDeviceAddress = connectedAddress;
				context.sendBroadcast(new Intent("EverCross.ACTION_GATT_CONNECTED"));
				// serial is set only once discovery ends, so write drops every command until
				// onServicesDiscovered has run.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clearing serial makes write drop commands until the next discovery.
				connectedAddress = null;
				serial = null;
				gatt.close();
				MyApplication.preferences.edit().putBoolean("isConnect", false).commit();
				context.sendBroadcast(new Intent("EverCross.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Expects the bike to offer SERVICE_UUID with SERIAL_UUID. The same characteristic
			// carries both notifications and writes.
			serial = gatt.getService(SERVICE_UUID).getCharacteristic(SERIAL_UUID);
			gatt.setCharacteristicNotification(serial, true);
			BluetoothGattDescriptor descriptor = serial.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
			// Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor is what
			// lets the bike's notifications reach onCharacteristicChanged.
			// setCharacteristicNotification alone only enables them locally.
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
			context.sendBroadcast(new Intent("EverCross.ACTION_GATT_SERVICES_DISCOVERED"));
			// The bike answers nothing until it is unlocked with CODE=<password>.
			context.sendBroadcast(new Intent("EverCross.ACTION_BLE_REQUEST_PASSWORD"));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			received(characteristic.getValue());
		}
	};

	/**
	 * Every notification from the bike. The answers to CODE= ("CODE_OK" or "CODE_ERROR") are not data
	 * frames; after CODE_OK the unlock is announced once the bike's answer to GETDEVID has told its protocol.
	 */
	private void received(byte[] data) {
		// Decoded with the platform default charset. Binary frames become unreadable text, but
		// listeners always get the raw bytes.
		String text = new String(data);
		Log.d(TAG, "received " + text);
		SharedPreferences.Editor editor = MyApplication.preferences.edit();
		// CODE_OK means the unlock worked. The password and connection flag are committed before
		// the device id is requested, and this answer is not broadcast as data.
		if (text.equals("CODE_OK")) {
			editor.putString("blue_password", password);
			editor.putBoolean("isConnect", true);
			editor.commit();
			// The device id tells which protocol the bike speaks.
			awaitingDeviceId = true;
			sendString("GETDEVID");
			return;
		} else if (text.equals("CODE_ERROR")) {
			// A wrong password only asks the UI for another attempt; the link stays open.
			context.sendBroadcast(new Intent("EverCross.ACTION_BLE_REQUEST_PASSWORD_AGAIN"));
			return;
		} else if (awaitingDeviceId) {
			// Only the old controller answers with imoogoo-never01.
			awaitingDeviceId = false;
			// Any answer other than that exact id sets isFeiShen true. This answer then falls
			// through to the data broadcast below, after ACTION_BLE_CODE_OK.
			editor.putBoolean("isFeiShen", !text.equals("imoogoo-never01")).commit();
			context.sendBroadcast(new Intent("EverCross.ACTION_BLE_CODE_OK"));
		} else if (text.equals("imoogoo-never01")) {
			// The same id arriving outside the wait also sets the flag back to false.
			editor.putBoolean("isFeiShen", false).commit();
		} else if (data.length == 10 && (data[0] & 0xff) == 0xfd && (data[9] & 0xff) == 0xdf) {
			editor.putBoolean("isFeiShen", true).commit();
		}
		// Every notification except the two CODE answers reaches listeners as raw bytes in
		// EverCross.EXTRA_DATA.
		Intent intent = new Intent("EverCross.ACTION_DATA_AVAILABLE");
		intent.putExtra("EverCross.EXTRA_DATA", data);
		context.sendBroadcast(intent);
	}

	/** ASCII commands: CODE=, SC+, SN+, GETDEVID. */
	public void sendString(String text) {
		// An SC+ command saves everything after its three-character prefix as the new
		// blue_password before the write is attempted. For example, SC+1234 saves 1234.
		if (text.startsWith("SC+")) {
			MyApplication.preferences.edit().putString("blue_password", text.substring(3)).commit();
		}
		// getBytes uses the platform default charset, which for these ASCII commands gives one
		// byte per character.
		write(text.getBytes());
	}

	/** Hex text such as "AA5F0409BB", sent as bytes. */
	public void sendHexString(String hex) {
		// Two hex digits make one byte. "AA5F0409BB" has ten characters and gives the five bytes
		// AA 5F 04 09 BB. An odd trailing digit is dropped by the integer division.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// parseInt yields 0 to 255 and the byte cast keeps the low eight bits, so AA is stored
			// as -86 with the same bits. A pair that is not hex throws NumberFormatException.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		write(data);
	}

	private void write(byte[] data) {
		// not connected: screens such as ModeActivity send without checking
		if (serial == null) {
			return;
		}
		// The value is set on the shared characteristic and then written with the current
		// bluetoothGatt.
		serial.setValue(data);
		bluetoothGatt.writeCharacteristic(serial);
	}
}
