/*
 * Lists calibration commands and sends each one as a framed hex string to the device over the
 * Bluetooth UART service held in Home.mService. Tapping a row stores its label and payload, then
 * either sends a fixed frame or, for the first row, asks for a fuel level and sends a frame
 * carrying that number. Replies arrive as local broadcasts; UARTStatusChangeReceiver joins the
 * chunks into one frame, and ParseResponse decodes it according to the command last chosen and
 * shows the result in a dialog. The receiver is registered in onCreate and unregistered on back or
 * on destroy.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;

public class Calibration extends Activity {
	public static final String TAG = "CommandList";
	protected static final int UART_PROFILE_CONNECTED = 20;
	protected static final int UART_PROFILE_DISCONNECTED = 21;
	protected static final int STATE_OFF = 10;
	protected static final int REQUEST_SELECT_DEVICE = 1;
	protected static final int REQUEST_ENABLE_BT = 2;

	ProgressDialog pdlg;
	protected int mState = UART_PROFILE_DISCONNECTED;
	protected BluetoothAdapter mBtAdapter = null;
	String[] CommandsLabels;
	String command = "", command_label = "", previous = "";
	int rowid = 0;
	/**
	 * Holds chunks of the current reply until one ends with 29; it is reset after each parsed
	 * frame.
	 */
	String rowdata = "";
	int listIndex = 0;

	/**
	 * Payloads spliced into the frame by sendCommand, one per list row in the same order as the
	 * Calibration_Command labels; row 0's entry is never sent but selects the fuel branch in
	 * ParseResponse.
	 */
	String Commands[] = { "001D", "06 35", "07 34","08 3B", "09 3A",
			"14 27", "15 26","16 25",
			"17 24",
			"18 2B", "19 2A", "1A 3D14", "1B 3D15" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command_list);

		ListView list = (ListView) findViewById(R.id.listView1);

		service_init();
		CommandsLabels = getResources().getStringArray(
				R.array.Calibration_Command);

		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"ColabReg.otf");
		TextView text = (TextView) findViewById(R.id.powered_by_text);
		text.setTypeface(myTypeface);

		list.setAdapter(new CommandListAdapter());

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row indexes both CommandsLabels and Commands, so a label array longer than
				// Commands gives an out-of-range error on tap.
				listIndex = position;
				command_label = CommandsLabels[position];
				command = Commands[position];
				if(position==0)
					showpopup();
				else sendCommand();
			}
		});
	}

	public void sendCommand()
	{
		// For example, row 1 gives "28 88 88 88 88 88 88 30 01 00 02 06 35 29"; the reply is
		// decoded later against the same command field, so that field must not change before the
		// answer arrives.
		String value = "28 88 88 88 88 88 88 30 01 00 02 "+command+" 29";
		Log.d("Command", value + " transmitted  ");
		Home.mService.writeRXCharacteristic(value);
	}
	public void showpopup(){
	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
     LayoutInflater factory = getLayoutInflater();
     final View view = factory.inflate(R.layout.fuel_calibration_popup, null);
     final EditText  fuel_level      = (EditText) view.findViewById(R.id.fuel_level);
     builder.setTitle("Set Fuel Level");
     builder.setIcon(R.drawable.clock);
     builder.setView(view);
     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface dialog, int which) {
	         if(!fuel_level.getText().toString().equals("")){
		        try{
			         // The number is written in lowercase hex, padded to eight digits, and XORed
			         // with 0x19 to give a two-digit trailing byte. For 50, "32" becomes
			         // "00000032", and 0x32 XOR 0x19 = 0x2b, giving "... 01 00000032 2b 29". A
			         // negative or non-numeric entry, or one too large for an int, throws, so the
			         // catch shows a toast and reopens the dialog.
			         String repeat ="00000000";
			         String hex = repeat+Integer.toString(Integer.parseInt(fuel_level.getText().toString()), 16);
		        	 repeat = hex.substring(hex.length()-8,hex.length());	
			         String sub = "00"+new BigInteger("19", 16).xor(new BigInteger(repeat, 16)).toString(16);
	                 sub=sub.substring(sub.length()-2,sub.length());
			         String value = "28 88 88 88 88 88 88 00 1D 00 05 01 "+repeat+" "+sub+" 29";
					 Log.d("Command", value + " transmitted  ");
					 Home.mService.writeRXCharacteristic(value); 
		        } catch (Exception e) {
		    	 Toast.makeText(getApplicationContext(), "Invalid fuel value!" , Toast.LENGTH_SHORT).show();
		    	 showpopup();
		         }
	         }
	        else{
	         // An empty field also reopens the dialog, so the user keeps being asked until a valid
	         // number is given or Cancel is pressed.
	         Toast.makeText(getApplicationContext(), "Invalid fuel value!" , Toast.LENGTH_SHORT).show();
	         showpopup();
	        }
         }
     });
     builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int i) {
             //dismiss
       
         }
     });

     AlertDialog dialog = builder.create();
     dialog.show();
	}

	private void service_init() {
		// Registered on the local broadcast manager, so only intents sent within the app reach the
		// receiver; it stays registered until onBackPressed or onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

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

			// A disconnect closes the shared service and leaves the screen through onBackPressed,
			// which also unregisters this receiver.
			if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_DISCONNECT_MSG");
						Home.mService.close();
						onBackPressed();
					}
				});
			}

			if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
				// Unlike the other branches this runs directly on the broadcast thread, enabling
				// notifications on the shared service.
				Home.mService.enableTXNotification();
			}

			if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {
				final String datareceiveString = intent
						.getStringExtra("app.sekur.it.EXTRA_DATA");
				// Chunk handling runs on the UI thread, so rowdata and the dialogs in
				// ParseResponse are touched from one thread; a chunk shorter than two characters
				// throws inside the try and is dropped without being appended.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							String text = ProcessData.StringToByte(datareceiveString);
							Log.d("text", "" + text);
							// a frame ends with 29; collect chunks until then
							if (text.substring(text.length() - 2, text.length())
									.equals("29")) {
								rowdata = rowdata + text;
								Log.d("text inside", "" + rowdata);
								ParseResponse(rowdata);
								rowdata = "";
							} else
								rowdata = rowdata + text;
						} catch (Exception e) {
							
						}
					}
				});
			}
			if (action.equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART")) {

			}
		}
	};

	protected static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("app.sekur.it.ACTION_GATT_CONNECTED");
		intentFilter.addAction("app.sekur.it.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("app.sekur.it.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	class CommandListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return CommandsLabels.length;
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
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.commandlist_view, null);
			TextView command = (TextView) rowView.findViewById(R.id.command);
			command.setText(CommandsLabels[position]);
			return rowView;
		}
	}

	private void ParseResponse(String data) {
		try{
		String result = "";
		// The first 22 and last 4 characters are removed, then the pairs 3D15, 3D14 and 3D00 are
		// turned back into 28, 29 and 3D. The fuel branch joins the first pair with each later
		// pair that is not "00" and reads the result as hex litres, so "2D000000" gives 45.
		data = data.substring(22, data.length()-4).replaceAll("3D15", "28").replaceAll("3D14", "29").	replaceAll("3D00", "3D");
			if (command.equals("001D")) {
				result = data.substring(0, 2);
				if (!data.substring(2, 4).equals("00"))
					result += data.substring(2, 4);
				if (!data.substring(4, 6).equals("00"))
					result += data.substring(4, 6);
				if (!data.substring(6, 8).equals("00"))
					result += data.substring(6, 8);
				String out = "Your fuel leve set suucessfully";
				out += "\nFule level is : "+Integer.parseInt(result,16) + " ltr";
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.sekurus_obd)
						.setTitle(
								getResources().getString(
										R.string.command_popup_title))
						.setMessage(out)
						.setNeutralButton(getResources().getString(R.string.ok),
								null).show();
			} else {
				Log.d("data", ">>"+data);
				// Other commands start from the second pair; a non-zero value v becomes (v − 128)
				// × 100 / 128 with integer division, so "C0" (192) gives 64 × 100 / 128 = 50 %,
				// while zero shows only a success message.
				result = data.substring(2, 4);
				if (!data.substring(4, 6).equals("00"))
					result += data.substring(4, 6);
				if (!data.substring(6, 8).equals("00"))
					result += data.substring(6, 8);
				if (!data.substring(8, 10).equals("00"))
					result += data.substring(8, 10);
				Log.d("result1", "" + result);
				int res = Integer.parseInt(result, 16);
				Log.d("result2", "" + res);
				if (res != 0) {
					res = (res - 128);
					res = res * 100 / 128;
					Log.d("result3", "" + res);
					String out = command_label
							+ " sent successfully\n" +"result : "+ res + " %";
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.sekurus_obd)
							.setTitle(
									getResources().getString(
											R.string.command_popup_title))
							.setMessage(out)
							.setNeutralButton(getResources().getString(R.string.ok),
									null).show();
				} else {
					String out = command_label + " sent successfully";
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.sekurus_obd)
							.setTitle(
									getResources().getString(
											R.string.command_popup_title))
							.setMessage(out)
							.setNeutralButton(getResources().getString(R.string.ok),
									null).show();
				}
			}
		} catch (Exception e) {
			// A frame too short for these substrings, or a non-hex value, throws here and no
			// dialog is shown.
			e.printStackTrace();
		}
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	public void ShowPopup(String str) {
		// ***** Show result pop up
		String out = "";
		if (command.equals("009") && listIndex == 1) {
			out = getResources().getString(R.string.callibration_message);
		} else if (command.equals("006") || command.equals("007")) {
			// Takes the text between the first "=" and the next "*" and shows its two
			// comma-separated values, so "X=12,34*" under command "006" shows n1 = 12% and n3 =
			// 34% on two lines; a reply without "=" or without a comma throws.
			String res = str.split("=")[1];
			res = res.split("\\*")[0];
			out = "n1 = " + res.split(",")[0] + "%\nn3 = "
					+ res.split(",")[1] + "%";
		} else if (command.equals("008") || command.equals("009")) {
			String res = str.split("=")[1];
			res = res.split("\\*")[0];
			out = "n2 = " + res.split(",")[0] + "%\nn4 = "
					+ res.split(",")[1] + "%";
		} else if (command.equals("036") || command.equals("037")
				|| command.equals("038") || command.equals("039")
				|| command.equals("040") || command.equals("041")
				|| command.equals("042") || command.equals("043")) {
			String res = str.split("=")[1];
			res = res.split("\\*")[0];
			out = "Equivalent ratio = " + res.split(",")[0] + "\nvoltage = "
					+ res.split(",")[1] + " V";
		}

		command = "";
		pdlg.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.sekurus_obd).setTitle(getResources().getString(R.string.command_popup_title)).setMessage(out)
				.setNeutralButton(getResources().getString(R.string.ok), null).show();
	}

	@Override
	public void onBackPressed() {
		try {
			// Unregisters before finishing so no further broadcasts reach a closing screen;
			// onDestroy unregisters again.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					UARTStatusChangeReceiver);
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		}
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				UARTStatusChangeReceiver);
		super.onDestroy();
	}
}
