/*
 * Runs a BLE scan from onCreate until a row is picked or the screen is destroyed. Each newly seen
 * device is added once to two parallel lists: deviceList holds the devices and deviceAdapter holds
 * their labels, so a row's position indexes both. A tap stores the device's name and address in
 * the DEVICE_PREF preferences, then hands the address back to the caller.
 */
package app.teldato.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.teldato.bt.model.VehicleModel;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lists them, named after the user's vehicle that holds the device; the
 * pick becomes the default device and goes back to the caller as BluetoothDevice.EXTRA_DEVICE.
 */
public class DeviceListActivity extends Activity {
	public static final String TAG = "DeviceListActivity";

	BluetoothAdapter mBtAdapter;
	/**
	 * Kept in the same order as the adapter's rows, because onItemClick looks up the tapped device
	 * by row position.
	 */
	ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
	ArrayAdapter<String> deviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView newDevices = (ListView) findViewById(R.id.new_devices);
		newDevices.setAdapter(deviceAdapter);
		newDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = deviceList.get(position);
				// The scan is stopped before leaving, so no later callback adds rows after the
				// pick.
				mBtAdapter.stopLeScan(mLeScanCallback);

				getSharedPreferences(CommonUtilities.DEVICE_PREF, MODE_PRIVATE).edit()
						.putString(CommonUtilities.DEVICE_NAME, device.getName())
						.putString(CommonUtilities.DEVICE_ADDRESS, device.getAddress()).commit();

				// The extra carries the address string, not the BluetoothDevice object.
				setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress()));
				finish();
			}
		});

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mBtAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void onDestroy() {
		mBtAdapter.stopLeScan(mLeScanCallback);
		super.onDestroy();
	}

	/** The device's name, after the vehicle whose BtAddress it is where the user has one. */
	private String label(BluetoothDevice device) {
		// A device with no advertised name shows as "Unknown device". If its address matches a
		// vehicle's BtAddress (case ignored), the vehicle name goes in front, e.g. "Van (Unknown
		// device)".
		String name = device.getName() == null ? "Unknown device" : device.getName();
		for (VehicleModel vehicle : Home.vehicleList) {
			if (device.getAddress().equalsIgnoreCase(vehicle.getBtAddress())) {
				name = vehicle.getVehicleName() + " (" + name + ")";
			}
		}
		// The label takes two lines, with the address on the second.
		return name + "\n" + device.getAddress();
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results arrive off the UI thread; posting to it keeps every change to the list
			// and the adapter on one thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// BluetoothDevice equality compares addresses, so repeated advertisements from
					// one device add only one row.
					if (!deviceList.contains(device)) {
						Log.d(TAG, "found " + device.getAddress());
						deviceList.add(device);
						deviceAdapter.add(label(device));
					}
				}
			});
		}
	};
}
