/*
 * Downloads OBD history records for the partner and serial number stored in shared preferences,
 * then shows one record at a time as vehicle and driver gauges. onCreateView binds the views and
 * starts RequestTask. The task's onPostExecute passes the JSON text to checkStatus, which fills
 * three parallel lists, wires both spinners and shows the first vehicle record. Choosing a time
 * runs showVehcileData and showDriverData on the matching records; they cache metric and imperial
 * values in fields, and the units spinner listener then writes whichever set is chosen. The dialog
 * pdlg is shown in onPreExecute and cancelled in checkStatus or on the "Please try again" reply.
 */
package app.teldato.bt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObdDataHistory extends Fragment {
View mView;
Spinner UnitsSpinner,TimeSpinner;
/**
 * Parallel lists: index i of each comes from the same JSON object, so a TimeSpinner position picks
 * the matching time, vehicle record and driver record.
 */
ArrayList<String> Time,vehicleodbdata,Driverobddata;
SharedPreferences sp;
TextView btnDriver,btnVehicle;
LinearLayout vehicleView,driverView,tab;
/**
 * Values of the last parsed records in both unit systems, kept so the units spinner can switch
 * display without parsing again; all stay 0 until a record is parsed.
 */
int Average_Speed_kmph=0,Highest_Speed_kmph=0,Vehicles_speed_kmph=0,Average_Speed_mph=0,Highest_Speed_mph=0,Vehicles_speed_mph=0,fuel_consumption_litres=0,fuel_consumption_gallons=0,coolant_temp_celcius=0,coolant_temp_farahnite=0;
TextView coolant_temperature,engine_speed,vehicle_speed,battery_volt,engine_load,fuel_consumption,driving_time,idling_time,highest_rotation,avg_speed,highest_speed,ignition_no,
		 vehicle_speed_unit,avg_speed_unit,highest_speed_unit,fuel_consumption_unit,coolant_temperature_unit;
ProgressDialog pdlg;
ImageView errorCode;
int DEFAULT_TEXT_SIZE=20;
ArrayList<String> MakeSpinner=new ArrayList<String>();
String share_content="";
static String vehicleId="";
LinearLayout coolant_temperature_layout,engine_speed_layout,vehicle_speed_layout,battery_volt_layout,engine_load_layout,fuel_consumption_layout,driving_time_layout
	,idling_time_layout,highest_rotation_layout,avg_speed_layout,highest_speed_layout,ignition_no_layout,top_layout;

@Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	 mView=inflater.inflate(R.layout.obd_data_history, null);
	 coolant_temperature=(TextView)mView.findViewById(R.id.coolant_temperature);
	 engine_speed=(TextView)mView.findViewById(R.id.engine_speed);
	 vehicle_speed=(TextView)mView.findViewById(R.id.vehicle_speed);
	 battery_volt=(TextView)mView.findViewById(R.id.battery_volt);
	 engine_load=(TextView)mView.findViewById(R.id.engine_load);
	 fuel_consumption=(TextView)mView.findViewById(R.id.fuelconsumption);
	 driving_time=(TextView)mView.findViewById(R.id.driving_time);
	 idling_time=(TextView)mView.findViewById(R.id.idling_time);
	 highest_rotation=(TextView)mView.findViewById(R.id.highest_rotation);
	 avg_speed=(TextView)mView.findViewById(R.id.avg_speed);
	 highest_speed=(TextView)mView.findViewById(R.id.highest_speed);
	 ignition_no=(TextView)mView.findViewById(R.id.ignition_no);
	 vehicle_speed_unit=(TextView)mView.findViewById(R.id.vehicle_speed_unit);
	 avg_speed_unit=(TextView)mView.findViewById(R.id.avg_speed_unit);
	 highest_speed_unit=(TextView)mView.findViewById(R.id.highest_speed_unit);
	 fuel_consumption_unit=(TextView)mView.findViewById(R.id.fuel_consumption_unit);
	 coolant_temperature_unit=(TextView)mView.findViewById(R.id.coolant_temperature_unit);
	 errorCode=(ImageView)mView.findViewById(R.id.error_code);
	 btnDriver=(TextView)mView.findViewById(R.id.btn_driver);
	 btnVehicle=(TextView)mView.findViewById(R.id.btn_vehicle);
	 vehicleView=(LinearLayout)mView.findViewById(R.id.vehicle_view);
	 driverView=(LinearLayout)mView.findViewById(R.id.driver_view);
	 tab=(LinearLayout)mView.findViewById(R.id.tab);
	 UnitsSpinner=(Spinner)mView.findViewById(R.id.spinner1);
	 TimeSpinner=(Spinner)mView.findViewById(R.id.spinner2);
	 // The digital font is set on the twelve value fields only; the unit labels keep the layout's
	 // font.
	 Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(), "digital-7.regular.ttf");
	 coolant_temperature.setTypeface(typeface);
	 engine_speed.setTypeface(typeface);
	 vehicle_speed.setTypeface(typeface);
	 battery_volt.setTypeface(typeface);
	 engine_load.setTypeface(typeface);
	 fuel_consumption.setTypeface(typeface);
	 driving_time.setTypeface(typeface);
	 idling_time.setTypeface(typeface);
	 highest_rotation.setTypeface(typeface);
	 avg_speed.setTypeface(typeface);
	 highest_speed.setTypeface(typeface);
	 ignition_no.setTypeface(typeface);
	 Time=new ArrayList<>();
	 vehicleodbdata=new ArrayList<>();
	 Driverobddata=new ArrayList<>();
	 sp=getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	// Missing preferences give empty partnerid or serialnumber parameters rather than an error.
	String serverURL="https://apps.vehicle-portal.example/obd/viewobddata.aspx?partnerid="+sp.getString("partnerId","")+"&serialnumber="+sp.getString("serial_no","");
	 // Offline, nothing is requested, so the lists stay empty and the spinners get no adapters.
	 if(new CheckOnlineStatus(getActivity()).isOnLine())
			new RequestTask().execute(serverURL);
		else
			Toast.makeText(getActivity(),"Please turn on data connection!",Toast.LENGTH_SHORT).show();
	// The two tab buttons are exclusive: each shows its own panel, hides the other and swaps the
	// highlight colour.
	btnDriver.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		btnDriver.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
		btnVehicle.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey));
		driverView.setVisibility(View.VISIBLE);
		vehicleView.setVisibility(View.GONE);
		}
});
btnVehicle.setOnClickListener(new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	btnDriver.setTextColor(ContextCompat.getColor(getActivity(),R.color.grey));
	btnVehicle.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
	driverView.setVisibility(View.GONE);
	vehicleView.setVisibility(View.VISIBLE);
	}
});

	// Position 0 is "Metric" and 1 is "Imperial", matching the adapter built in checkStatus. The
	// values come from the cached fields, so they reflect the record parsed most recently.
	UnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				vehicle_speed_unit.setText("KMh");
				avg_speed_unit.setText("KMh");
				highest_speed_unit.setText("KMh");
				coolant_temperature_unit.setText("°C");
				fuel_consumption_unit.setText("Litres");
				vehicle_speed.setText(""+Vehicles_speed_kmph);
				avg_speed.setText(""+Average_Speed_kmph);
				highest_speed.setText("" + Highest_Speed_kmph);
				coolant_temperature.setText(""+coolant_temp_celcius);
				fuel_consumption.setText(""+fuel_consumption_litres);
			} else {
				vehicle_speed_unit.setText("MPH");
				avg_speed_unit.setText("MPH");
				highest_speed_unit.setText("MPH");
				coolant_temperature_unit.setText("°F");
				fuel_consumption_unit.setText("Gallon");
				vehicle_speed.setText(""+Vehicles_speed_mph);
				avg_speed.setText(""+Average_Speed_mph);
				highest_speed.setText("" + Highest_Speed_mph);
				coolant_temperature.setText(""+coolant_temp_farahnite);
				fuel_consumption.setText(""+fuel_consumption_gallons);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	});
	// The position indexes all three parallel lists, which were filled in the same order as the
	// Time entries shown here.
	TimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					 @Override
					 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						 // Any failure, such as a position past the end of a list, is ignored and
						 // leaves the previous display in place.
						 try {
							 showVehcileData(vehicleodbdata.get(position));
							 showDriverData(Driverobddata.get(position));
							 // The listener is called directly because both show methods always
							 // write metric numbers into the speed, temperature and fuel fields;
							 // this re-applies the chosen unit system. It ignores the null view.
							 UnitsSpinner.getOnItemSelectedListener().onItemSelected(UnitsSpinner, null, UnitsSpinner.getSelectedItemPosition(), 0);
							 String data=vehicleodbdata.get(position);
							 // The code stays "" when the record has 12 or fewer fields, and
							 // "" does not equal "0", so the check icon is shown.
							 String code = "";
							 // Field 12 of a vehicle record is the fault indicator: "0" shows the
							 // green icon and anything else shows the check icon.
							 if (data.split(",").length > 12)
								 code = "" + data.split(",")[12];
							 if (!code.equals("0")) {
								 errorCode.setImageResource(R.drawable.obd_check);
							 } else {
								 errorCode.setImageResource(R.drawable.ok_green);
							 }
						 } catch (Exception e) {
						 }
					 }

					 @Override
					 public void onNothingSelected(AdapterView<?> parent) {
					 }
				 }
			);
	return mView;
}
/**
 * Counts a TextView from initialValue to finalValue by posting one Runnable per integer step. The
 * delay for step s is round(interp(s / difference) * 100) * s ms. For 0 to 10 with the 0.8 factor,
 * step 5 gives interp(0.5) = 1 - 0.5^1.6 ≈ 0.67, so the delay is 67 * 5 = 335 ms. When counting
 * down, step s shows initialValue + finalValue - s, so 10 to 0 first shows 10.
 */
public void animateTextView(int initialValue, int finalValue, final TextView  textview) {
	DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(0.8f);
	int start =Math.min(initialValue, finalValue);
	int end =Math.max(initialValue, finalValue);
	int difference = Math.abs(finalValue - initialValue);
	// new Handler() binds to the calling thread's looper, so this method must run on a looper
	// thread such as the UI thread.
	Handler handler = new Handler();
	for (; start <= end; start++ ) {
		int time=Math.round(decelerateInterpolator.getInterpolation((((float)start)/difference))*100)*start;
		final int finalStart = start;
		if(initialValue>finalValue) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					textview.setText((initialValue + finalValue - finalStart) + "");
				}
			}, time);
			}
		else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					textview.setText(finalStart + "");
				}
			}, time);
		}

	}

}

/**
 * Expects a JSON array of objects, each with string fields Time, vehicleodbdata and Driverobddata.
 * The lists are never cleared here, so each call appends to them.
 */
public void checkStatus(String res){
		try {
			JSONArray Array=new JSONArray(res);
			for (int i = 0; i < Array.length(); i++) {
				JSONObject obj = Array.getJSONObject(i);
				Time.add(obj.getString("Time"));
				vehicleodbdata.add(obj.getString("vehicleodbdata"));
				Driverobddata.add(obj.getString("Driverobddata"));
			}
			Log.d("vehicleodbdata",""+vehicleodbdata.toString());
			// The dialog is cancelled before get(0). An empty array then throws
			// IndexOutOfBoundsException, which is not a JSONException and reaches the catch in
			// onPostExecute.
			pdlg.cancel();
			Log.i("vehicle data", "" + vehicleodbdata.get(0));
			// The server signals "no records" through the first vehicle record's text, so either
			// sentinel shows the no_data view and skips all spinner setup.
			if (vehicleodbdata.get(0).equals("Found Exception")||vehicleodbdata.get(0).equals("NO data")){
				mView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
			}

			else{
				// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new String[]{"Metric","Imperial"});
			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			UnitsSpinner.setAdapter(dataAdapter);
			// Creating adapter for spinner
			dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, Time);
			// Drop down layout style - list view with radio button
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			TimeSpinner.setAdapter(dataAdapter);
			sp=getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			// A missing Unit preference counts as Metric; any other stored value selects Imperial.
			if(sp.getString("Unit","Metric").equals("Metric"))
				UnitsSpinner.setSelection(0,true);
			else
				UnitsSpinner.setSelection(1,true);
		    vehicleView.setVisibility(View.VISIBLE);
			tab.setVisibility(View.VISIBLE);
			mView.findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
			// Only the vehicle record is parsed here; the driver fields fill in when a TimeSpinner
			// selection runs its listener.
			showVehcileData(vehicleodbdata.get(0));
			// This runs after top_bar is made visible, because setDimensions subtracts that bar's
			// current height.
			setDimensions();
		}

		} catch (JSONException e) {
			e.printStackTrace();
			pdlg.cancel();
		}

	}
/**
 * A vehicle record is comma-separated. Field 0 is battery volts, 1 engine speed, 2 speed in km/h,
 * 4 engine load, 5 coolant temperature in °C and 11 fuel in litres. Each value is truncated to an
 * int. A parse or index failure shows a toast, and fields assigned before the failure keep their
 * new values.
 */
public void showVehcileData(String res){
	try {
		String vehicledata[] = res.split(",");
		coolant_temp_celcius =(int)Float.parseFloat(vehicledata[5]);
		if(coolant_temp_celcius<0)
			coolant_temp_celcius=0;
		// Negative readings are clamped first, so Fahrenheit is never below 32. For example, 90 °C
		// gives 90 * 1.8 + 32 = 194.
		coolant_temp_farahnite =(int)(coolant_temp_celcius* 1.8 + 32);
		float engineSpeed=(int)Float.parseFloat(vehicledata[1]);
		// Readings above 9999 are scaled down by ten, so 12500 becomes 1250.0. Because engineSpeed
		// is a float, the text shows the ".0".
		if (engineSpeed>9999)
			engineSpeed=engineSpeed/10;
		int batteryVolt=(int)Float.parseFloat(vehicledata[0]);
		int engineLoad=(int)Float.parseFloat(vehicledata[4]);
		fuel_consumption_litres = (int)Float.parseFloat(vehicledata[11]);
		// The gallons value is truncated from already truncated litres, so 40 litres gives 10.57,
		// shown as 10.
		fuel_consumption_gallons = (int) (0.264172 * fuel_consumption_litres);
		Vehicles_speed_kmph =(int)Float.parseFloat(vehicledata[2]);
		// For example, 100 km/h gives 62.1371, stored as 62.
		Vehicles_speed_mph = (int) (Vehicles_speed_kmph * 0.621371);
		coolant_temperature.setText(""+coolant_temp_celcius);
		engine_speed.setText(""+engineSpeed);
		vehicle_speed.setText(""+Vehicles_speed_kmph);
		battery_volt.setText(""+batteryVolt);
		engine_load.setText(""+engineLoad);
		fuel_consumption.setText(""+fuel_consumption_litres);
		}catch (Exception e){
		Toast.makeText(getActivity(),"Error occured due to data",Toast.LENGTH_SHORT).show();
	}

}
/**
 * A driver record is comma-separated. Field 0 is the ignition count, 1 driving time, 2 idling
 * time, 4 average speed, 5 highest speed and 6 highest rotation. The split sits outside the try,
 * but parse and index failures inside it show a toast.
 */
public void showDriverData(String res){
	String drivedata[] = res.split(",");
	try {
		Average_Speed_kmph=(int)Float.parseFloat(drivedata[4]);
		Highest_Speed_kmph=(int)Float.parseFloat(drivedata[5]);
		int ignition=(int)Float.parseFloat(drivedata[0]);
		int drivingTime=(int)Float.parseFloat(drivedata[1]);
		int idling=(int)Float.parseFloat(drivedata[2]);
		// Miles per hour are converted from the unrounded float, so 99.9 km/h gives 62.07, stored
		// as 62.
		Average_Speed_mph = (int) (Float.parseFloat(drivedata[4])*0.621371);
		Highest_Speed_mph = (int) (Float.parseFloat(drivedata[5])*0.621371);
		float highRotation=(int)Float.parseFloat(drivedata[6]);
		// The same above-9999 divide-by-ten rule used for engine speed, with the float text
		// showing the ".0".
		if (highRotation>9999)
			highRotation=highRotation/10;
			driving_time.setText(drivingTime + "");
			idling_time.setText(idling + "");
			avg_speed.setText(Average_Speed_kmph + "");
			highest_speed.setText(Highest_Speed_kmph + "");
			highest_rotation.setText(highRotation + "");
			ignition_no.setText(ignition + "");
	}catch (Exception e){
		Toast.makeText(getActivity(),"Error occured due to data",Toast.LENGTH_SHORT).show();
	}


}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs HttpManager on
	 * a worker thread. The dialog must exist before checkStatus runs, because checkStatus cancels
	 * it.
	 */
	class RequestTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pdlg=new ProgressDialog(getActivity());
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... uri) {
			Log.d("URL ObdVehicleData", uri[0]);
			return new HttpManager().makeHttpRequest(uri[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				Log.d("ObdVehicleData Response", " " + result);
				// After trimming, the exact reply "Please try again" is treated as a failed
				// request. Anything else goes to checkStatus, and exceptions from it are only
				// logged.
				if(!result.trim().equals("Please try again")){
					checkStatus(result);
				}else{
					pdlg.cancel();
					mView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sizes the twelve gauge blocks as equal squares so two fit across the screen. For a 360 dp
	 * wide screen at density 2, half is 180 dp, minus 30 gives 150 dp, which is 300 px. With 10 dp
	 * margins on each side, each block takes 170 dp, and two take 340 dp.
	 */
	public void setDimensions(){
		coolant_temperature_layout=(LinearLayout)mView.findViewById(R.id.coolant_temperature_layout);
		engine_speed_layout=(LinearLayout)mView.findViewById(R.id.engine_speed_layout);
		 vehicle_speed_layout=(LinearLayout)mView.findViewById(R.id.vehicle_speed_layout);
		battery_volt_layout=(LinearLayout)mView.findViewById(R.id.battery_volt_layout);
		engine_load_layout=(LinearLayout)mView.findViewById(R.id.engine_load_layout);
		fuel_consumption_layout=(LinearLayout)mView.findViewById(R.id.fuel_consumption_layout);
		driving_time_layout=(LinearLayout)mView.findViewById(R.id.driving_time_layout);
		idling_time_layout=(LinearLayout)mView.findViewById(R.id.idling_time_layout);
		highest_rotation_layout=(LinearLayout)mView.findViewById(R.id.highest_rotation_layout);
		avg_speed_layout=(LinearLayout)mView.findViewById(R.id.avg_speed_layout);
		highest_speed_layout=(LinearLayout)mView.findViewById(R.id.highest_speed_layout);
		ignition_no_layout=(LinearLayout)mView.findViewById(R.id.ignition_no_layout);
		top_layout=(LinearLayout)mView.findViewById(R.id.top_bar);
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		// Screen and top bar dimensions in dp
		int topBarHeightInDp=(int)(top_layout.getHeight() / metrics.density);
		Log.d("topheight",""+topBarHeightInDp);
		int heightInDpi=(int)(getResources().getDisplayMetrics().heightPixels / metrics.density)-topBarHeightInDp;
		int widthInDpi=(int)(getResources().getDisplayMetrics().widthPixels / metrics.density);
		Log.d("Height",""+heightInDpi);
		Log.d("Width  ",""+widthInDpi);
		// Get the square dimension of each block layout
		widthInDpi=widthInDpi/2;
		Log.d("Height/3 ",""+widthInDpi);
		int blockDimension=(int)((widthInDpi-30)*metrics.density);
		Log.d("size ",""+blockDimension);
		Log.d("density",""+metrics.density);
		// One LayoutParams object is shared by all twelve blocks, so every block gets the same
		// size and margins.
		LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(blockDimension,blockDimension);
		int px=(int)(10*metrics.density);
		layoutParams.setMargins(px,0,px,0);
		coolant_temperature_layout.setLayoutParams(layoutParams);
		engine_speed_layout.setLayoutParams(layoutParams);
		vehicle_speed_layout.setLayoutParams(layoutParams);
		battery_volt_layout.setLayoutParams(layoutParams);
		engine_load_layout.setLayoutParams(layoutParams);
		fuel_consumption_layout.setLayoutParams(layoutParams);
		driving_time_layout.setLayoutParams(layoutParams);
		idling_time_layout.setLayoutParams(layoutParams);
		highest_rotation_layout.setLayoutParams(layoutParams);
		avg_speed_layout.setLayoutParams(layoutParams);
		highest_speed_layout.setLayoutParams(layoutParams);
		ignition_no_layout.setLayoutParams(layoutParams);
		
	}
	
}
