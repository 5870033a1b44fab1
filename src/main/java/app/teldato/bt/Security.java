/*
 * Lets the user arm or disarm a vehicle, either by writing a framed command over the Bluetooth
 * UART link when it is connected or, otherwise, by asking a web endpoint to relay it. onCreate
 * registers a local broadcast receiver and starts GetstatusTask, whose server reply decides
 * whether the Arm or the Disarm button is shown. When the device answers over Bluetooth, the
 * receiver reads a status byte from the reply and UpdateStatusTask posts ARM or DISARM to the
 * server, then swaps the buttons on SUCCESS. GetstatusTask and SendCommandTask share the
 * activity's pdlg field, while UpdateStatusTask keeps its own dialog; the receiver is unregistered
 * in onBackPressed and in onDestroy.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Security extends Activity {
	
	protected static final int REQUEST_SELECT_DEVICE = 1;
	protected static final int REQUEST_ENABLE_BT = 2;
	public static final String TAG = "CommandList";
	protected static final int UART_PROFILE_CONNECTED = 20;
	protected static final int UART_PROFILE_DISCONNECTED = 21;
	protected static final int STATE_OFF = 10;
	protected int mState = UART_PROFILE_DISCONNECTED;
	protected BluetoothAdapter mBtAdapter = null;
	/**
	 * Progress spinner shared by GetstatusTask and SendCommandTask; each task assigns it in
	 * onPreExecute and cancels whatever it holds at that moment in onPostExecute.
	 */
	ProgressDialog pdlg; 
	/**
	 * command holds the two payload bytes that sendCommand splices into the Bluetooth frame, so it
	 * must be set before sendCommand runs.
	 */
	String command = "",command_label="";
	String previous = "",partner_id,username,vehicleName,vehicleId;
	Spinner calibrations;
	int rowid=0;
	/**
	 * status is the ARM or DISARM word that ConfirmArmStatus hands to UpdateStatusTask.
	 */
	String rowdata="",status="";
	int listIndex = 0;
	SharedPreferences sp;
			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security);
		
		
		
		  Typeface custom_font = Typeface.createFromAsset(getAssets(),"ColabReg.otf");
		  ((TextView)findViewById(R.id.powered_by_text)).setTypeface(custom_font);

		
		
		// The receiver must be registered before any Bluetooth broadcast is expected; it stays
		// registered until onBackPressed or onDestroy.
		service_init();
		
		
		// Started before the preferences below are read, which does not matter because the task
		// reads serial_no from SharedPreferences itself.
		new GetstatusTask().execute();
		 // Missing keys fall back to empty strings, which are then sent as empty query values.
		 sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		 
		 partner_id =sp.getString("partnerId", "");
		 username =sp.getString("user", "");
		 vehicleId = sp.getString("vehicle_id", "");
		 vehicleName = sp.getString("vehicle_name", "");
	 	
	
		
		findViewById(R.id.arm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The connection state is a static field on TeldaToUartService; only when it
				// equals STATE_CONNECTED is the command written straight over Bluetooth, with no
				// confirmation dialog.
				if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED){
				command_label = "Arm";
		
				command = "01 41";
				sendCommand();
				
				
				}else{					
		 // Without a Bluetooth link the action goes through the server after the user confirms;
		 // the lowercase word arm becomes the armdisarm query value.
		 ConfirmToSendcommand("Are you sure you want to Arm "+vehicleName,"arm");
				}
			}
		});

  findViewById(R.id.disarm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				
				if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED){
					
					command_label = "Disarm";
			
					command = "00 40";
					sendCommand();
					
					
					
				}else{
		
	ConfirmToSendcommand("Are you sure you want to Disarm "+vehicleName,"disarm");
				}
			}
		});
		
		
	}
	
	
	
	/**
	 * The command parameter shadows the field of the same name, so the server request carries the
	 * word arm or disarm, not the byte string. Cancel only closes the dialog; Yes builds the URL
	 * with vehicle id, user name and partner id passed through AddFob.encodeParam and the command
	 * word appended as it is, then hands it to SendCommandTask.
	 */
	public void ConfirmToSendcommand(String msg,final String command){
		
		
		 AlertDialog.Builder builder= 
		    		new AlertDialog.Builder(this)
		 .setIcon(R.drawable.sekurus_obd)
		  .setTitle("Confirmation")
		
		 .setMessage(msg)
		 .setNegativeButton("Cancel", null)
		 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				String vurl = "http://apps.fleet-tracker.example/trackOBD/SendArmDisarmcommand.aspx?vehicleid="+AddFob.encodeParam(vehicleId)+"&commandname=1&username="+AddFob.encodeParam(username)+"&armdisarm="+command+"&partnerid="+AddFob.encodeParam(partner_id);
				 new SendCommandTask().execute(vurl);	
			}
		}) ;
		
		
		
		 builder.show();
		
	}
	
	
	/**
	 * Builds the frame by concatenation: for Arm, command 01 41 gives 28 88 88 88 88 88 88 40 01
	 * 00 01 01 41 29. It writes through the static Home.mService, and the click handlers call it
	 * only after checking the UART connection state.
	 */
	public void sendCommand(){
		String cmd = "28 88 88 88 88 88 88 40 01 00 01 " + command + " 29";
		Log.d("Command", cmd + " transmitted  ");		
		
		Home.mService.writeRXCharacteristic(cmd);
		
	}
	
	
	/**
	 * Asks the user to confirm the reported state: Yes posts status to the server through
	 * UpdateStatusTask, Retry writes the current command over Bluetooth again, and Cancel closes
	 * the dialog. status defaults to ARM and switches to DISARM only when command equals DSM.
	 */
	public void ConfirmArmStatus(){
		
		String message = getResources().getString(R.string.is_armed);
		status = "ARM";
		if(command.equals("DSM")){
			 message = getResources().getString(R.string.is_dis_armed);
		status = "DISARM";
			 }
			
		 AlertDialog.Builder builder= 
		    		new AlertDialog.Builder(this)
		 .setIcon(R.drawable.sekurus_obd)
		  .setTitle("Confirmation")
		
		 .setMessage(message)
		 .setNeutralButton("Cancel", null)
		 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				 new UpdateStatusTask().execute(status);			
				
				
			}
		}) 
		 .setNegativeButton("Retry", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			
				
				
				
				sendCommand();	
				
				
			}
		}) ;
		 builder.show();
		
	}
	
	
	

	
	
	/**
	 * Reports an arm state to the server by serial number and, on a SUCCESS reply, mirrors it in
	 * the buttons: ARM hides Arm and shows Disarm, anything else does the reverse.
	 */
	class UpdateStatusTask extends AsyncTask<String, String, String> {
		/**
		 * The task keeps its own dialog, separate from the activity's pdlg, so it never closes a
		 * spinner that belongs to another task.
		 */
		ProgressDialog pdlg;
		String status;

		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(Security.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading");
			pdlg.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "";
			
			
			 SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			 sp.getString("partnerId", "");
			String serial_no = sp.getString("serial_no", "");
			
			
			
			 // The status word is appended without encoding; the callers in this class pass only
			 // ARM or DISARM.
			 url = "http://apps.fleet-tracker.example/trackOBD/UpdateARMStatus.aspx?serialnumber="+AddFob.encodeParam(serial_no)+"&status="+params[0];
			 // Kept in the task so onPostExecute knows which buttons to show and which word to put
			 // in the message.
			 status = params[0];
			
			Log.d("URL UploadTask", url);
			return new HttpManager().makeHttpRequest(url);
		}

		@Override
		protected void onPostExecute(String feed) {
			super.onPostExecute(feed);

			// Any exception in this block ends in the please try again toast; a reply other than
			// SUCCESS changes nothing and shows no message.
			try {
				Log.d("Response", feed);

				pdlg.cancel();
				
				
				if(feed!=null && feed.trim().equals("SUCCESS")){
					
					if(status.equals("ARM")){
						findViewById(R.id.arm).setVisibility(View.GONE);
						findViewById(R.id.disarm).setVisibility(View.VISIBLE);
							
					}else{
						findViewById(R.id.arm).setVisibility(View.VISIBLE);
						findViewById(R.id.disarm).setVisibility(View.GONE);
						}
					
					new AlertDialog.Builder(Security.this)

					.setIcon(R.drawable.sekurus_obd)
							  .setTitle("Command details")
					
							  .setMessage((status.equals("ARM") ? "Arm" : "Disarm") + " command Sent Successfully!")
							
							 .setNeutralButton("Ok", null)
							  
							  .show();

				}
		
					
				
							
				} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "please try again ", Toast.LENGTH_SHORT)
						.show();
			}

		}

	}
	
	
	
	/**
	 * Fetches the current state for this unit's serial number when the screen starts and shows
	 * only the button for the opposite action: ARM shows Disarm, DISARM shows Arm; any other reply
	 * keeps the layout's default visibility.
	 */
	class GetstatusTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			pdlg = new ProgressDialog(Security.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Loading");
			pdlg.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			String url = "";
			
			
			 SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
			 sp.getString("partnerId", "");
			String serial_no = sp.getString("serial_no", "");
			
			
			
			 url = "http://apps.fleet-tracker.example/trackOBD/GetArmStatus.aspx?serialnumber="+AddFob.encodeParam(serial_no);
			
			Log.d("URL UploadTask", url);
			return new HttpManager().makeHttpRequest(url);
		}

		@Override
		protected void onPostExecute(String feed) {
			super.onPostExecute(feed);
			
			
			// Failures anywhere in this block, including in the dialog or the view lookups, end in
			// the retry toast.
			try {
			
				Log.d("Response", feed);
				pdlg.cancel();
				
				
				if(feed!=null && feed.trim().equals("ARM")){
					
					
						findViewById(R.id.arm).setVisibility(View.GONE);
						findViewById(R.id.disarm).setVisibility(View.VISIBLE);
							
					
					
				}
		else if(feed!=null && feed.trim().equals("DISARM")){
					
					
					findViewById(R.id.arm).setVisibility(View.VISIBLE);
					findViewById(R.id.disarm).setVisibility(View.GONE);
						
				
				
			
				}	
		
		
		} catch (Exception e) 
		{ 
				Toast.makeText(getApplicationContext(), "please try again ", Toast.LENGTH_SHORT).show();
			}

		}

	}
	
	
	

	
	
	/**
	 * Sends a server-relayed arm or disarm request; params[0] is the full URL built in
	 * ConfirmToSendcommand.
	 */
	class SendCommandTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			pdlg = new ProgressDialog(Security.this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdlg.setMessage("Sending Command...");
			pdlg.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			Log.d("Send Command URL", params[0]);

			return new HttpManager().makeHttpRequest(params[0]);
		}

		@Override
		protected void onPostExecute(String feed) {
			super.onPostExecute(feed);

			try {

				pdlg.cancel();
				// A null reply throws on trim and lands in the catch, which gives the same message
				// as an empty reply; any non-empty reply counts as sent and closes the activity
				// with finish.
				if (feed.trim().equals("")) {
					Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
					return;
				}
						
				Toast.makeText(getApplicationContext(), "Command has been sent!", Toast.LENGTH_SHORT).show();
				finish();	
				
				
			} catch (Exception e) {
			
				Toast.makeText(getApplicationContext(),"Something went wrong!", Toast.LENGTH_SHORT).show();
				
				
			}

		}
	}
	
	
	
	/**
	 * Uses LocalBroadcastManager, so only broadcasts sent inside this app through the same manager
	 * reach the receiver.
	 */
	private void service_init() {
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());		
	}
	
	
	    /**
	     * Dispatches on the action string through independent if checks, and each action matches
	     * at most one of them.
	     */
	    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();

	                      
	            if (action.equals("app.sekur.it.ACTION_GATT_CONNECTED")) {   
	               
	            	runOnUiThread(new Runnable() {
                   public void run() {      
             
                 Log.d(TAG, "UART_CONNECT_MSG");
                 
                 }
             });
            	}
	            
	            
	            // On disconnect the shared UART service is closed and the screen is left through
	            // onBackPressed, which also unregisters this receiver.
	            if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
	            	runOnUiThread(new Runnable() {
                    public void run() {
                    	
                    	 
                        Log.d(TAG, "UART_DISCONNECT_MSG");
                        
                    	Home.mService.close();
                        
                       onBackPressed();
                    }
                });
            	}
	            
	            
	            // Enabling TX notifications is what lets the device's replies arrive later as
	            // ACTION_DATA_AVAILABLE.
	            if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
	             	
	             Home.mService.enableTXNotification();
		            
	            }
	            
	           if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {
	            	
	                final String datareceiveString = intent.getStringExtra("app.sekur.it.EXTRA_DATA");
	                
	                
	                
	                
	                	// The reply is converted with ProcessData.StringToByte, and the two
	                	// characters just before the last four are read as the status; for a
	                	// 10-character text that is substring(4, 6). 01 and 00 each start
	                	// UpdateStatusTask, and any other pair is ignored. Text shorter than six
	                	// characters throws, and the empty catch drops that reply.
	                	runOnUiThread(new Runnable() {
	                        public void run() {
	                        	try {
	                        		String text =  ProcessData.StringToByte(datareceiveString); // converting to String from byte Understandable by human
	                        		
	                        		 Log.d("text" , text+"");
	                        		 
	                        		 Log.d("text" , text.substring(text.length()-6,text.length()-4)+"");
	  	                       		
	                        		 
	                        		 
	                        		 // status byte: 01 = armed, 00 = disarmed
	                        		 String stat = text.substring(text.length()-6,text.length()-4);
	                        		 
	                        		 
	                        		 if(stat.equals("01")){
	                        			 new UpdateStatusTask().execute("ARM");
	                        		 }else if(stat.equals("00")){
	                        			 new UpdateStatusTask().execute("DISARM");
	                        		 }
	                        		 


	                        		// Clears the rowdata buffer when the reply contains this
	                        		// marker.
	                        		if(text.contains("111111$OBD-RT")){
	                        			rowdata = "";
	                              	}
	                              	
	                        	}
	                           catch (Exception e) {
	                           }
	                        }
	                    });
	                }
	               
	            
	           action.equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART");
	            
	            
	        }
	    };
	    
	    
		
	    /**
	     * Lists the five actions the receiver checks; the service must broadcast exactly these
	     * strings for this screen to react.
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

		private void showMessage(String msg) {
	        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	    }
		/**
		 * Unregisters before leaving and logs any exception, so the back navigation still happens;
		 * onDestroy unregisters again afterwards.
		 */
		@Override
		public void onBackPressed() {
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			super.onBackPressed();
		}

		@Override
		protected void onDestroy() {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
			super.onDestroy();
		}

}
