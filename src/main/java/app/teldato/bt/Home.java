/*
 * Home is the app's main screen, which drives a Bluetooth LE link to an OBD device and reacts to
 * what the device reports. At startup it restarts the UART and location services and keeps its own
 * TeldaToUartService instance in the static mService. Connecting uses the address saved in
 * DeviceData, or fetches the user's vehicles and opens DeviceListActivity to pick one. Local
 * broadcasts from the UART side update the connect label and reassemble incoming data into frames,
 * from which fault codes are decoded, sent with the current location, and the returned
 * descriptions shown in a shareable dialog. The receiver is registered in onResume and removed in
 * onPause, and the progress dialog in pdlg is shared by connect, the tasks and the receiver.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.teldato.bt.model.VehicleModel;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Used as the log tag throughout this activity.
	 */
	public static final String TAG = "Home";
	protected static final int UART_PROFILE_CONNECTED = 20;
	protected static final int UART_PROFILE_DISCONNECTED = 21;
	protected static final int STATE_OFF = 10;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each must
	 * stay distinct.
	 */
	protected static final int REQUEST_SELECT_DEVICE = 1;
	protected static final int REQUEST_ENABLE_BT = 2;

	protected int mState = UART_PROFILE_DISCONNECTED;
	protected BluetoothAdapter mBtAdapter = null;

	ArrayAdapter<String> arrayAdapter;

	/**
	 * Static and shared by every Home instance: created in service_init and set to null by the
	 * exit dialog and by logout.
	 */
	protected static TeldaToUartService mService;
	TextView btnConnectDisconnect;
	ImageView img_connect_disconnect;
	String address = "";

	/**
	 * Accumulates received chunks across ACTION_DATA_AVAILABLE broadcasts until a chunk ends in
	 * "29". It is cleared after each complete frame and after any parsing exception.
	 */
	private String rowdata = "";

	String previous = "";

	GoogleApiClient mGoogleApiClient;

	/**
	 * Holds the trimmed server reply from GetPermission; stays empty until that task finishes.
	 */
	static String Permisssion = "";

	String command = "";
	String Message = "Sending Command";

	/**
	 * Static list refilled by VehicleListTask just before DeviceListActivity is opened.
	 */
	static ArrayList<VehicleModel> vehicleList = new ArrayList<VehicleModel>();

	/**
	 * These hold the last known fix as strings and start at "0". If a later location lookup
	 * returns null, the previous values are sent again with the next fault-code upload.
	 */
	String latitude = "0";
	String longitude = "0";
	String speed = "0";
	String direction = "0";

	/**
	 * Both upload tasks reset this and set IsErrorCodeSend to true when the server accepts a
	 * request.
	 */
	String ErrorCodes = "";
	boolean IsErrorCodeSend = false;

	static String prefix = "111111";

	/**
	 * Shared progress dialog. connect, onActivityResult, VehicleListTask and UpdateToken each
	 * replace it, and the receiver cancels it on connect or disconnect. SendCommandTask and
	 * GetPermission declare their own field that hides this one.
	 */
	ProgressDialog pdlg;

	/**
	 * Plain-text summary built by UploadErrorCodeTask and sent by the Share button in
	 * showErrorCodes.
	 */
	String shareBody = "";

	/**
	 * The order matters here: the permission request starts first, then the Google client is bound
	 * to this activity by enableAutoManage, which reports failures to onConnectionFailed.
	 * service_init must run before any button can call connect, because connect dereferences
	 * mService.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.teldato_home);

		new GetPermission().execute();

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso;
		gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.

		mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		mGoogleApiClient.connect();

		// get a reference to the bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Only a warning is shown and mBtAdapter stays null. A later tap on scan then throws
		// inside connect, whose catch shows the connection-problem toast.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		}

		Typeface font = Typeface.createFromAsset(getAssets(), "Sansation-Regular.ttf");

		((TextView) findViewById(R.id.text1)).setTypeface(font);

		((TextView) findViewById(R.id.text2)).setTypeface(font);
		((TextView) findViewById(R.id.text3)).setTypeface(font);
		((TextView) findViewById(R.id.text4)).setTypeface(font);
		((TextView) findViewById(R.id.text5)).setTypeface(font);
		((TextView) findViewById(R.id.text6)).setTypeface(font);

		Typeface font1 = Typeface.createFromAsset(getAssets(), "ColabReg.otf");

		((TextView) findViewById(R.id.powered_by_text)).setTypeface(font1);

		btnConnectDisconnect = (TextView) findViewById(R.id.connect_disconnect);
		img_connect_disconnect = (ImageView) findViewById(R.id.img_connect_disconnect);

		service_init();

		findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// getLocation may return null; the map then opens with coordinates 0,0.
				Location loc = new MyLocationListener(Home.this).getLocation();

				float latitude = 0;
				float longitude = 0;

				if (loc != null) {

					latitude = (float) loc.getLatitude();
					longitude = (float) loc.getLongitude();

				}

				Log.d("latitude", " " + latitude);

				// Locale.ENGLISH keeps %f using a decimal point rather than a comma, so the
				// coordinates in the URL stay parseable.
				String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&saddr=%f,%f (%s)", latitude,
						longitude, "Your location");
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));

				// The Maps app is targeted by class name first. If it is not installed, a generic
				// ACTION_VIEW is tried, and if nothing handles that either, the toast is shown.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					try {
						Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(unrestrictedIntent);
					} catch (ActivityNotFoundException innerEx) {
						Toast.makeText(Home.this, "Please install a maps application", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				connect();
			}
		});

		findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getApplicationContext(), Alerts.class));
			}
		});

		findViewById(R.id.dashboard).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The connection state is read from the button label, which shows the disconnect
				// string only while connected, as set by onResume and the GATT receiver.
				if (btnConnectDisconnect.getText().toString()
						.equals(getResources().getString(R.string.disconect))) {
					startActivity(new Intent(getApplicationContext(), ObdData.class));
				} else {

					new AlertDialog.Builder(Home.this).setIcon(R.drawable.sekurus_obd).setTitle("Alert")
							.setMessage(getResources().getString(R.string.connect_obd))
							.setNeutralButton("Ok", null).show();
				}
			}
		});

		findViewById(R.id.security).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// An empty serial_no means no vehicle is linked yet, so the user is offered
				// VehicleList in Link mode instead of the security screen.
				SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
				if (pref.getString("serial_no", "").equals("")) {

					new AlertDialog.Builder(Home.this).setIcon(R.drawable.sekurus_obd).setTitle("Alert")
							.setMessage("Please Link Device with vehicle")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivity(new Intent(getApplicationContext(), VehicleList.class)
											.putExtra("Type", "Link"));
								}
							}).setNegativeButton("Cancel", null).show();
				} else {

					// With a linked vehicle, the move to Security is handed to
					// CommonUtilities.CheckIgnition.
					new CommonUtilities().CheckIgnition(Home.this, Security.class);

				}

			}
		});

		findViewById(R.id.dignostic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Same label-based connection check as the dashboard button, with SettingCommands
				// as the target.
				if (btnConnectDisconnect.getText().equals(getResources().getString(R.string.disconect))) {

					new CommonUtilities().CheckIgnition(Home.this, SettingCommands.class);

				} else {

					new AlertDialog.Builder(Home.this).setIcon(R.drawable.sekurus_obd).setTitle("Alert")
							.setMessage(getResources().getString(R.string.connect_obd))
							.setNeutralButton("Ok", null).show();

				}
			}
		});

		findViewById(R.id.obd_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getApplicationContext(), ObdHistory.class));
			}
		});

		findViewById(R.id.panic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getApplicationContext(), VehicleListPanic.class));
			}
		});

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				startActivity(new Intent(getApplicationContext(), Setting.class));
			}
		});

		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Logging out goes through UpdateToken; local sign-out happens only when the
				// server answers "ok".
				new UpdateToken().execute();

			}
		});

	}

	/**
	 * Toggles the link. If Bluetooth is off, it asks the system to enable it and onActivityResult
	 * calls back here on success. If the label shows connect, it uses the saved address, or falls
	 * back to the vehicle list and device picker. Otherwise it disconnects. Any exception closes
	 * the progress dialog and shows a toast.
	 */
	public void connect() {

		try {
			if (!mBtAdapter.isEnabled()) {

				Log.i(TAG, "onClick - BT not enabled yet");

				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

			} else {

				if (btnConnectDisconnect.getText().equals(getResources().getString(R.string.connect))) {

					SharedPreferences preferences = getSharedPreferences("DeviceData", MODE_PRIVATE);
					// This local variable hides the address field; the saved value comes from the
					// DeviceData preferences.
					String address = preferences.getString("deviceAddress", "");

					Log.i("deviceAddress", preferences.getString("deviceAddress", ""));

					if (!address.equals("")) {

						pdlg = new ProgressDialog(Home.this);
						pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdlg.setMessage("Connecting...");
						pdlg.setCancelable(true);
						pdlg.show();

						// The static mDevice is set before connecting; later disconnect, exit and
						// logout paths check it for null.
						TeldaToUartService.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

						Log.d(TAG, " mdevice = " + TeldaToUartService.mDevice + "  mserviceValue = " + mService);
						// The spinner stays up until the receiver gets a connected or disconnected
						// broadcast and cancels it.
						mService.connect(address);

					} else {

						// With no saved address, the vehicle list is loaded first; its
						// onPostExecute then opens the device picker.
						new VehicleListTask().execute();

					}

				} else { // else if is Connected disconnect

					// Disconnect is only requested when a device was chosen earlier.
					if (TeldaToUartService.mDevice != null) {

						mService.disconnect();
					}
				}
			}

		} catch (Exception e) {

			if (pdlg != null && pdlg.isShowing()) {

				pdlg.cancel();

			}

			Toast.makeText(getApplicationContext(), "Conection problem !\n Please try again.", Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Writes one fixed command string to the device; the receiver schedules this 1200 ms after a
	 * connected broadcast.
	 */
	public void sendCommand() {
		mService.writeRXCharacteristic("28 88 88 88 88 88 88 30 07 00 01 00 36 29");
		Log.d(DateFormat.getTimeInstance().format(new Date()) + "",
				"28 88 88 88 88 88 88 30 07 00 01 00 36 29" + " transmitted  ");

	}

	/**
	 * Relies on arrayAdapter and shareBody having been filled by UploadErrorCodeTask before it is
	 * called. The list is passed with no item listener, and only the Share and cancel buttons act.
	 */
	private void showErrorCodes() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.mipmap.icon);
		dialogBuilder.setTitle("Error Code");
		dialogBuilder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error Code");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));

			}
		});

		dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
			}
		});
		dialogBuilder.setAdapter(arrayAdapter, null);
		dialogBuilder.show();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * The receiver is unregistered again here; any exception is logged and ignored, so teardown
	 * still completes.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy()");

		try {

			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {

			Log.e(TAG, ignore.toString());

		}

	}

	@Override
	protected void onStop() {

		Log.d(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Unregistering here means no GATT or data broadcast reaches this receiver while the activity
	 * is paused, including data chunks.
	 */
	@Override
	protected void onPause() {

		Log.d(TAG, "onPause");

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {

			Log.e(TAG, ignore.toString());

		}

		super.onPause();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		Log.d(TAG, "onRestart");

	}

	/**
	 * The receiver is registered again, then the label and icon are synced from the service's
	 * static mConnectionState. This covers connect or disconnect broadcasts that were missed while
	 * paused.
	 */
	@Override
	public void onResume() {

		super.onResume();

		Log.d(TAG, "onResume");

		try {

			LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver,
					makeGattUpdateIntentFilter());

		} catch (Exception ignore) {

			Log.e(TAG, ignore.toString());

		}

		if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

			btnConnectDisconnect.setText(getResources().getString(R.string.disconect));
			img_connect_disconnect.setImageResource(R.drawable.disconnect);

		}

		else {

			btnConnectDisconnect.setText(R.string.connect);
			img_connect_disconnect.setImageResource(R.drawable.connect);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * The device picker returns the chosen address as a String under BluetoothDevice.EXTRA_DEVICE.
	 * It is used to connect at once but is not written to the DeviceData preferences here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case REQUEST_SELECT_DEVICE :

				// When the DeviceListActivity return, with the selected device
				// address
				if (resultCode == Activity.RESULT_OK && data != null) {

					String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);

					TeldaToUartService.mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);

					Log.d(TAG, "... onActivityResultdevice.address==" + TeldaToUartService.mDevice
							+ "mserviceValue" + mService);

					pdlg = new ProgressDialog(Home.this);
					pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pdlg.setMessage("Connecting...");
					pdlg.setCancelable(true);
					pdlg.show();

					mService.connect(deviceAddress);

				}
				break;

			// On success connect runs again and now gets past the enabled check; a refusal only
			// shows a toast.
			case REQUEST_ENABLE_BT :

				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {

					connect();

				} else {
					// User did not enable Bluetooth or an error occurred
					Log.d(TAG, "BT not enabled");
					Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
				}
				break;

			default :
				Log.e(TAG, "wrong request code");
				break;

		}

	}

	private void showMessage(String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	/**
	 * While connected, Back sends the user to the home screen instead of finishing, so the
	 * services keep running. Otherwise it asks for confirmation, then disconnects, stops both
	 * services and finishes.
	 */
	@Override
	public void onBackPressed() {

		if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {

			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			showMessage("SekurMe is running in background.\n             Disconnect to exit");

		} else {

			new AlertDialog.Builder(Home.this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.popup_title).setMessage(R.string.popup_message)
					.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// The instance is stopped with stopSelf and also by stopService on its
							// class, and mService is then set to null.
							if (TeldaToUartService.mDevice != null) {

								if (mService != null) {

									mService.disconnect();
									mService.stopSelf();
									mService = null;

								}

							}

							stopService(new Intent(getApplicationContext(), TeldaToUartService.class));
							stopService(new Intent(getApplicationContext(), TeldaToLocationService.class));

							finish();
						}
					}).setNegativeButton(R.string.popup_no, null).show();

		}

	}

	/**
	 * Both services are stopped and started again, so each onCreate begins with fresh services.
	 * The activity then calls methods on its own TeldaToUartService built here; if initialize
	 * returns false, that is only logged.
	 */
	private void service_init() {

		stopService(new Intent(getApplicationContext(), TeldaToUartService.class));
		stopService(new Intent(getApplicationContext(), TeldaToLocationService.class));

		startService(new Intent(getApplicationContext(), TeldaToUartService.class));
		startService(new Intent(getApplicationContext(), TeldaToLocationService.class));

		mService = new TeldaToUartService(getApplicationContext());

		if (!mService.initialize(getApplicationContext())) {

			Log.e(TAG, "Unable to initialize Bluetooth");

		}

		SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);

		// The flag is stored as the string "true" or "false". When it is "true", startService is
		// called again on the already started location service, which delivers another start
		// command to it.
		String timeinterval = pref.getString("set_time_interval", "false");

		if (timeinterval.equals("true")) {

			startService(new Intent(getApplicationContext(), TeldaToLocationService.class));
		}

	}

	/**
	 * Loads the user's vehicles into vehicleList and then always opens the device picker, even on
	 * an empty or failed reply. The list is cleared only when a usable reply arrives, so on
	 * failure it keeps its earlier contents.
	 */
	class VehicleListTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			pdlg = new ProgressDialog(Home.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading...");
			pdlg.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... param) {

			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String sPartnerid = pref.getString("partnerId", "");
			String user = pref.getString("user", "");

			String url = "http://apps.vendor.example/teldatoOBD/getvehiclebyusernamejson.aspx?username=" + user
					+ "&partnerid=" + sPartnerid + "&app=sekuritobd";

			Log.d("URL ObdVehicleData", url);

			// Spaces are replaced with %20 because the user and partner values are put into the
			// URL without other encoding.
			return new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			Log.d("Vehicle list Response", result);

			pdlg.cancel();

			if (result != null && !result.equals("")) {

				// "Please try again" is the only error reply recognised; any other non-empty text
				// is parsed as a JSON array.
				if (!result.trim().equals("Please try again")) {

					vehicleList.clear();

					try {
						JSONArray jsonArray = new JSONArray(result);

						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject jobj = jsonArray.getJSONObject(i);

							VehicleModel vehicleModel = new VehicleModel();

							// UserNick fills both the ID and the name. A missing key throws
							// JSONException, which ends the loop and keeps the vehicles added so
							// far.
							vehicleModel.setVehicleID(jobj.getString("UserNick"));
							vehicleModel.setVehicleName(jobj.getString("UserNick"));
							vehicleModel.setSerialNo(jobj.getString("GVIMEI"));
							vehicleModel.setBtAddress(jobj.getString("BtAddress"));
							vehicleModel.setMake(jobj.getString("Make"));

							vehicleModel.setPlateNumber(jobj.getString("PlateNumber"));

							vehicleList.add(vehicleModel);

						}

					} catch (JSONException e) {

						e.printStackTrace();
					}

				}

			}

			startActivityForResult(new Intent(Home.this, DeviceListActivity.class), REQUEST_SELECT_DEVICE);

		}
	}

	/**
	 * Dispatches on the action strings that makeGattUpdateIntentFilter registers; an action added
	 * there needs a matching branch here.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("app.sekur.it.ACTION_GATT_CONNECTED")) {

				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_CONNECT_MSG");

						btnConnectDisconnect.setText(getResources().getString(R.string.disconect));
						img_connect_disconnect.setImageResource(R.drawable.disconnect);

						if (pdlg != null) {

							pdlg.cancel();
						}

						// The Handler is created on the main thread, so sendCommand runs there
						// 1200 ms after the connected broadcast.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								sendCommand();
							}
						}, 1200);

					}
				});
			}

			if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_DISCONNECT_MSG");

						btnConnectDisconnect.setText(R.string.connect);
						img_connect_disconnect.setImageResource(R.drawable.connect);

						if (pdlg != null) {

							pdlg.cancel();
						}

						if (mService != null) {

							// On disconnect the service's close is called after the UI is reset.
							mService.close();

						}
					}
				});
			}

			if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
				// TX notifications are enabled only after services are discovered.
				mService.enableTXNotification();
			}

			if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {

				final String datareceiveString = intent.getStringExtra("app.sekur.it.EXTRA_DATA");

				runOnUiThread(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {

						try {

							// The rest of this handler treats the converted text as hex digits, as
							// the "29" and "3087" checks and the hex parsing below show.
							String text = ProcessData.StringToByte(datareceiveString);

							Log.d(TAG + " text ", text);
							// Text shorter than two characters makes substring throw; the catch
							// then discards the whole buffer.
							String last = text.substring((text.length() - 2), text.length());

							if (last.equals("29")) {

								rowdata += text;

								// A completed frame without "3087" is dropped when the buffer is
								// cleared below.
								if (rowdata.contains("3087")) {

									Log.d("rowdata", rowdata.substring(22, rowdata.length() - 4));

									// The first 22 and the last 4 characters are removed. For
									// example, a 36-character buffer keeps characters 22 to 31,
									// which is 10 characters: two codes at offsets 0 and 6.
									rowdata = rowdata.substring(22, rowdata.length() - 4);

									Log.d("rowdata", ">>" + rowdata);

									if (rowdata.equals("")) {

										return;

									}

									String faultCodes = "";

									// each fault code is 4 hex digits followed by 2 separator digits
									for (int i = 0; i < rowdata.length(); i = i + 6) {

										String errorCode = rowdata.substring(i, i + 4);
										// A trailing fragment shorter than four characters, or
										// non-hex text, throws here and the catch discards the
										// buffer.
										int decimal = Integer.parseInt(errorCode, 16);

										Log.d("code hash", ">>" + decimal);

										// This follows the OBD-II layout, where the top two bits
										// of the 16-bit code choose the letter. For example,
										// 0xC001 gives U0001, 0x8100 gives B0100, 0x4123 gives
										// C0123, and 0x0133 is appended as P0133. The thresholds
										// must be tested from highest to lowest, or B and U codes
										// would be labelled C.
										if (decimal >= Integer.parseInt("C000", 16)) {

											int d = decimal - Integer.parseInt("C000", 16);

											String hexStr = String.format("%04X", d);

											faultCodes = faultCodes + "|" + "U" + hexStr;

										} else if (decimal >= Integer.parseInt("8000", 16)) {

											int d = decimal - Integer.parseInt("8000", 16);

											String hexStr = String.format("%04X", d);

											faultCodes = faultCodes + "|" + "B" + hexStr;

										} else if (decimal >= Integer.parseInt("4000", 16)) {

											int d = decimal - Integer.parseInt("4000", 16);

											String hexStr = String.format("%04X", d);

											faultCodes = faultCodes + "|" + "C" + hexStr;

										}

										else {

											faultCodes = faultCodes + "|" + "P" + errorCode;
										}

									}

									// This drops the leading separator, so "|P0133|C0123" becomes
									// "P0133|C0123".
									if (faultCodes.length() > 1) {

										faultCodes = faultCodes.substring(1);

									}

									Log.d("faultCodes", ">>" + faultCodes);

									MyLocationListener listener = new MyLocationListener(Home.this);

									Location loc = listener.getLocation();

									// When no fix is available, the previous latitude, longitude,
									// speed and direction are kept.
									if (loc != null) {

										latitude = loc.getLatitude() + "";
										longitude = loc.getLongitude() + "";
										speed = loc.getSpeed() + "";
										direction = loc.getBearing() + "";
									}

									UploadErrorCodeTask uploadErrorCodeTask = new UploadErrorCodeTask();
									// The argument order must match the params indices read in
									// UploadErrorCodeTask.doInBackground.
									uploadErrorCodeTask.execute(faultCodes, latitude, longitude, speed, direction);

								}

								// The buffer is reset after every chunk ending in "29", whether or
								// not the frame held fault codes.
								rowdata = "";

							}

							else {

								rowdata += text;

							}

						} catch (Exception e) {
							Log.e(TAG, e.toString());
							rowdata = "";
						}
					}
				});

			}
			// The user is told, and the service is asked to disconnect.
			if (action.equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART")) {

				showMessage("Device failed to connect.Please try again ");
				mService.disconnect();
			}
		}
	};

	/**
	 * The action strings here must match exactly the ones compared in UARTStatusChangeReceiver.
	 */
	protected static IntentFilter makeGattUpdateIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("app.sekur.it.ACTION_GATT_CONNECTED");
		intentFilter.addAction("app.sekur.it.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("app.sekur.it.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART");

		return intentFilter;
	}

	/**
	 * Posts a StandardImmobilizerOff command for the stored vehicle_id. It reports "Panic Command
	 * sent" whatever the server replies, and shows the fallback toast only if an exception occurs
	 * in onPostExecute.
	 */
	class SendCommandTask extends AsyncTask<String, String, String> {

		ProgressDialog pdlg;

		@Override
		protected void onPreExecute() {

			pdlg = new ProgressDialog(Home.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Sending Command...");
			pdlg.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);

			String partnerid = pref.getString("partnerId", "");
			String user = pref.getString("user", "");
			String vehicle_id = pref.getString("vehicle_id", "");

			String url = "http://apps.vendor.example/teldatoOBD/panicbutton.aspx?vehicleid=" + vehicle_id
					+ "&commandname=StandardImmobilizerOff&partnerid=" + partnerid + "&ID=" + user + "&app=sekuritobd";
			Log.d("Send Command URL", url);

			result = new HttpManager().makeHttpRequest(url);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				pdlg.cancel();
				Toast.makeText(getApplicationContext(), "Panic Command sent", Toast.LENGTH_SHORT).show();

			} catch (Exception e) {

				Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();

			}

		}
	}

	/**
	 * Fetches the user's permission string with its own progress dialog, and stores the trimmed
	 * reply in the static Permisssion field when the task finishes.
	 */
	class GetPermission extends AsyncTask<String, String, String> {

		ProgressDialog pdlg;

		@Override
		protected void onPreExecute() {

			pdlg = new ProgressDialog(Home.this);
			pdlg.setMessage("please wait...");
			pdlg.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String username = pref.getString("user", "");
			String partnerId = pref.getString("partnerId", "");

			String url = "http://apps.vendor.example/teldato/getpermissionbyusername.aspx?username="
					+ username + "&partnerid=" + partnerId + "&app=sekuritobd";
			Log.d("URL", "" + url);

			result = new HttpManager().makeHttpRequest(url);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pdlg.dismiss();

			Permisssion = result.trim();
		}

	}

	/**
	 * Notifies the server that the token is cleared (stausflag=0). Only a trimmed "ok" reply leads
	 * to local sign-out; any other reply shows a toast and keeps the session.
	 */
	class UpdateToken extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			pdlg = new ProgressDialog(Home.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading...");
			pdlg.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";
			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String username = pref.getString("user", "");
			String partnerid = pref.getString("partnerId", "");
			String registrationId = pref.getString("gcm_registration_id", "");

			String url = "http://apps.vendor.example/teldatoOBD/UpdateIPhoneToken.aspx?username="
					+ username + "&token=" + registrationId + "&partnerid=" + partnerid + "&stausflag=0" + "&apptype=androidsekurit";
			// The token is masked before the URL is logged.
			Log.d("URL", "" + url.replace("&token=" + registrationId, "&token=***"));

			result = new HttpManager().makeHttpRequest(url);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pdlg.cancel();

			Log.d("result", "" + result);

			if (result.trim().equals("ok")) {

				SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Auto-login is turned off and the linked vehicle details are emptied, so the
				// security screen asks to link a vehicle again after the next sign-in.
				editor.putString("AutoLogin", "false");
				editor.putString("serial_no", "");
				editor.putString("vehicle_id", "");
				editor.putString("make", "");
				editor.putString("vehicle_name", "");
				editor.putString("plate_no", "");
				editor.commit();

				// The device is disconnected before its service is stopped.
				if (TeldaToUartService.mDevice != null) {

					mService.disconnect();

				}

				stopService(new Intent(getApplicationContext(), TeldaToUartService.class));
				stopService(new Intent(getApplicationContext(), TeldaToLocationService.class));

				if (mService != null) {

					mService.stopSelf();

				}

				mService = null;

				// The Facebook logout runs only if its SDK was initialized; Google sign-out
				// follows in signOut.
				if (FacebookSdk.isInitialized()) {

					LoginManager.getInstance().logOut();

				}

				signOut();

				Intent intent = new Intent(getApplicationContext(), Login.class);
				// NEW_TASK with CLEAR_TASK empties the back stack, so Back from Login cannot
				// return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();

			} else {

				Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Sends params[0] as the data value, together with the stored partner and serial number. Only
	 * a trimmed "Data Inserted" reply resets ErrorCodes and sets IsErrorCodeSend.
	 */
	class UploadVehicleDataTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String partnerid = pref.getString("partnerId", "");
			String serialno = pref.getString("serial_no", "");

			String url = "http://apps.vendor.example/teldatoOBD/InsertOBDdata.aspx?partnerid=" + partnerid
					+ "&unitid=" + serialno + "&data=" + params[0] + "&messagetype=9901";

			Log.d("URL UploadTask", url);

			result = new HttpManager().makeHttpRequest(url);

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				Log.d("Upload data Response", result);

				if (result != null && result.trim().equals("Data Inserted")) {

					ErrorCodes = "";
					IsErrorCodeSend = true;

				}

			}

			catch (Exception e) {

				Toast.makeText(Home.this, "please try again ", Toast.LENGTH_SHORT).show();

			}

		}

	}

	/**
	 * Uploads decoded fault codes together with the location, and shows the descriptions that come
	 * back. Each URL value goes through AddFob.encodeParam. params holds, in order: codes,
	 * latitude, longitude, speed and direction.
	 */
	class UploadErrorCodeTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String result = "";

			SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String partnerid = pref.getString("partnerId", "");
			String serialno = pref.getString("serial_no", "");
			String username = pref.getString("user", "");
			String make = pref.getString("make", "");
			String vehicle_id = pref.getString("vehicle_id", "");

			String code = params[0];

			String url = "http://apps.vendor.example/teldatoOBD/Upload_GetErrorcodediscription.aspx?code=" + AddFob.encodeParam(code)
					+ "&make=" + AddFob.encodeParam(make) + "&vehicleid=" + AddFob.encodeParam(vehicle_id)
					+ "&latitiude=" + AddFob.encodeParam(params[1]) + "&longitude=" + AddFob.encodeParam(params[2])
					+ "&speed=" + AddFob.encodeParam(params[3]) + "&direction=" + AddFob.encodeParam(params[4])
					+ "&username=" + AddFob.encodeParam(username) + "&serialnumber=" + AddFob.encodeParam(serialno)
					+ "&partnerid=" + AddFob.encodeParam(partnerid);

			Log.d("URL Upload Error code", url);

			result = new HttpManager().makeHttpRequest(url);

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {

				Log.d("Response", result);

				// "No Discription Found" means nothing is shown. Any other reply is treated as a
				// JSON array of objects with Code and Description keys.
				if (result != null && !result.trim().equals("No Discription Found")) {

					// These flags are set before parsing, so a reply that is not JSON still sets
					// them before the catch shows its toast.
					ErrorCodes = "";
					IsErrorCodeSend = true;

					JSONArray jsonArray = new JSONArray(result);

					SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);
					String vehicleName = pref.getString("vehicle_name", "");
					String make = pref.getString("make", "");
					String plateNo = pref.getString("plate_no", "");
					String Model = pref.getString("model", "");

					Date now = Calendar.getInstance().getTime();

					System.out.println("Current time => " + now);

					// hh is a 12-hour clock with the aa AM/PM marker, formatted in the device's
					// default locale.
					SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy hh:mm aa");

					String formattedDate = df.format(now);

					shareBody = "Vehicle Name : " + vehicleName;
					shareBody += "\nPlate Number : " + plateNo;
					shareBody += "\nMake : " + make;
					shareBody += "\nModel : " + Model;
					shareBody += "\nDate : " + formattedDate;

					arrayAdapter = new ArrayAdapter<String>(Home.this, android.R.layout.simple_list_item_1);

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);

						// Each entry is added both to the dialog list as "Code | Description" and
						// to the share text.
						arrayAdapter.add(jsonObject.getString("Code") + " | " + jsonObject.getString("Description"));
						shareBody += "\n\nCode : " + jsonObject.getString("Code");
						shareBody += "\nDescription : " + jsonObject.getString("Description");

					}

					// The dialog appears only if at least one description came back.
					if (!arrayAdapter.isEmpty()) {

						showErrorCodes();

					}

				}

			}

			catch (Exception e) {

				Toast.makeText(Home.this, "please try again ", Toast.LENGTH_SHORT).show();

			}

		}

	}

	/**
	 * Signs out of Google only while the client is connected; the result is only logged.
	 */
	private void signOut() {

		// signing out needs a connected client: without Play services it never connects
		if (mGoogleApiClient.isConnected())
		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {

			@Override
			public void onResult(Status status) {

				Log.d("logout status", " " + status.getStatusMessage());

			}

		});

	}

	/**
	 * Required by enableAutoManage. Its body is empty, so a connection failure is ignored, and
	 * signOut later skips the unconnected client.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

}
