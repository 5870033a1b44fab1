package app.teldato.bt.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in of the OBD device: a BLE peripheral on Robolectric's Bluetooth shadows that offers a
 * UART service (frames are written to RX, answers are notified on TX) and answers each frame from
 * its state. A frame is 28, six 88, command (2 bytes), length (2), payload, XOR checksum of
 * command, length and payload, 29; 28, 29 and 3D inside are sent as 3D15, 3D14 and 3D00. The
 * answer to command XX YY is XX (YY | 80). Everything runs on the main looper, as a radio would
 * deliver it later: tests idle the looper.
 */
public class ObdDevice {
	static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final int MTU = 20;

	/** Stored fault codes, e.g. P0300 (letter P, C, B or U and four hex digits). */
	public final List<String> faultCodes = new ArrayList<String>(Arrays.asList("P0300", "P0420"));
	public boolean armed;
	public boolean gprs = true;
	public String firmware = "V2.1";
	/** Calibration item (06..09, 14..1B) -> its measured value, 128 meaning 0 %; unset items answer 0. */
	public final Map<Integer, Integer> calibration = new HashMap<Integer, Integer>();
	/** Litres, as last set by the fuel level command. */
	public int fuelLevel;
	public boolean relayPairing;
	public int reboots;

	/** Live readings: km/h, rpm, degrees C, % load, volts, litres/h, litres used, mileage. */
	public int speed = 60, rpm = 1800, coolant = 90, load = 40;
	public double battery = 12.6, fuelRate = 6.5;
	public int fuelUsed = 1200, mileage = 45000;

	public final BluetoothDevice device;
	final BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	final Handler radio = new Handler(Looper.getMainLooper());
	BluetoothGatt link;
	boolean notifying;

	/** Turns the phone's Bluetooth on and puts the device in range, ready to be connected. */
	public static ObdDevice install(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return new ObdDevice(adapter.getRemoteDevice(address), name);
	}

	ObdDevice(BluetoothDevice device, String name) {
		this.device = device;
		shadowOf(device).setName(name);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(tx);
		service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				accept(gatt);
			}
		});
	}

	/** Sends one advertisement (flags and complete local name) to every running LE scan. */
	public void advertise() {
		byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[5 + name.length];
		record[0] = 2;
		record[1] = 0x01;
		record[2] = 0x06;
		record[3] = (byte) (name.length + 1);
		record[4] = 0x09;
		System.arraycopy(name, 0, record, 5, name.length);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(device, -60, record);
		}
	}

	/** Takes a connection: sees the app's writes and comes up shortly after. */
	void accept(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(tx);
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED && link == g) {
					link = null;
				}
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				app.onCharacteristicWrite(g, characteristic, status);
				if (RX.equals(characteristic.getUuid())) {
					receive(g, app, characteristic.getValue().clone());
				}
			}
		});
		radio.post(new Runnable() {
			public void run() {
				link = gatt;
				notifying = false;
				shadow.notifyConnection(device.getAddress());
			}
		});
	}

	/** Unframes, unescapes and checks a written frame; answers the ones it knows. */
	void receive(final BluetoothGatt gatt, final BluetoothGattCallback app, byte[] frame) {
		if (frame.length < 12 || frame[0] != 0x28 || frame[frame.length - 1] != 0x29) {
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 7; i < frame.length - 1; i++) {
			body.write(frame[i] == 0x3D ? frame[++i] ^ 0x3D : frame[i]);
		}
		byte[] b = body.toByteArray();
		int sum = 0;
		for (int i = 0; i < b.length - 1; i++) {
			sum ^= b[i];
		}
		if (b.length < 5 || (byte) sum != b[b.length - 1]) {
			return;
		}
		int command = (b[0] & 0xFF) << 8 | b[1] & 0xFF;
		byte[] answer = answer(command, Arrays.copyOfRange(b, 4, b.length - 1));
		if (answer != null) {
			send(gatt, app, command | 0x80, answer);
		}
	}

	/** The payload answering a command, from the device's state; null for an unknown command. */
	byte[] answer(int command, byte[] p) {
		switch (command) {
			case 0x3007 : // read fault codes: two bytes each, then a status byte (0: stored)
				ByteArrayOutputStream codes = new ByteArrayOutputStream();
				for (String code : faultCodes) {
					int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
					codes.write(value >> 8);
					codes.write(value);
					codes.write(0);
				}
				return codes.toByteArray();
			case 0x3006 : // clear fault codes
				faultCodes.clear();
				return new byte[]{0};
			case 0x4004 : // pair the RFID wireless relay
				relayPairing = true;
				return new byte[]{0};
			case 0x0005 : // reboot
				reboots++;
				return new byte[]{0};
			case 0x100A : // GPRS: 00 asks, 01 xx switches it to xx; answers the state last
				if (p[0] == 1) {
					gprs = p[1] == 1;
				}
				return new byte[]{p[0], (byte) (gprs ? 1 : 0)};
			case 0x0002 : // firmware version, as text
				return firmware.getBytes(StandardCharsets.US_ASCII);
			case 0x4001 : // arm (01) or disarm (00); answers the state
				armed = p[0] == 1;
				return new byte[]{(byte) (armed ? 1 : 0)};
			case 0x3001 : // calibrate an item: answers the item and its value
				Integer value = calibration.get(p[0] & 0xFF);
				byte[] item = new byte[5];
				item[0] = p[0];
				put(item, 1, value == null ? 0 : value, 4);
				return item;
			case 0x001D : // fuel level: 01 and four bytes set it; answers the level
				if (p[0] == 1) {
					fuelLevel = (p[1] & 0xFF) << 24 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 8 | p[4] & 0xFF;
				}
				byte[] level = new byte[4];
				put(level, 0, fuelLevel, 4);
				return level;
			case 0x2004 : // live data, at the offsets the dashboard reads
				byte[] d = new byte[63];
				put(d, 22, mileage, 4);
				d[30] = (byte) Math.round(load * 255 / 100.0);
				d[31] = (byte) (coolant + 40);
				put(d, 32, rpm * 4, 2);
				d[34] = (byte) speed;
				d[37] = (byte) Math.round(battery * 10);
				put(d, 47, (int) Math.round(fuelRate * 10), 2);
				put(d, 59, fuelUsed, 4);
				return d;
			default :
				return null;
		}
	}

	static void put(byte[] to, int at, int value, int size) {
		for (int i = size - 1; i >= 0; i--, value >>= 8) {
			to[at + i] = (byte) value;
		}
	}

	/** Frames an answer and notifies it on TX in pieces of at most MTU bytes. */
	void send(final BluetoothGatt gatt, final BluetoothGattCallback app, int command, byte[] payload) {
		byte[] b = new byte[payload.length + 5];
		put(b, 0, command, 2);
		put(b, 2, payload.length, 2);
		System.arraycopy(payload, 0, b, 4, payload.length);
		for (int i = 0; i < b.length - 1; i++) {
			b[b.length - 1] ^= b[i];
		}
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x28);
		for (int i = 0; i < 6; i++) {
			frame.write(0x88);
		}
		for (byte x : b) {
			if (x == 0x28 || x == 0x29 || x == 0x3D) {
				frame.write(0x3D);
				frame.write(x ^ 0x3D);
			} else {
				frame.write(x);
			}
		}
		frame.write(0x29);
		radio.post(new Runnable() {
			public void run() {
				byte[] f = frame.toByteArray();
				for (int i = 0; i < f.length && link == gatt && notifying; i += MTU) {
					byte[] chunk = Arrays.copyOfRange(f, i, Math.min(f.length, i + MTU));
					tx.setValue(chunk);
					app.onCharacteristicChanged(gatt, tx, chunk);
				}
			}
		});
	}
}
