/*
 * Shows six round gauges with live vehicle readings received over a Bluetooth UART link.
 * onCreateView finds the gauges, then setDimensions sizes each one and speedometer draws its dial.
 * onResume registers a local broadcast receiver; onPause and onDestroy unregister it. The receiver
 * collects hex chunks in rowdata until a chunk ends in 29, then passes the whole frame to
 * ParseResponse. ParseResponse unescapes the frame, decodes fixed byte offsets and redraws the
 * gauges in the unit chosen by the Unit preference. TimerTask writes a fixed request through
 * Home.mService every two seconds, and the receiver restarts the UART service and reconnects on
 * disconnect.
 */
package app.teldato.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ObdDataGauge extends Fragment {

	public static final String TAG = "";

	String prefix = "";

	/**
	 * Hex text of the frame being assembled; it persists across broadcasts and is cleared only
	 * after a complete frame has been parsed.
	 */
	String rowdata = "";

	int rowId = 0, size = 0;

	/**
	 * Last decoded readings, overwritten by each ParseResponse; ENGINE_SPEED ends up in thousands
	 * of RPM to fit the 0 to 10 dial.
	 */
	int COOLANT_TEMP = 0;
	double ENGINE_SPEED = 0;
	int VEHICLE_SPEED = 0;
	int BATTERY_VOLTAGE = 0;
	int ENGINE_LOAD = 0;
	int FUEL_CONSUMPTION = 0;
	int INSTANTANEOUS_FUEL_CONSUMPTION = 0;
	int MILEAGE = 0;

	/**
	 * Unit variants derived from the readings; the km/h value is the raw speed byte, and mph is
	 * computed from it.
	 */
	int Vehicles_speed_kmph = 0, Vehicles_speed_mph = 0;
	int fuel_consumption_litres = 0, fuel_consumption_gallons = 0;
	int coolant_temp_celcius = 0, coolant_temp_farahnite = 0;

	SpeedometerGauge coolant_temperature, engine_speed, vehicle_speed,
			battery_volt, engine_load, fuel_consumption;

	Timer timer;
	TimerTask timertask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.obd_data_gauge, null);

		coolant_temperature = (SpeedometerGauge) v
				.findViewById(R.id.coolant_temperature);
		engine_speed = (SpeedometerGauge) v.findViewById(R.id.engine_speed);

		vehicle_speed = (SpeedometerGauge) v.findViewById(R.id.vehicle_speed);
		battery_volt = (SpeedometerGauge) v.findViewById(R.id.battery_volt);
		engine_load = (SpeedometerGauge) v.findViewById(R.id.engine_load);
		fuel_consumption = (SpeedometerGauge) v
				.findViewById(R.id.fuel_consumptions);

		// Must run after all six findViewById calls, because setDimensions sets layout params on
		// every gauge and would throw on a null reference.
		service_init();

		return v;

	}

	/**
	 * Configures a gauge and shows value. The dial runs from 0 to maxSpeed: green up to firstZone,
	 * yellow up to secondZone and red beyond. With the speed gauge's values (150, 30, 60, 120),
	 * labels read 0, 30, ..., 150 and the red band covers 120 to 150.
	 */
	private void speedometer(double value, SpeedometerGauge gauge, int maxSpeed, int majorTicks, int minorTicks,
							 int firstZone, int secondZone, String label, String units, int size) {

		gauge.setUnitsTextSize(size);
		gauge.setUnitsText(units);
		gauge.setLabelText(label);

		gauge.setMaxSpeed(maxSpeed);
		gauge.setLabelConverter(new SpeedometerGauge.LabelConverter() {
			@Override
			public String getLabelFor(double progress, double maxProgress) {
				// Tick labels are rounded to whole numbers, so the 0 to 10 engine-speed dial reads
				// 0, 2, 4 and so on.
				return String.valueOf((int) Math.round(progress));
			}
		});
		gauge.setMajorTickStep(majorTicks);     //maxspeed: 150, major: 30.  Therefore,  0,30,60..

		gauge.setMinorTicks(minorTicks);       // minor ticks between major ticks
		gauge.addColoredRange(0, firstZone, Color.GREEN);
		gauge.addColoredRange(firstZone, secondZone, Color.YELLOW);
		gauge.addColoredRange(secondZone, maxSpeed, Color.RED);
		gauge.setSpeed(value, 1000, 0);
	}

	public void sendCommand() {
		try {
			// Fixed request, passed to writeRXCharacteristic as text with spaces between the byte
			// pairs.
			String text = "28 88 88 88 88 88 88 20 04 00 01 00 25 29";
			(text).getBytes("UTF-8");
			Home.mService.writeRXCharacteristic((text));

			Log.d("" + DateFormat.getTimeInstance().format(new Date()),
					text + " transmitted " + " ");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void TimerTask() {
		// The Handler is bound to the looper of the calling thread, so sendCommand runs there
		// rather than on the Timer's background thread.
		final Handler handler = new Handler();
		// timer and timertask are null before the first call, and the empty catch absorbs that; on
		// later calls the old schedule is stopped so that only one keeps running.
		try {
			timer.cancel();
			timertask.cancel();
		} catch (Exception e) {
		}

		timer = new Timer();
		timertask = new TimerTask() {

			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						sendCommand();

					}
				});
			}
		};
		// The first send is immediate, then one follows every 2000 ms until onPause cancels the
		// schedule.
		timer.schedule(timertask, 0, 2000);
	}

	@Override
	public void onResume() {
		// The receiver is registered only while the fragment is resumed, so data broadcast while
		// it is paused is not collected into rowdata.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
		super.onResume();
	};

	@Override
	public void onPause() {

		try {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(UARTStatusChangeReceiver);

			// These calls throw if TimerTask was never called, and the catch logs it;
			// unregistering comes first so that it still happens in that case.
			timer.cancel();
			timertask.cancel();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		super.onPause();
	};

	private void service_init() {
		setDimensions();
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("app.sekur.it.ACTION_GATT_CONNECTED")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						String currentDateTimeString = DateFormat
								.getTimeInstance().format(new Date());
						Log.d(TAG, "UART_CONNECT_MSG");
					}
				});
			}

			if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_DISCONNECT_MSG");

						// Restart the UART service and reconnect to the saved device
						getActivity().stopService(
								new Intent(getActivity(),
										TeldaToUartService.class));

						getActivity().startService(
								new Intent(getActivity(),
										TeldaToUartService.class));

						// Reconnects to the address saved under deviceAddress in DeviceData; if
						// none was saved, an empty string is passed to connect.
						SharedPreferences Prefs = getActivity()
								.getSharedPreferences("DeviceData",
										Context.MODE_PRIVATE);
						Log.d("deviceAddress",
								Prefs.getString("deviceAddress", ""));

						// If initialize fails, the hosting activity is finished and the service
						// closed, with no retry.
						if (Home.mService.initialize(getActivity())) {
							Home.mService.connect(Prefs.getString("deviceAddress",
									""));
						} else {
							Log.e(TAG, "Unable to initialize Bluetooth");
							getActivity().finish();
							Home.mService.close();
						}
					}
				});
			}

			if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
				// TX notifications are enabled only after services have been discovered, and only
				// if the shared service exists.
				if (Home.mService != null)
					Home.mService.enableTXNotification();
			}
			if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {
				final String datareceiveString = intent
						.getStringExtra("app.sekur.it.EXTRA_DATA");
				// Chunks are appended and parsed on the UI thread, so rowdata and the gauges are
				// touched from one thread only.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							String text = ProcessData
									.StringToByte(datareceiveString);
							// Needs at least two hex digits; a shorter chunk throws, is caught and
							// logged, and is not added to rowdata.
							// A frame ends with 0x29; collect chunks until then
							if (text.substring(text.length() - 2,
									text.length()).equals("29")) {
								// Example: a chunk ending in 25 is kept in rowdata, and the next
								// chunk ending in 29 completes it. The joined text is then parsed
								// as one frame and rowdata is reset.
								rowdata += text;
								Log.d("text", "" + rowdata);
								ParseResponse(rowdata);
								rowdata = "";
							} else {
								rowdata += text;
							}
						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}

					}
				});

			}
			if (action.equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART")) {
				Home.mService.disconnect();
			}

		}
	};

	/**
	 * Lists the five action strings that onReceive compares against; an action handled in
	 * onReceive is delivered only if it is also added here.
	 */
	protected static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("app.sekur.it.ACTION_GATT_CONNECTED");
		intentFilter.addAction("app.sekur.it.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("app.sekur.it.ACTION_DATA_AVAILABLE");
		intentFilter
				.addAction("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	public void setDimensions() {

		int height, width;
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Converts pixels to density-independent units by dividing by the density.
		height = (int) (metrics.heightPixels / metrics.density);
		width = (int) (metrics.widthPixels / metrics.density);

		Log.d("Height", "" + height);
		Log.d("Width  ", "" + width);
		int width2 = width / 2;
		Log.d("Width/2 ", "" + width2);

		// Half the width, converted back to pixels: a 1080 px screen at density 3 gives 360, then
		// 180, then 540 px, so each gauge is a square half the screen wide.
		size = (int) (width2 * metrics.density);
		Log.d("size ", "" + size);
		Log.d("density", "" + metrics.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,
				size);

		params.setMargins((int) (0 * metrics.density), 0,
				(int) (0 * metrics.density), 0);

		coolant_temperature.setLayoutParams(params);
		engine_speed.setLayoutParams(params);
		vehicle_speed.setLayoutParams(params);
		battery_volt.setLayoutParams(params);
		engine_load.setLayoutParams(params);
		fuel_consumption.setLayoutParams(params);

		// Draws every gauge at 0 until the first frame arrives; at this point the speed gauge is
		// labelled MPH whatever the unit setting.
		speedometer(0, coolant_temperature, 250, 50, 4, 100, 175, "Coolant temp", "°C", 30);
		speedometer(0, engine_speed, 10, 2, 4, 4, 7, "Engine Speed", "RPM/1000", 30);
		speedometer(0, vehicle_speed, 150, 30, 4, 60, 120, "Speed", "MPH", 30);
		speedometer(0, battery_volt, 40, 10, 4, 15, 30, "Battery", "V", 30);
		speedometer(0, engine_load, 100, 20, 4, 40, 70, "Engine Load", "%", 30);
		speedometer(0, fuel_consumption, 100, 20, 4, 40, 70, "Fuel", "L", 30);
	}

	private void ParseResponse(String hex_data) {
		try {

			// Drops the first 22 hex characters (11 bytes) and the last 4 (2 bytes), measured
			// before unescaping; a frame shorter than 26 characters throws and is caught below.
			String main_message = hex_data.substring(22,
					hex_data.length() - 4);

			// Undo the escaping of the frame delimiter bytes, on byte boundaries only: \G((..)*?)
			// steps over whole bytes from the last match, and $1 puts them back
			main_message = main_message.replaceAll("\\G((..)*?)3D15", "$128");
			main_message = main_message.replaceAll("\\G((..)*?)3D14", "$129");
			// 3D00 must be undone last. Original bytes 3D 15 arrive as 3D0015, and turning 3D00
			// into 3D first would yield 3D15, which the first pass would then wrongly turn into
			// 28.
			main_message = main_message.replaceAll("\\G((..)*?)3D00", "$13D");

			// Offsets are hex-character positions in the unescaped payload, two per byte, so 68 to
			// 70 is byte 34. A payload shorter than 126 characters throws before any gauge is
			// redrawn, though fields parsed before the failure keep their new values.
			VEHICLE_SPEED = Integer.parseInt(main_message.substring(68, 70),
					16);

			COOLANT_TEMP = Integer.parseInt(main_message.substring(62, 64), 16);
			// The byte minus 40: 0x5A (90) gives 50 °C.
			COOLANT_TEMP = COOLANT_TEMP - 40;

			// Two bytes, high byte first, divided by 4: 0x1A and 0xF8 give (26*256+248)/4 = 1726
			// RPM, later divided by 1000 to 1.726.
			ENGINE_SPEED = (Integer.parseInt(main_message.substring(64, 66), 16)
					* 256 + Integer.parseInt(main_message.substring(66, 68), 16))
					/ (double) 4;

			ENGINE_LOAD = Integer.parseInt(main_message.substring(60, 62), 16);
			// Integer scaling to percent, truncated: 0x80 (128) gives 12800/255 = 50.
			ENGINE_LOAD = (ENGINE_LOAD) * 100 / 255;

			BATTERY_VOLTAGE = Integer.parseInt(main_message
					.substring(74, 76), 16);
			// Integer division truncates: 0x7D (125) gives 12, not 12.5.
			BATTERY_VOLTAGE=BATTERY_VOLTAGE/10;

			// Two bytes times 0.1, truncated: 0x01 and 0x2C give 300*0.1 = 30.
			INSTANTANEOUS_FUEL_CONSUMPTION = (int) ((((Integer.parseInt(
					main_message.substring(94, 96), 16) * 256) + Integer
					.parseInt(main_message.substring(96, 98), 16)) * 0.1));

			// Eight hex digits parsed as a signed int; values from 80000000 upward throw
			// NumberFormatException, which skips every gauge update. FUEL_CONSUMPTION and MILEAGE
			// are only stored.
			FUEL_CONSUMPTION = Integer.parseInt(main_message
					.substring(118, 126), 16);

			MILEAGE = Integer.parseInt(main_message.substring(44, 52), 16);

			// //// UNIT CONVERSION FOR METRIC AND IMPERIAL
			Vehicles_speed_kmph = VEHICLE_SPEED;
			// 100 km/h gives (int) 62.1371 = 62.
			Vehicles_speed_mph = (int) (Vehicles_speed_kmph * 0.621371);

			fuel_consumption_litres = INSTANTANEOUS_FUEL_CONSUMPTION ;
			// 30 L gives (int) 7.925 = 7 gallons.
			fuel_consumption_gallons = (int) (fuel_consumption_litres * 0.264172);

			coolant_temp_celcius = COOLANT_TEMP;

			// Negative temperatures are shown as 0 in the unit-specific redraw; 0 °C becomes 32
			// °F.
			if (coolant_temp_celcius < 0)
				coolant_temp_celcius = 0;

			coolant_temp_farahnite = (int) ((coolant_temp_celcius * 1.8) + 32);

			ENGINE_SPEED = ENGINE_SPEED / 1000;

			Log.d("VEHICLE_SPEED", ">>" + VEHICLE_SPEED);
			Log.d("COOLANT_TEMP", ">>" + COOLANT_TEMP);
			Log.d("ENGINE_SPEED123", ">>" + ENGINE_SPEED);
			Log.d("ENGINE_LOAD", ">>" + ENGINE_LOAD);
			Log.d("BATTERY_VOLTAGE", ">>" + BATTERY_VOLTAGE);
			Log.d("FUEL_CONSUMPTION", ">>" + INSTANTANEOUS_FUEL_CONSUMPTION);

			// Raw Celsius is drawn only when above zero; the unit branch below redraws coolant in
			// either case, using the clamped value.
			if(COOLANT_TEMP>0) {
				speedometer(COOLANT_TEMP, coolant_temperature, 250, 50, 4, 100, 175, "Coolant Temp", "°C", 30);
			}
			speedometer(ENGINE_SPEED, engine_speed, 10, 2, 4, 4, 7, "Engine Speed", "RPM/1000", 30);

			speedometer(VEHICLE_SPEED, vehicle_speed, 150, 30, 4, 60, 120, "Speed", "MPH", 30);
			speedometer(BATTERY_VOLTAGE, battery_volt, 40, 10, 4, 15, 30, "Battery", "V", 30);

			speedometer(ENGINE_LOAD, engine_load, 100, 20, 4, 40, 70, "Engine Load", "%", 30);
			speedometer(INSTANTANEOUS_FUEL_CONSUMPTION, fuel_consumption, 100, 20, 4, 40, 70, "Fuel", "L", 30);

			// Apply the unit setting

			SharedPreferences Prefs = getActivity().getSharedPreferences(
					"MyPrefs", Context.MODE_PRIVATE);
			// Coolant, speed and fuel are redrawn in the chosen unit over the draws above, while
			// engine speed, battery and load are drawn only once. Any Unit value other than Metric
			// selects imperial.
			if (Prefs.getString("Unit", "Metric").equals("Metric")) {

				speedometer(coolant_temp_celcius, coolant_temperature, 250, 50, 4, 100, 175, "Coolant temp", "°C", 30);


				speedometer(Vehicles_speed_kmph, vehicle_speed, 150, 30, 4, 60, 120, "Speed", "KMh", 30);
				speedometer(fuel_consumption_litres, fuel_consumption, 100, 20, 4, 40, 70, "Fuel", "L", 30);

			} else {

				speedometer(coolant_temp_farahnite, coolant_temperature, 250, 50, 4, 100, 175, "Coolant Temp", "°F", 30);

				speedometer(Vehicles_speed_mph, vehicle_speed, 150, 30, 4, 60, 120, "Speed", "MPH", 30);
				speedometer(fuel_consumption_gallons, fuel_consumption, 100, 20, 4, 40, 70, "Fuel", "Gallon", 30);

			}

		} catch (Exception e) {
			// Any failure while slicing or parsing ends up here, and the gauges keep whatever they
			// last showed.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Unregisters again in case onPause did not; anything thrown is logged and destruction
			// continues.
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		}
		super.onDestroy();
	};

}
