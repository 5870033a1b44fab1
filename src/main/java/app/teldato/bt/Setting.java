/*
 * Shows a settings menu whose rows come from a string-array resource, paired by index with a fixed
 * icon array; a tap is routed purely by row position to a dialog or another screen. Dialog
 * handlers either write values to the "MyPrefs" preferences or build a server URL and pass it to
 * one of the AsyncTask subclasses. Those tasks share the pdlg field for their spinner:
 * onPreExecute stores a new dialog there and onPostExecute cancels whatever the field holds at
 * that moment. Choosing a device starts DeviceListActivity for a result, and onActivityResult then
 * replaces the static device in TeldaToUartService and closes this screen.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.teldato.bt.model.VehicleModel;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AppCompatActivity {
	public static final String TAG = "Setting";
	ListView list;
	ProgressDialog pdlg;

	/**
	 * Row labels, loaded in onCreate; the adapter takes its row count from this array's length.
	 */
	String[] settings = null;
	/**
	 * Icons in row order. getView reads images[position] for every label, so the string array must
	 * not hold more entries than these twelve. Reordering this array, the string array or the
	 * switch in onItemClick shifts which icon and action a label gets.
	 */
	int[] images = { R.drawable.change_device, R.drawable.vehicle,
			R.drawable.callibration, R.drawable.clock,
			R.drawable.measurement_unit, R.drawable.link_vehicle,
			R.drawable.obd_commands, R.drawable.speed, R.drawable.bluetooth,
			R.drawable.fob, R.drawable.information, R.drawable.rate_us };

	/**
	 * Request code for the device picker; it is the only code onActivityResult acts on.
	 */
	protected static final int REQUEST_SELECT_DEVICE = 1;
	protected static final int REQUEST_ENABLE_BT = 2;
	protected BluetoothAdapter mBtAdapter = null;
	/**
	 * Partner id read once in onCreate; the value "104" selects the email variant of the
	 * permission dialog for the vehicle editor row.
	 */
	String PartnerID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.setting);
		list = (ListView) findViewById(R.id.listView1);
		settings = getResources().getStringArray(R.array.setting_list);
		SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		PartnerID = sp.getString("partnerId", "");
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth. Returning after finish skips
		// the list setup, so no row handler runs with a null mBtAdapter, and connect() relies on
		// that.
		if (mBtAdapter == null) {

			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Typeface type = Typeface.createFromAsset(getAssets(), "ColabReg.otf");
		TextView text = (TextView) findViewById(R.id.powered_by_text);
		text.setTypeface(type);
		list.setAdapter(new SettingListAdapter());
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions must follow the order of R.array.setting_list and images; there is no
				// lookup by label.
				switch (position) {
				case 0:
					connect();
					break;

				case 1:

					// The editor opens only when the permission string contains "17" or "all",
					// tested as substrings. getView applies the same test to dim this row.
					if (!Home.Permisssion.contains("17")
							&& !Home.Permisssion.contains("all")) {

						if (PartnerID.equals("104")) {
							Message.PermissionDialogWithEmail(
									Setting.this,
									getString(R.string.not_available_msg_vehicle_editor_spanish));

						} else {
							Message.PermissionDialog(Setting.this,
									getString(R.string.not_available_msg_vehicle_editor));
						}

					} else {
						{

							Intent in = new Intent(getApplicationContext(),
									VehicleList.class).putExtra("Type",
									"Edit");
							startActivity(in);
						}
					}

					break;

				case 2:

					// Calibration and the OBD command screen need the UART service's static state
					// to be STATE_CONNECTED; CheckIgnition is then handed the screen to open.
					if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

						new CommonUtilities().CheckIgnition(Setting.this,
								Calibration.class);
					} else {
						Toast.makeText(getApplicationContext(),
								"OBD device not connected!", Toast.LENGTH_SHORT)
								.show();
					}
					break;

				case 3:
					showpopup();
					break;

				case 4:
					setUnit();
					break;

				case 5:
					Intent in = new Intent(getApplicationContext(),
							VehicleList.class).putExtra("Type", "Link");
					startActivity(in);
					break;

				case 6:

					if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

						new CommonUtilities().CheckIgnition(Setting.this,
								SettingCommands.class);

					} else {
						Toast.makeText(getApplicationContext(),
								"OBD device not connected!", Toast.LENGTH_SHORT)
								.show();
					}
					break;

				case 7:

					SharedPreferences pref = getSharedPreferences("MyPrefs",
							Activity.MODE_PRIVATE);
					String serial_no = pref.getString("serial_no", "");

					// An empty serial_no means no device is linked to a vehicle, so the dialog
					// offers the same link screen as row 5 instead of the mileage popup.
					if (serial_no.equals("")) {
						new AlertDialog.Builder(Setting.this)
								.setIcon(R.drawable.sekurus_obd)
								.setTitle("Alert")
								.setMessage("Please Link Device with vehicle")
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent in = new Intent(
														getApplicationContext(),
														VehicleList.class)
														.putExtra("Type",
																"Link");
												startActivity(in);
											}

										}).setNegativeButton("Cancel", null)
								.show();
					} else {
						showMileagePopup();
					}
					break;

				case 8:
					showChangeBTNamePopup();
					break;

				case 9:
					Intent intent = new Intent(Setting.this, FOB.class);
					startActivity(intent);
					break;

				case 10:
					Intent info = new Intent(getApplicationContext(),
							Information.class);
					startActivity(info);
					break;

				case 11:
					try {
						// The market URI asks an installed store app to show this package's
						// listing; the new-task flag starts it outside this activity's task.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ "app.teldato.bt"));

						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(marketIntent);
					} catch (android.content.ActivityNotFoundException anfe) {
						// no store app installed
					}
					break;

				}

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The action bar's up arrow behaves exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class SettingListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return settings.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView, so rows are never reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.setting_view, null);
			TextView textView = (TextView) view.findViewById(R.id.textView1);
			ImageView imgaeView = (ImageView) view.findViewById(R.id.imageView1);

			// Without editor permission, row 1 is drawn at half opacity but stays clickable; the
			// click handler then shows the permission dialog.
			if (position == 1
					&& !Home.Permisssion.contains("17")
					&& !Home.Permisssion.contains("all")) {
				imgaeView.setAlpha((float) 0.5);
				textView.setAlpha((float) 0.5);
			}

			imgaeView.setImageResource(images[position]);
			textView.setText(settings[position]);
			return view;
		}
	}

	/**
	 * Fetches the user's vehicles into Home.vehicleList and then opens the device picker.
	 */
	class VehicleListTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(Setting.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading...");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences pref = Setting.this.getSharedPreferences(
					"MyPrefs", Activity.MODE_PRIVATE);
			String partnerID = pref.getString("partnerId", "");

			String commandUrl = "http://apps.tracker.example/teldatoOBD/getvehiclebyusernamejson.aspx?username="
					+ pref.getString("user", "")
					+ "&partnerid="
					+ partnerID
					+ "&app=sekuritobd";

			Log.d("URL ObdVehicleData", commandUrl);

			// Only spaces are escaped here; the user name and partner id are otherwise placed in
			// the query as stored.
			return new HttpManager().makeHttpRequest(commandUrl.replaceAll(" ",
					"%20"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("Vehicle list Response", result);
			pdlg.cancel();
			// Null, empty and the two sentinel replies count as no data, and the existing list is
			// left untouched.
			if ((result != null && !result.equals(""))
					&& !result.trim().equals("Please try again")
					&& !result.trim().equals("No Vehicle Found")) {

				// The list is cleared only after a usable reply. A JSONException, including a
				// missing key in any object, stops the loop and keeps the vehicles parsed before
				// it.
				Home.vehicleList.clear();
				try {
					JSONArray jArray = new JSONArray(result);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						VehicleModel model = new VehicleModel();
						model.setVehicleID(json_data.getString("VehicleID"));
						model.setVehicleName(json_data.getString("UserNick"));
						model.setSerialNo(json_data.getString("GVIMEI"));
						model.setBtAddress(json_data.getString("BtAddress"));
						model.setMake(json_data.getString("Make"));
						model.setPlateNumber(json_data.getString("PlateNumber"));
						Home.vehicleList.add(model);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Runs whether or not loading succeeded, so the picker always opens after the spinner
			// closes.
			startActivityForResult(new Intent(Setting.this,
					DeviceListActivity.class), REQUEST_SELECT_DEVICE);
		}
	}

	public void showChangeBTNamePopup() {

		// Reads the "DeviceData" file, not "MyPrefs"; an empty deviceAddress means no device has
		// been saved yet.
		SharedPreferences sp = getSharedPreferences("DeviceData", MODE_PRIVATE);
		final String BTAddress = sp.getString("deviceAddress", "");
		if (BTAddress.equals("")) {

			Toast.makeText(getApplicationContext(),
					"Please Connect to device to change device",
					Toast.LENGTH_SHORT).show();

		} else {

			// OK and Cancel are buttons inside the custom layout, not builder buttons, so the
			// dialog closes only when a handler cancels it.
			Builder builder = new Builder(this);

			View layout = getLayoutInflater().inflate(R.layout.change_bt_name,
					null);

			final EditText bt_name = (EditText) layout
					.findViewById(R.id.bt_name);
			Log.d("sp...", "" + sp.getString("serial_no", ""));
			TextView text = (TextView) layout.findViewById(R.id.link_vehicle);
			text.setText(sp.getString("vehicle_name", ""));

			Button ok = (Button) layout.findViewById(R.id.ok);
			Button cancel = (Button) layout.findViewById(R.id.cancel);

			builder.setTitle("Change BT Name");
			builder.setIcon(R.drawable.bluetooth);
			builder.setView(layout);

			final AlertDialog alertDialog = builder.create();

			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// An empty name is rejected with a toast and a fresh dialog.
					if (!bt_name.getText().toString().equals("")) {
						try {

							SharedPreferences pref = getSharedPreferences(
									"MyPrefs", Activity.MODE_PRIVATE);
							String partnerID = pref.getString("partnerId", "");

							// The new name is URL-encoded as UTF-8, while the address and partner
							// id go in as stored. namebyuser=1 is sent with every request.
							String url = "http://apps.tracker.example/"
									+ "add_updateBtaddress.aspx?btaddress="
									+ BTAddress + "&name="
									+ URLEncoder.encode(bt_name.getText().toString(), "UTF-8")
									+ "&namebyuser=1&partnerid=" + partnerID
									+ "&app=sekuritobd";

							new ChangeBTNameTask().execute(url);

							alertDialog.cancel();

						} catch (Exception e) {
							// Any failure while building the URL shows the same message and
							// reopens the dialog.
							Toast.makeText(getApplicationContext(),
									"Invalid BT Name!", Toast.LENGTH_SHORT)
									.show();
							showChangeBTNamePopup();
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Invalid BT Name!", Toast.LENGTH_SHORT).show();
						showChangeBTNamePopup();
					}

				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					alertDialog.cancel();
				}
			});

			alertDialog.show();
		}
	}

	public void showpopup() {

		Builder builder = new Builder(this);

		View layout = getLayoutInflater()
				.inflate(R.layout.set_time_interval, null);

		final EditText time = (EditText) layout.findViewById(R.id.time);

		SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);

		// Prefills the saved interval, or 5 when none is stored.
		time.setText("" + sp.getInt("time_interval", 5));

		builder.setTitle("Set Time Interval");
		builder.setIcon(R.drawable.clock);
		builder.setView(layout);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (!time.getText().toString().equals("")) {

					try {

						SharedPreferences sp = getSharedPreferences("MyPrefs",
								MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						// parseInt throws NumberFormatException for non-digits or values beyond
						// the int range; the catch below then shows "Invalid time!" and reopens
						// the popup.
						ed.putInt("time_interval",
								Integer.parseInt(time.getText().toString()));
						ed.putString("set_time_interval", "true");
						// commit writes synchronously, so both values are stored before the
						// service is restarted.
						ed.commit();
						// Stopping and then starting the location service makes it run anew after
						// the preference change.
						stopService(new Intent(getApplicationContext(),
								TeldaToLocationService.class));
						startService(new Intent(getApplicationContext(),
								TeldaToLocationService.class));
						Toast.makeText(
								getApplicationContext(),
								"Time Interval set successfully for "
										+ time.getText().toString() + " minnutes!",
								Toast.LENGTH_SHORT).show();

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"Invalid time!", Toast.LENGTH_SHORT).show();
						showpopup();
					}

				} else {
					Toast.makeText(getApplicationContext(), "Invalid time!",
							Toast.LENGTH_SHORT).show();
					showpopup();
				}

			}

		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		final AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}

	public void showMileagePopup() {
		Builder builder = new Builder(this);

		View layout = getLayoutInflater().inflate(R.layout.set_mileage, null);

		final EditText mileage = (EditText) layout.findViewById(R.id.mileage);
		Button ok = (Button) layout.findViewById(R.id.ok);
		Button cancel = (Button) layout.findViewById(R.id.cancel);
		SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);

		TextView text = (TextView) layout.findViewById(R.id.textView2);
		// The label depends on the stored Unit; any value other than "Metric" gets the miles
		// label.
		if (sp.getString("Unit", "Metric").equals("Metric")) {
			text.setText(getResources().getString(R.string.enter_mileage_km));
		} else {
			text.setText(getResources().getString(R.string.enter_mileage_mile));
		}
		builder.setTitle("Set Mileage");
		builder.setIcon(R.drawable.speed);
		builder.setView(layout);

		final AlertDialog alertDialog = builder.create();

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (!mileage.getText().toString().equals("")) {
					try {

						SharedPreferences pref = getSharedPreferences(
								"MyPrefs", Activity.MODE_PRIVATE);
						String user = pref.getString("user", "");
						String partnerID = pref.getString("partnerId", "");
						String vehicleID = pref.getString("vehicle_id", "");

						// Non-numeric or out-of-range input throws here and leads to the "Invalid
						// Mileage!" path.
						int intmileage = Integer.parseInt(mileage.getText()
								.toString());

						SharedPreferences sp = getSharedPreferences("MyPrefs",
								MODE_PRIVATE);
						// the device expects kilometres
						if (sp.getString("Unit", "Metric").equals("Imperial")) {
							// Imperial input is converted and truncated: 100 miles gives 160.934,
							// and intValue makes it 160. Any other Unit sends the number
							// unchanged.
							Double temp= intmileage * 1.60934;
							intmileage=temp.intValue();

						}
						
						
						// With 160 the command is "111111*AT+MIL=160". Encoding it turns '+' and
						// '=' into %2B and %3D, so they are not read as query syntax.
						String commandname = "111111*AT+MIL=" + intmileage;

						String url = "http://apps.tracker.example/" + "SendSMS.aspx?"
								+ "ID=" + AddFob.encodeParam(user) + "&" + "commandname="
								+ URLEncoder.encode(commandname, "UTF-8") + "&" + "partnerid=" + AddFob.encodeParam(partnerID)
								+ "&" + "vehicleid=" + AddFob.encodeParam(vehicleID);

						new MileageTask().execute(url);

						alertDialog.cancel();

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"Invalid Mileage!", Toast.LENGTH_SHORT).show();
						showMileagePopup();
					}

				} else {
					Toast.makeText(getApplicationContext(), "Invalid Mileage!",
							Toast.LENGTH_SHORT).show();
					showMileagePopup();
				}

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				alertDialog.cancel();
			}
		});

		alertDialog.show();

	}

	/**
	 * Sends the rename request and reports success only when the trimmed reply is exactly
	 * "success".
	 */
	class ChangeBTNameTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(Setting.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading...");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("Url=", params[0]);

			// Names were already URL-encoded, which turns their spaces into '+', so this replace
			// only affects raw spaces elsewhere in the URL.
			return new HttpManager().makeHttpRequest(params[0].replaceAll(" ",
					"%20"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d("Response", result);
			pdlg.cancel();
			// Any other reply, including an error text, shows the failure toast.
			if (result.trim().equals("success")) {
				Toast.makeText(Setting.this, "BT name updated successfully",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(Setting.this,
						"BT name not updated successfully", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}

	/**
	 * Sends the mileage command URL built in showMileagePopup.
	 */
	class MileageTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(Setting.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading...");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d("Url=", params[0]);

			return new HttpManager().makeHttpRequest(params[0].replaceAll(" ",
					"%20"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d("Response", result);
			pdlg.cancel();
			// Only the exact success text is shown; any other reply just closes the spinner
			// without a message.
			if (result.trim().equals("Command Sent Successfully")) {
				Toast.makeText(Setting.this, result, Toast.LENGTH_SHORT).show();
			}

		}

	}

	public void setUnit() {

		// The chosen index selects the string stored under "Unit", which showMileagePopup compares
		// against "Metric" and "Imperial".
		final CharSequence[] Units = { "Metric", "Imperial" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Units Standard");
		builder.setItems(Units, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				SharedPreferences pref = getSharedPreferences("MyPrefs",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("Unit", "" + Units[item]);
				// Tapping an item saves at once; the list dialog closes itself after the click.
				editor.commit();
				Toast.makeText(getApplicationContext(),
						Units[item] + " set  as default Unit!",
						Toast.LENGTH_SHORT).show();
			}
		});

		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case REQUEST_SELECT_DEVICE:
			// A cancelled picker or missing data changes nothing and leaves this screen open.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// An existing device is disconnected through Home's service before it is replaced.
				if (TeldaToUartService.mDevice != null) {
					Home.mService.disconnect();
				}

				String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				// The picker returns an address string; this method only records the resulting
				// device in the static field, shows a toast and finishes.
				TeldaToUartService.mDevice = BluetoothAdapter
						.getDefaultAdapter().getRemoteDevice(deviceAddress);
				Log.d(TAG, "... onActivityResultdevice.address=="
						+ TeldaToUartService.mDevice + "mserviceValue"
						+ Home.mService);

				Toast.makeText(getApplicationContext(),
						"Default device changed succesfully", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			break;

		default:
			Log.e(TAG, "wrong request code");
			break;
		}
	}

	public void connect() {
		try {
			// When Bluetooth is off, only the system enable prompt is shown; the picker is not
			// opened in the same tap, and a second tap opens it once Bluetooth is on.
			if (!mBtAdapter.isEnabled()) {
				Log.i(TAG, "onClick - BT not enabled yet");
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				Intent newIntent = new Intent(Setting.this,
						DeviceListActivity.class);

				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
			}
		} catch (Exception e) {
			// Closes any spinner left showing by a task before reporting the failure.
			if (pdlg != null && pdlg.isShowing())
				pdlg.cancel();
			Toast.makeText(getApplicationContext(),
					"Conection problem !\n Please try again.",
					Toast.LENGTH_SHORT).show();
		}
	}

}
