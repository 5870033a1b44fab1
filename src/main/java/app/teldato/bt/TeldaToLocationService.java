/*
 * Background service that, on a repeating timer, reads the device location while the Bluetooth
 * UART link is connected and uploads it, with a reverse-geocoded address, to a tracking endpoint.
 * onStartCommand reads the interval in minutes from preferences and calls UploadObdData, which
 * replaces any running timer. Each tick posts to a Handler on the thread that started the service
 * and, when a non-zero latitude is found, starts UpdateLocationTask. The latitude, longitude,
 * speed and address fields are shared between the tick and the task, and the address is cleared in
 * onPostExecute after each upload.
 */
package app.teldato.bt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TeldaToLocationService extends Service {

	TimerTask timerTask;
	public static final String TAG = "SekurMeBackgroungService";
	static String prefix = "";
	int flag = 0;
	
	protected BluetoothAdapter mBtAdapter = null;
	protected TeldaToUartService mService = null;
	String rowdata = "", Uploaddata = "";
	Double latitude = 0.0d, longitude = 0.0d;
	Float speed = 0.0f;
	String address = "";

	int interval = 0;

	/**
	 * Static, so a single schedule is shared by every instance; UploadObdData cancels it before
	 * creating a new one.
	 */
	static Timer timer = new Timer();

	
	@Override
	public IBinder onBind(Intent intent) {
		
		
		// Only started, never bound: returning null refuses binding.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		

		SharedPreferences sp = getSharedPreferences(
				"MyPrefs", MODE_PRIVATE);

		// Minutes between uploads, default 5, which becomes 300000 ms when scheduled; a value of 0
		// or less makes Timer.schedule throw IllegalArgumentException, because the period must be
		// positive.
		interval = sp.getInt("time_interval", 5);

		Log.d(" service interval ", interval + "");

		UploadObdData(); 
return super.onStartCommand(intent, flags, startId);
		
	}

	public void UploadObdData() {
		Log.d(" service interval1 ", interval + "");

		// Created on the calling thread, which is the main thread for onStartCommand, so each tick
		// runs there and AsyncTask.execute is called from that thread.
		final Handler handler = new Handler();
		// On the first call timerTask is still null, so its cancel throws and the empty catch
		// swallows it; the old timer has already been cancelled by then.
		try {
			timer.cancel();
			timerTask.cancel();
		} catch (Exception ex) {

		}

		timer = new Timer();
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {

						mBtAdapter = BluetoothAdapter.getDefaultAdapter();
						
						if (mBtAdapter.isEnabled())
						if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
							

								try {
										MyLocationListener locationListener = new MyLocationListener(
												TeldaToLocationService.this);

										Location loc = locationListener
												.getLocation();
										// Without a fix the previous coordinates stay in the
										// fields, but the upload below is skipped.
										if (loc != null) {
											latitude = loc.getLatitude();
											longitude = loc.getLongitude();
											speed = loc.getSpeed();
										}

										Log.d("latitude ", latitude + "");
										Log.d("longitude ", longitude + "");
										Log.d("speed ", speed + "");

									// latitude is unboxed and compared with 0, so a fix at exactly
									// 0.0 latitude is never uploaded.
									if (loc != null && latitude != 0)
										new UpdateLocationTask().execute();

								} catch (Exception e) {
									Log.e(TAG, e.toString());
								}
							

						}

					}
				});
			}
		};

		// interval is in minutes
		timer.schedule(timerTask, 0, interval * 60 * 1000);

	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	
	
	
	
class UpdateLocationTask extends AsyncTask<Void,Void,String>{
		
		
		SharedPreferences pref = getSharedPreferences("MyPrefs", MODE_PRIVATE);		
		String customerid= pref.getString("customerid", "");
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			
			String response;
			
			try {
			
			Geocoder geocoder;
	        
			List<Address> addresses;
	        geocoder = new Geocoder(TeldaToLocationService.this, Locale.getDefault());
	        // Up to five results are requested but only the first is used; its address lines are
	        // joined with commas, so lines A and B give A, B appended to address.
	        addresses = geocoder.getFromLocation(latitude,longitude, 5); // Here 5 represent max location result to returned
	 
            
	        // with no address found the position still goes out, without one
	        for(int i=0; !addresses.isEmpty() && i<=addresses.get(0).getMaxAddressLineIndex();i++){
	        	
	        	if(i==0){
	        	address += addresses.get(0).getAddressLine(i);
	        	}else
	        		address += ", "+addresses.get(0).getAddressLine(i);
	        } 
	        
	
				SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
				String partner_id = sp.getString("partnerId", "");	
		        String serial_no = sp.getString("serial_no", "");
				
		        
        // Only the address goes through AddFob.encodeParam; the other values are concatenated as
        // they are, and spaces in the whole URL are then replaced with %20.
        String url = "http://apps.fleet-tracker.example/trackOBD/addtrackingdata.aspx?partnerid="+partner_id+"&Latitude="+latitude+"&Longitude="+longitude+"&speed="+speed+"&VehicleDirection=&unitid="+serial_no+"&location="+AddFob.encodeParam(address);
        

        
        Log.d("service tracking URL",url.replaceAll(" ", "%20"));
        response = new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
        
	
		
	    } catch (Exception e) {
			
						e.printStackTrace();
						// A Geocoder or network failure gives a null response, which onPostExecute
						// only logs.
						response = null;
			
		}
			
			
			return response;
			
			
		}
	
		@Override
		protected void onPostExecute(String result) {
			try{
			// Reset so the next upload starts from an empty address, because doInBackground
			// appends to it.
			address = "";
			
			Log.e("Tracking data response",""+result);
			}catch(Exception e){
				
			}
			super.onPostExecute(result);
		}
		  
	}

	
}
