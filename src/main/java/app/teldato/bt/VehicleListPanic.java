/*
 * Lists the user's vehicles fetched from the server and lets the user start or stop a panic siren
 * on one of them. On each resume with a connection, VehicleListTask fetches a JSON array, refills
 * vehicleList with VehicleModel objects and attaches a VehicleListAdapter that reads that same
 * list by position. Tapping a row asks for confirmation and then runs SendCommandObdTask with that
 * row's Ispanic value, which picks the start or stop endpoint and closes the activity once the
 * user acknowledges the reply. Stored preferences supply partnerId, user and companyId from
 * "MyPrefs" and the device address from "DeviceData".
 */
package app.teldato.bt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.teldato.bt.model.VehicleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListPanic extends AppCompatActivity{
	ListView vList;
	/**
	 * Spinner shared by VehicleListTask and UploadBtaddressTask: each overwrites this field in
	 * onPreExecute and cancels it in onPostExecute, so the dialog cancelled is whichever one was
	 * created last. SendCommandObdTask keeps its own.
	 */
	ProgressDialog pdlg;
	/**
	 * Filled by VehicleListTask and read by VehicleListAdapter; it is cleared before each refill,
	 * so a reload replaces the rows instead of appending to them.
	 */
	ArrayList<VehicleModel> vehicleList = new ArrayList<VehicleModel>();
	/**
	 * Read in onCreate from "DeviceData", falling back to "0" when nothing is stored; sent as the
	 * btaddress parameter by UploadBtaddressTask.
	 */
	String deviceAddress = "";
	ImageView addVehicle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		vList = (ListView) findViewById(R.id.listView1);
		addVehicle = (ImageView) findViewById(R.id.add_vehicle);
		deviceAddress = getSharedPreferences("DeviceData", MODE_PRIVATE).getString("deviceAddress", "0");

		// The asset font is applied only to the powered-by label.
		Typeface tf = Typeface.createFromAsset(getAssets(), "ColabReg.otf");

		TextView powred_by = (TextView) findViewById(R.id.powered_by_text);
		powred_by.setTypeface(tf);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		// Loading here rather than in onCreate refreshes the list every time the activity returns
		// to the foreground; when offline only a toast appears and the list keeps its previous
		// contents.
		if(new CheckOnlineStatus(getApplicationContext()).isOnLine())
			(new VehicleListTask()).execute();
		else
			Toast.makeText(getApplicationContext(), "Please turn on data connection!", Toast.LENGTH_SHORT).show();
		super.onResume();
	}

	/**...................... START UPLOAD BT ADDRESS ......................**/
	class UploadBtaddressTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(VehicleListPanic.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading");
			pdlg.show();
			super.onPreExecute();
		}

		/**
		 * params[0] is the vehicle id and params[1] the serial number; they and the stored
		 * partnerId and companyId (empty strings if absent) each pass through AddFob.encodeParam
		 * before joining the query.
		 */
		@Override
		protected String doInBackground(String... params) {
			/* GET DATA FROM SHARED PREFERENCES .....................[STARTS]  */

			SharedPreferences sharePreference = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			String partnerId = sharePreference.getString("partnerId", "");
			String companyId = sharePreference.getString("companyId", "");

			/* GET DATA FROM SHARED PREFERENCES .....................[ENDS]  */

			String url = "http://apps.vehicle-service.example/teldatoOBD/UploadBtaddress.aspx?vehicleid="+AddFob.encodeParam(params[0])+"&partnerid="+AddFob.encodeParam(partnerId)+"&companyid="+AddFob.encodeParam(companyId)+"&serialnumber="+AddFob.encodeParam(params[1])+"&btaddress="+ AddFob.encodeParam(deviceAddress)+"&bttype=android";

			Log.d("URL UploadBtaddress", url);
			// Any spaces left in the URL are turned into %20 before the request is made.
			return new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				Log.d("Response", s);
				pdlg.cancel();
				// Only a reply that is exactly "OK" after trimming counts as success: it stores
				// "Linked" = "true" in MyPrefs and closes the activity. Any other text leaves the
				// activity open so the user can retry.
				if(s.trim().equals("OK"))
				{
					/* SAVE DATA TO SHARED PREFERENCES .....................[STARTS]  */

					SharedPreferences sharePreference = VehicleListPanic.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor myEdi = sharePreference.edit();
					myEdi.putString("Linked", "true");
					// commit writes synchronously, so the flag is saved before finish runs.
					myEdi.commit();

					/* SAVE DATA TO SHARED PREFERENCES .....................[ENDS]  */
					Toast.makeText(getApplicationContext(), "vehicle linked succesfully", Toast.LENGTH_SHORT).show();
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "vehicle not linked succesfully!\nPlease try again", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**...................... END UPLOAD BT ADDRESS ......................**/

	class VehicleListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return vehicleList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A fresh row is inflated on every call; its two labels show the vehicle name and serial
		 * number of the model at this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v= vi.inflate(R.layout.vehicle_list_view, null);
			TextView vNick = (TextView) v.findViewById(R.id.textView1);
			TextView vSerial = (TextView) v.findViewById(R.id.textView2);


			// Declared final so the click listener below can capture this row's model.
			final VehicleModel model = vehicleList.get(position);
			vNick.setText(model.getVehicleName());
			vSerial.setText(model.getSerialNo());

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The start prompt is the default; a vehicle whose Ispanic is exactly "Enable"
					// gets the stop prompt instead. SendCommandObdTask uses the same test to pick
					// its endpoint.
					String popup_message = getResources().getString(R.string.popup_panic_start);

					if (model.getIspanic().equals("Enable"))
						popup_message = getResources().getString(R.string.popup_panic_stop);

					new AlertDialog.Builder(VehicleListPanic.this)
					.setIcon(R.drawable.sekurus_obd)
					.setTitle("Confirmation")
					.setMessage(popup_message)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{  
						// The row's Ispanic value goes to the task constructor and the vehicle id
						// becomes params[0] of doInBackground.
						public void onClick(DialogInterface dialog, int whichButton)
						{
							(new SendCommandObdTask(model.getIspanic())).execute(model.getVehicleID());
						}
					})
					.setNegativeButton("No",null).show();
				}
			});	
			return v;
		}
	}
	class VehicleListTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(VehicleListPanic.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading");
			pdlg.show();
			super.onPreExecute();
		}

		/**
		 * Builds the list query from the stored user and partnerId, each defaulting to an empty
		 * string.
		 */
		@Override
		protected String doInBackground(String... params) {
			/* GET DATA FROM SHARED PREFERENCES .....................[STARTS]  */

			SharedPreferences sharePreference = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String partnerId = sharePreference.getString("partnerId", "");
			String user = sharePreference.getString("user", "");

			/* GET DATA FROM SHARED PREFERENCES .....................[ENDS]  */

			String url = "http://apps.vehicle-service.example/teldatoOBD/getOBDvehiclewithsirenbyusernamejason.aspx?username="+AddFob.encodeParam(user)+"&partnerid="+AddFob.encodeParam(partnerId)+"&app=sekuritobd";
			Log.d("URL ObdVehicleData", url);
			return new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("Vehicle list Response", result);
			pdlg.cancel();

			// A null or empty reply changes nothing on screen. The two plain-text replies reveal
			// the add-vehicle button and the no-vehicle message. Any other reply is parsed as a
			// JSON array.
			if(result != null && !result.equals(""))
			{
				if(result.trim().equals("Please try again") || result.trim().equals("No Vehicle Found"))
				{
					addVehicle.setVisibility(View.VISIBLE);
					findViewById(R.id.no_vehicle).setVisibility(View.VISIBLE);
				}
				else 
				{
					try {
						// If any listed key is missing, getString throws, the rest of this block
						// is skipped and the exception is only printed; vehicleList then holds
						// just the rows parsed before the failure.
						JSONArray jsonArray = new JSONArray(result);
						vehicleList.clear();
						for(int i=0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							VehicleModel model = new VehicleModel();

							model.setVehicleID(jsonObject.getString("VehicleID"));
							model.setVehicleName(jsonObject.getString("UserNick"));
							model.setPlateNumber(jsonObject.getString("PlateNumber"));
							model.setTypeId(jsonObject.getString("TypeId"));
							model.setSerialNo(jsonObject.getString("GVIMEI"));
							model.setModel(jsonObject.getString("ModelName"));
							model.setYear(jsonObject.getString("ModelYear"));
							model.setMake(jsonObject.getString("Make"));
							model.setColors(jsonObject.getString("Color"));
							model.setVIN(jsonObject.getString("VIN"));
							model.setBtAddress(jsonObject.getString("BtAddress"));
							model.setTimezone(jsonObject.getString("Timezone"));
							model.setStaterrelay(jsonObject.getString("staterrelay"));
							model.setSVR(jsonObject.getString("SVR"));
							model.setInstallationType(jsonObject.getString("InstallationType"));
							model.setOverspeed(jsonObject.getString("overspeed"));
							// This value decides the prompt text and the endpoint when the row is
							// tapped.
							model.setIspanic(jsonObject.getString("Ispanic"));

							vehicleList.add(model);
						}

						findViewById(R.id.no_vehicle).setVisibility(View.GONE);
						vList.setVisibility(View.VISIBLE);

						// A new adapter is set after each load rather than notifying the old one.
						vList.setAdapter(new VehicleListAdapter());

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	class SendCommandObdTask extends AsyncTask<String, String, String> {

		/**
		 * Own dialog, separate from the activity's pdlg, so cancelling it never touches the list
		 * spinner.
		 */
		ProgressDialog pdlg;
		/**
		 * Ispanic value captured at tap time; exactly "Enable" selects the stop endpoint and stop
		 * message, and any other value, including an empty one, selects start.
		 */
		String ispanic;

		SendCommandObdTask(String ispanic) {
			this.ispanic = ispanic;
		}

		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(VehicleListPanic.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Sending Command...");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			/* GET DATA FROM SHARED PREFERENCES .....................[STARTS]  */

			SharedPreferences sharePreference = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			String partnerId = sharePreference.getString("partnerId", "");
			String user = sharePreference.getString("user", "");

			/* GET DATA FROM SHARED PREFERENCES .....................[ENDS]  */

			String url = "http://apps.vehicle-service.example/teldatoOBD/panicbutton.aspx?vehicleid=" + AddFob.encodeParam(params[0]) + "&commandname=StandardImmobilizerOff&partnerid=" + AddFob.encodeParam(partnerId) + "&ID=" + AddFob.encodeParam(user) + "&app=sekuritobd";

			// Example: Ispanic "Enable" switches to the stoppanic endpoint; anything else keeps
			// panicbutton. Both URLs carry the same vehicleid, commandname, partnerid, ID and app
			// parameters.
			if (ispanic.equals("Enable"))
				url = "http://apps.vehicle-service.example/teldatoOBD/stoppanic.aspx?vehicleid=" + AddFob.encodeParam(params[0]) + "&commandname=StandardImmobilizerOff&partnerid=" + AddFob.encodeParam(partnerId) + "&ID=" + AddFob.encodeParam(user) + "&app=sekuritobd";

			Log.d("Send Command URL", url);
			// Unlike the other two tasks, no space replacement is applied to this URL.
			return new HttpManager().makeHttpRequest(url);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				pdlg.cancel();
				// An empty reply after trimming counts as failure; any non-empty reply counts as
				// sent, whatever its text.
				if (s.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
					return;
				}

				String message = "Start Panic Command has been sent Successfully.\nSiren will start in few second.";

				if (ispanic.equals("Enable"))
					message = "Stop Panic Command has been sent Successfully.\nSiren will stop in few second.";

				// The activity closes only when the user taps OK on this dialog.
				new AlertDialog.Builder(VehicleListPanic.this)
						.setMessage(message)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();

			} catch (Exception e) {
				// Any exception here, including trim on a null reply, gives the same toast as an
				// empty reply.
				Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
