/*
 * Wraps one BluetoothGatt connection. initialize must run first to obtain the adapter, and connect
 * closes any previous link before opening a new one. The callback then moves through connection,
 * service discovery and data, reporting each step to the screens by local broadcast. Outgoing
 * frames are hex text converted to bytes and written to the RX characteristic. Incoming TX
 * notifications are widened to one char per byte and broadcast as EXTRA_DATA.
 */
package app.teldato.bt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * BLE link to the OBD device's UART service: frames go out on its RX characteristic, replies come
 * back as TX notifications and reach the screens as local broadcasts.
 */
public class TeldaToUartService extends Service {
	public static final String TAG = "TeldaToUartService";

	private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static BluetoothDevice mDevice;
	/**
	 * Static, so every instance shares one value. connect sets it to CONNECTING and the GATT
	 * callback updates it.
	 */
	static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	public TeldaToUartService() {
	}

	/** Home keeps its own instance, which works on the context it is given. */
	public TeldaToUartService(Context context) {
		// Lets an instance made with new act as a Context, for connectGatt and
		// LocalBroadcastManager, by borrowing the given one.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean initialize(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void connect(String address) {
		// Closing first leaves at most one open GATT client per instance.
		close();
		// autoConnect false makes a direct connection attempt to the address; the outcome arrives
		// on mGattCallback.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		Log.d(TAG, "connecting to " + address);
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/** Subscribes to the TX characteristic, so the device's replies arrive as notifications. */
	public void enableTXNotification() {
		BluetoothGattCharacteristic tx = uartCharacteristic(TX_CHAR_UUID);
		if (tx == null) {
			return;
		}
		// Both steps are needed: the local flag routes notifications to the callback, and writing
		// the CCCD value tells the device to send them.
		mBluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/** Sends a frame written as hex text, e.g. "28 88 ... 29"; spaces are only for reading. */
	public void writeRXCharacteristic(String hexFrame) {
		String hex = hexFrame.replace(" ", "");
		// Two hex digits make one byte, so "28 88 29" becomes {0x28, 0x88, 0x29}. An odd last
		// digit is dropped by the integer division.
		byte[] value = new byte[hex.length() / 2];
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		writeRXCharacteristic(value);
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = uartCharacteristic(RX_CHAR_UUID);
		if (rx == null) {
			return;
		}
		rx.setValue(value);
		// Logs whether the write was queued; the device's answer arrives later as a TX
		// notification.
		Log.d(TAG, "write " + mBluetoothGatt.writeCharacteristic(rx));
	}

	/** The UART service's characteristic, or null (told to the screens) where the link lacks it. */
	private BluetoothGattCharacteristic uartCharacteristic(UUID uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UART_SERVICE_UUID);
		// A missing service and a missing characteristic both end in null and in the not-supported
		// broadcast.
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		if (characteristic == null) {
			broadcastUpdate(new Intent("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART"));
		}
		return characteristic;
	}

	private void broadcastUpdate(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate(new Intent("app.sekur.it.ACTION_GATT_CONNECTED"));
				// Discovery starts right after connecting. The UART characteristics can be looked
				// up only once onServicesDiscovered reports success.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				broadcastUpdate(new Intent("app.sekur.it.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(new Intent("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				// one char a byte: ProcessData.StringToByte turns it back into hex
				byte[] value = characteristic.getValue();
				char[] data = new char[value.length];
				for (int i = 0; i < value.length; i++) {
					// Masking with 0xFF maps each signed byte to a char from 0 to 255, so 0x88
					// becomes char 136 rather than a negative value.
					data[i] = (char) (value[i] & 0xFF);
				}
				broadcastUpdate(new Intent("app.sekur.it.ACTION_DATA_AVAILABLE").putExtra("app.sekur.it.EXTRA_DATA",
						new String(data)));
			}
		}
	};
}
