/*
 * Lists device setting commands, sends the chosen one over the Bluetooth link held by
 * Home.mService, and interprets the device's replies. A row tap or the GPRS switch sets the shared
 * command and command_label fields and then calls sendCommand, which frames the hex text. Replies
 * arrive as local broadcasts at UARTStatusChangeReceiver, which buffers them in rowdata and
 * dispatches on the reply identifier. Fault-code replies are decoded, tagged with the current
 * location and posted by UploadErrorCodeTask, whose answer fills arrayAdapter and shareBody for
 * showErrorCodes. The receiver is registered in onCreate before the startup GPRS query goes out,
 * so that reply is caught.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingCommands extends Activity {
    public static final String TAG = "CommandList";

    /**
     * Single progress dialog shared by the send paths: sendWakeUpCommand shows or retitles it,
     * ShowPopup cancels it, and SendCommandTask replaces it with a new instance before showing.
     */
    ProgressDialog pdlg;
    /**
     * Stays null until UploadErrorCodeTask builds it from a server answer; showErrorCodes hands it
     * to the dialog, so that dialog is only shown after a successful upload.
     */
    ArrayAdapter arrayAdapter;
    CommandListAdapter adapter;
    String[] command_labels;
    /**
     * Indexed by list row position, so its order must follow the R.array.setting_commands labels.
     * Each entry is space-separated hex bytes that sendCommand places between the frame header and
     * the trailing 29.
     */
    String[] Commands = {"40 04 00 00 44", "00 05 00 01 01 05", "10 0A 00 02 01 01 18", "30 07 00 01 00 36", "30 06 00 01 01 36", "00 02 00 01 00 03"};//string array for Commands
    /**
     * Location sent with uploaded fault codes; they keep the last fix, or "0" if no fix was ever
     * read, because they are only overwritten when getLocation returns a non-null value.
     */
    String latitude = "0", longitude = "0", speed = "0", direction = "0";
    /**
     * Must be set before sendCommand is called. ShowPopup also compares it with "400", "500" and
     * "401" to pick a reply format, then clears it.
     */
    String command = "";
    /**
     * Used as the dialog title, and also read by the reply handler: a completed reply that matches
     * no identifier is decoded as firmware text only when this equals "Get Firmware Version".
     */
    String command_label = "";
    String previous = "";
    String commandPrefix = "";
    /**
     * Only ever set to true, by the 108A reply handler; getView reads it to pre-check the GPRS
     * switch.
     */
    boolean IS_GPRS_ON = false;
    public int rowid = 0;
    /**
     * Accumulates reply packets until one ends in 0x29; cleared after each completed response is
     * handled, or when handling a reply fails.
     */
    public String rowdata = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command_list);
        ListView listView = (ListView) findViewById(R.id.listView1);
        // Loaded before the adapter is created, because getCount and getView read this array for
        // the row count and text.
        command_labels = getResources().getStringArray(R.array.setting_commands);

        // Created here so sendWakeUpCommand always finds a dialog to show or retitle.
        pdlg = new ProgressDialog(SettingCommands.this);
        // Registration comes before QueryGPRS below, otherwise the reply to the startup query
        // could arrive with no receiver listening.
        service_init();
        adapter = new CommandListAdapter();
        listView.setAdapter(adapter);
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    //implementing setOnItemClickListener
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The tapped position indexes both arrays, so Commands needs an entry for
                        // every label position.
                        command_label = command_labels[position];
                        command = Commands[position];
                        // the GPRS row is driven by its switch instead
                        if (position != 2) {
                            sendCommand();
                        }

                    }
                });
        // Reads the device's GPRS state at startup; the 108A reply sets IS_GPRS_ON and redraws the
        // list so the switch matches.
        QueryGPRS();
    }//onCreate

    /**
     * Reuses row 2's label as the title and sends a fixed read command; for example sendCommand
     * turns it into "28 88 88 88 88 88 88 10 0A 00 01 00 1B 29".
     */
    private void QueryGPRS() {
        command_label = command_labels[2];
        command = "10 0A 00 01 00 1B";
        sendCommand();
    }

    /**
     * Shows or retitles the shared spinner, then writes the UTF-8 bytes of a fixed text command
     * through the byte-array write, unlike sendCommand, which passes a String; exceptions in
     * either step are caught and do not stop the method.
     */
    public void sendWakeUpCommand() {

        try {

            // When the dialog is already visible only its text is updated, so show is not called
            // again on the same dialog.
            if (pdlg.isShowing()) {
                pdlg.setTitle(command_label);
                pdlg.setMessage(getResources().getString(R.string.sending_command));
            } else {
                pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pdlg.setTitle(command_label);
                pdlg.setMessage(getResources().getString(
                        R.string.sending_command));
                pdlg.setCancelable(true);
                pdlg.show();
            }
        } catch (Exception e) {
        }

        try {

            String hexCommand = "111111AT004*";

            byte[] value;

            value = hexCommand.getBytes("UTF-8");
            Home.mService.writeRXCharacteristic(value);
            Log.d("Command", hexCommand + " transmitted  ");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Frames the current command as "28", six "88" bytes, the command and "29"; for example
     * command "00 05 00 01 01 05" is sent as "28 88 88 88 88 88 88 00 05 00 01 01 05 29". Any
     * change to command or command_label must happen before this call.
     */
    public void sendCommand() {
        String cmd = "28 88 88 88 88 88 88 " + command + " 29";
        Log.d("Command", cmd + " transmitted  ");
        Home.mService.writeRXCharacteristic(cmd);
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Built by UploadErrorCodeTask (vehicle details, time, then each code and description) and
     * sent as the text of the share intent.
     */
    String shareBody = "";

    /**
     * Shows the uploaded codes from arrayAdapter with no item click listener; Share opens a
     * chooser with shareBody as plain text, and cancel just dismisses.
     */
    private void showErrorCodes() {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.mipmap.icon);
        b.setTitle("Error Code");
        b.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSub = "Error Code";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
            }
        });
        b.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(arrayAdapter, null);
        b.show();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Log.d(TAG, "onDestroy()");
        // Also unregistered in onBackPressed, so a screen left through that path runs this a
        // second time for the same receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    /**
     * Differs from showMessage only by case: this one opens a modal AlertDialog with an Ok button,
     * while showMessage shows a short Toast.
     */
    private void ShowMessage(String msg) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sekurus_obd)
                .setTitle(getResources().getString(R.string.command_popup_title))
                .setMessage(msg).setNeutralButton("Ok", null).show();
    }

    /**
     * Picks the text by the command value and expects resp to contain "=", since every branch
     * except "401" indexes split("=")[1]. For command "400" and resp "X=12,P0133*" the text after
     * "=" is cut at "*" to "12,P0133", giving "Code No. : 12" and "Fault Code : P0133"; "500"
     * needs four comma-separated fields after "=".
     */
    public void ShowPopup(String resp) {
        String response = "";
        if (command.equals("400")) {
            response = resp.split("=")[1].split("\\*")[0];
            response = "Code No. : " + response.split(",")[0]
                    + "\n\nFault Code : " + response.split(",")[1];
        } else if (command.equals("500")) {
            response = resp.split("=")[1].split("\\*")[0];
            response = "Protocol Name is " + response.split(",")[0]
                    + "\n\nmodule SN is " + response.split(",")[1]
                    + "\n\nHardware Verion is " + response.split(",")[2]
                    + "\n\nSoftware Version is " + response.split(",")[3];
        }
        else if (command.equals("401")) {
            if (resp.contains("OK"))
                response = getResources().getString(R.string.faut_code_success_msg);
            else
                response = getResources().getString(R.string.faut_code_unsuccess_msg);
        } else {
            response = resp.split("=")[1];
            response = command_label.replace("", "") + " is " + response;
        }
        // Cleared so a later reply is not formatted with this command's rule; the spinner is then
        // cancelled before the result dialog opens.
        command = "";
        pdlg.cancel();
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sekurus_obd)
                .setTitle(getResources().getString(R.string.command_popup_title))
                .setMessage(response).setNeutralButton("Ok", null).show();
    }

    /**
     * Asks the server to relay a command for the device whose Bluetooth address is stored.
     */
    class SendCommandTask extends AsyncTask<String, String, String> {
        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         *
         * onPreExecute method displays a progress dialog when sending
         * command
         */
        @Override
        protected void onPreExecute() {
            // A new dialog replaces pdlg each run, so later cancel calls act on this instance.
            pdlg = new ProgressDialog(SettingCommands.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setTitle(command_label);
            pdlg.setMessage(getResources().getString(
                    R.string.sending_command));
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences sharedPref1 = getSharedPreferences("MyPrefs",
                    MODE_PRIVATE);
            // Missing preference values become "" for the partner and "0" for the device address;
            // spaces in the final URL are encoded as %20 before the request.
            String partnerId = sharedPref1.getString("partnerId", "");
            String url = "http://apps.tracker-host.example/obdservice/getsimnumberbyBTaddress.aspx?cmd=111111RELAY&type=android&btaddress="
                    + getSharedPreferences("DeviceData", MODE_PRIVATE).getString(
                    "deviceAddress", "0") + "&partnerid=" + partnerId;
            Log.d("SendCommand URL", url);
            return new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                Log.d(" Response", response);
                pdlg.cancel();
                if (response != "" && response != null) {
                    // Success is only the exact trimmed text "command sent successfully"; any
                    // other answer, or an exception while handling it, shows the failure toast.
                    if (response.trim().equals("command sent successfully")) {
                        Toast.makeText(getApplicationContext(),
                                "Command sent succesfully", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Command not sent succesfully",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Command not sent succesfully",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "Command not sent succesfully",
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        }// onPostExecute ends
    }// background thread ends

    /**
     * Expects five parameters in this order: joined fault codes, latitude, longitude, speed and
     * direction, as passed at the execute call in the reply handler. Profile fields come from
     * MyPrefs, with "" for any missing value, and every value goes through AddFob.encodeParam.
     */
    class UploadErrorCodeTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         *
         * doInBackground uploads the fault codes and returns the
         * server's response
         */
        @Override
        protected String doInBackground(String... input) {

            SharedPreferences sharedPref = getSharedPreferences("MyPrefs",MODE_PRIVATE);
            String partnerId = sharedPref.getString("partnerId", "");
            String serailNo = sharedPref.getString("serial_no", "");
            String username = sharedPref.getString("user", "");
            String make = sharedPref.getString("make", "");
            String vehicleId = sharedPref.getString("vehicle_id", "");

            String upFaultCode = "http://apps.tracker-host.example/obdservice/Upload_GetErrorcodediscription.aspx?code="
                    + AddFob.encodeParam(input[0])
                    + "&make="
                    + AddFob.encodeParam(make)
                    + "&vehicleid="
                    + AddFob.encodeParam(vehicleId)
                    + "&latitiude="
                    + AddFob.encodeParam(input[1])
                    + "&longitude="
                    + AddFob.encodeParam(input[2])
                    + "&speed="
                    + AddFob.encodeParam(input[3])
                    + "&direction=" + AddFob.encodeParam(input[4])
                    + "&username="
                    + AddFob.encodeParam(username)
                    + "&serialnumber="
                    + AddFob.encodeParam(serailNo) + "&partnerid=" + AddFob.encodeParam(partnerId);

            Log.d("URL Upload Error code", upFaultCode);
            return new HttpManager().makeHttpRequest(upFaultCode);
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                Log.d("Response", response);
                // The literal "No Discription Found" is treated as no result and shows nothing;
                // any other non-null answer must parse as a JSON array of objects with Code and
                // Description, else the catch shows "please try again".
                if (response != null && !response.trim().equals("No Discription Found")) {
                    JSONArray mainArray = new JSONArray(response);
                    SharedPreferences sharedPref = getSharedPreferences(
                            "MyPrefs", MODE_PRIVATE);

                    String vehicleName = sharedPref.getString("vehicle_name",
                            "");
                    String vehicleMake = sharedPref.getString("make", "");
                    String regNo = sharedPref.getString("plate_no", "");
                    String vehicleModel = sharedPref.getString("model", "");

                    Date currentTime = Calendar.getInstance().getTime();
                    System.out.println("Current time => " + currentTime);

                    // Day, short month name, year and 12-hour time with AM/PM marker, in the
                    // device's default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
                    String date = sdf.format(currentTime);
                    // Assigned, not appended, so each upload replaces the previous share text
                    // instead of adding to it.
                    shareBody = "Vehicle Name : " + vehicleName;
                    shareBody += "\nPlate Number : " + regNo;
                    shareBody += "\nMake : " + vehicleMake;
                    shareBody += "\nModel : " + vehicleModel;
                    shareBody += "\nDate : " + date;
                    // A fresh adapter each time, so the dialog lists only this response's codes;
                    // it opens only when the array held at least one object.
                    arrayAdapter = new ArrayAdapter<String>(
                            SettingCommands.this,
                            android.R.layout.simple_list_item_1);

                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject codeObj = mainArray.getJSONObject(i);
                        String code = codeObj.getString("Code");
                        String desc = codeObj.getString("Description");
                        arrayAdapter.add(code + " | " + desc);
                        shareBody += "\n\nCode : " + codeObj.getString("Code");
                        shareBody += "\nDescription : " + codeObj.getString("Description");
                    }

                    if (!arrayAdapter.isEmpty()) {
                        showErrorCodes();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(SettingCommands.this,"please try again ",Toast.LENGTH_SHORT).show();
            }
        }// onPostExecute ends
    }// background thread ends

    /**
     * Each action is tested by a separate if, and every one that touches rowdata, dialogs or the
     * adapter runs on the UI thread, so rowdata is only read and written there.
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

            if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                        Log.d(TAG, "UART_DISCONNECT_MSG");
                        // Closes the shared service, then onBackPressed unregisters this receiver
                        // and finishes the screen.
                        Home.mService.close();
                        onBackPressed();
                    }
                });
            }

            if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {

                // Called once services are discovered; the data-available handling below depends
                // on the device's replies being delivered as notifications.
                Home.mService.enableTXNotification();
            }

            if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {

                // Captured as final so the UI-thread runnable can read it.
                final String datareceiveString = intent.getStringExtra("app.sekur.it.EXTRA_DATA");

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The result is treated as hex text: its last two characters decide
                            // whether the response is complete. A result shorter than two
                            // characters makes substring throw, and the catch clears rowdata.
                            String text = ProcessData
                                    .StringToByte(datareceiveString);
                            Log.d("text", text + "");
                            // a packet ending in 0x29 completes the buffered response
                            if (text.substring(text.length() - 2,
                                    text.length()).equals("29")) {
                                // The closing packet is appended first, so the identifier checks
                                // below see the whole buffered response.
                                rowdata += text;


                                // The fixed reply identifiers are checked in this order, and the
                                // first match wins. Those before the fault codes are matched only
                                // where a reply's command stands, after the 14 character header,
                                // as a fault code can hold the same digits.
                                if (rowdata.startsWith("4084", 14)) {
                                    ShowMessage("Command for Pairing RFID wireless relay sent successfully!");
                                } else if (rowdata.startsWith("0085", 14)) {
                                    ShowMessage("Command for Request device reboot sent successfully!");
                                } else if (rowdata.startsWith("108A", 14)) {
                                    Log.d("rowdata", rowdata.substring(rowdata.length() - 6, rowdata.length() - 4));
                                    // Keeps just the two characters before the last four; for
                                    // example a buffer ending "011829" leaves "01", which marks
                                    // GPRS as on and redraws the list. Any other value leaves the
                                    // switch as it was.
                                    rowdata = rowdata.substring(rowdata.length() - 6, rowdata.length() - 4);
                                    if (rowdata.equals("01")) {
                                        IS_GPRS_ON = true;
                                        adapter.notifyDataSetChanged();
                                    }
                                } else if (rowdata.contains("3087")) {
                                    Log.d("rowdata", rowdata.substring(22, rowdata.length() - 4));
                                    // Drops the first 22 characters and the last 4, keeping only
                                    // the code payload. For example a payload "013300C12300" is
                                    // read in 6-character steps as "0133" and "C123", joined as
                                    // "|P0133|U0123" and trimmed to "P0133|U0123". A payload whose
                                    // length leaves fewer than 4 characters at a step makes
                                    // substring throw and the buffer is cleared.
                                    rowdata = rowdata.substring(22, rowdata.length() - 4);
                                    Log.d("rowdata", ">>" + rowdata);
                                    if (rowdata.equals("")) {
                                        ShowMessage("No Fault Code Found!");
                                        // rowdata is already empty here, so returning before the
                                        // reset at the end of this branch chain leaves nothing
                                        // buffered.
                                        return;
                                    }
                                    String faultCodes = "";
                                    String faultCode = "";

                                    // each fault code takes 4 hex digits followed by a 2 digit separator
                                    for (int i = 0; i < rowdata.length(); i += 6) {
                                        faultCode = rowdata.substring(i, i + 4);

                                        // The top bits pick the system letter and the rest stays four
                                        // hex digits. For example 0xC123 gives U0123, 0x4100 gives
                                        // C0100 and 0x0133 gives P0133.
                                        int intCode = Integer.parseInt(faultCode, 16);
                                        Log.d("code hash", ">>" + intCode);
                                        if (intCode >= Integer.parseInt("C000", 16)) {
                                            intCode = intCode - Integer.parseInt("C000", 16);
                                            faultCode = "U" + (String.format("%04X", intCode));
                                        } else if (intCode >= Integer.parseInt("8000", 16)) {
                                            intCode = intCode - Integer.parseInt("8000", 16);
                                            faultCode = "B" + (String.format("%04X", intCode));
                                        } else if (intCode >= Integer.parseInt("4000", 16)) {
                                            intCode = intCode - Integer.parseInt("4000", 16);
                                            faultCode = "C" + (String.format("%04X", intCode));
                                        } else {
                                            faultCode = "P" + faultCode;
                                        }
                                        faultCodes += "|" + faultCode;
                                    }
                                    // Strips the leading "|" that each loop pass adds before its
                                    // code.
                                    if (faultCodes.length() > 1)
                                        faultCodes = faultCodes.substring(1);
                                    Log.d("faultCodes", ">>" + faultCodes);

                                    MyLocationListener gps = new MyLocationListener(SettingCommands.this);
                                    // May return null; the fields below are only overwritten when
                                    // it does not, so a missing fix reuses the previous values.
                                    Location loc = gps.getLocation();

                                    if (loc != null) {
                                        latitude = String.valueOf(loc.getLatitude());
                                        longitude = String.valueOf(loc.getLongitude());
                                        speed = String.valueOf(loc.getSpeed());
                                        direction = String.valueOf(loc.getBearing());
                                    }

                                    // Argument order must match the input indices read in
                                    // UploadErrorCodeTask.doInBackground.
                                    new UploadErrorCodeTask().execute(faultCodes, latitude, longitude, speed, direction);

                                } else if (rowdata.contains("3086")) {
                                    ShowMessage("Command for Clear the engine system's fault code sent successfully!");
                                } else if (command_label.equals("Get Firmware Version")) {
                                    Log.d("rowdata", rowdata.substring(22, rowdata.length() - 4));
                                    rowdata = rowdata.substring(22, rowdata.length() - 4);
                                    StringBuilder output = new StringBuilder();
                                    for (int i = 0; i < rowdata.length(); i += 2) {
                                        String str = rowdata.substring(i, i + 2);
                                        output.append((char) Integer.parseInt(str, 16));
                                    }
                                    Log.d("hex output", output + "");
                                    ShowMessage("firmware version is " + output);
                                }
                                // Reset after every completed response, whichever branch ran, so
                                // the next reply starts an empty buffer.
                                rowdata = "";

                            } else {
                                // A packet not ending in 29 is only buffered; nothing is shown
                                // until the closing packet arrives.
                                rowdata += text;
                            }

                        } catch (Exception e) {
                            rowdata = "";
                        }

                    }// run

                });

            }


            if (action
                    .equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART")) {
            }

        }
    };


    /**
     * One row per label; getItem and getItemId both return the row position itself.
     */
    class CommandListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return command_labels.length;
        }

        @Override
        public Object getItem(int pos) {
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View arg1, ViewGroup parent) {
            View v = arg1;

            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new view is inflated on every call and arg1 is not reused, so each redraw after
            // notifyDataSetChanged starts with an unchecked switch and no listener.
            v = vi.inflate(R.layout.commandlist_view, null);

            TextView textView = (TextView) v.findViewById(R.id.command);
            Switch switch_gprs = (Switch) v.findViewById(R.id.switch_gprs);

            textView.setText(command_labels[position]);
            // Only row 2 makes its switch visible; the listener below is attached to every row's
            // switch regardless.
            if (position == 2) {
                switch_gprs.setVisibility(View.VISIBLE);
                if (IS_GPRS_ON)
                    switch_gprs.setChecked(true);
            }
            // Attached after the setChecked call above, so pre-checking the switch from IS_GPRS_ON
            // does not fire this listener and send a command.
            switch_gprs
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Sets the label and one of two fixed commands for the checked or
                            // unchecked state, then sends it at once.
                            command_label = command_labels[position];
                            if (b)
                                command = "10 0A 00 02 01 01 18";
                            else
                                command = "10 0A 00 02 01 00 19";
                            sendCommand();
                        }
                    });

            return v;
        }
    }

    /**
     * Unregisters the receiver at once; onDestroy does it too, for leaving the screen any other way.
     */
    public void onBackPressed() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }

        // finish is called before super.onBackPressed, after the receiver is unregistered, so no
        // further replies reach this screen.
        finish();
        super.onBackPressed();

    }

    private void service_init() {
        // Uses the local broadcast manager, so only broadcasts sent through it within this app
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Holds the five action strings that onReceive compares against; an action added on one side
     * must be added on the other. DEVICE_DOES_NOT_SUPPORT_UART is received but handled with no
     * action.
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
}
