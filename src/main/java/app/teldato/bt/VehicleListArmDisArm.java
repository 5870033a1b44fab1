/*
 * Lists the vehicles the user can arm or disarm and sends the chosen command for the tapped row to
 * the server. onResume resets five parallel lists and starts VehicleListTask, which fills them
 * from the JSON reply and installs VehicleListAdapter. A row's button is dimmed and answers with a
 * permission dialog when its ArmDisarm flag is "false" and Home.Permisssion lacks "all". Otherwise
 * it calls sendCommand: at once when the UART service reports a Bluetooth connection, or after a
 * confirmation when it does not. SendCommandTask reports the outcome and closes the screen after a
 * non-empty reply.
 */
package app.teldato.bt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListArmDisArm extends AppCompatActivity {

    /**
     * Five lists filled in step by VehicleListTask, so index i in each describes the same vehicle;
     * the adapter takes its count from vehicleName.
     */
    ArrayList<String> vehicleName;
    ArrayList<String> PlateNumber;
    ArrayList<String> VehicleID;
    ArrayList<String> ArmType;
    ArrayList<String> ArmDisarm;
    ListView vList;
    /**
     * Reassigned by each task's onPreExecute; onPostExecute cancels the most recent one.
     */
    ProgressDialog pdlg;
    ImageView addVehicle;
    String deviceAddress = "";
    String Type = "";
    /**
     * Set from the "command" extra inside getView and read by sendCommand and the confirmation
     * message; "disarm" relabels the button.
     */
    String command = "";
    /**
     * Partner id read once in onCreate; here it only chooses which permission dialog to show.
     */
    String PartnerID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vList = (ListView) findViewById(R.id.listView1);
        addVehicle = (ImageView) findViewById(R.id.add_vehicle);
        SharedPreferences btPref = getSharedPreferences("DeviceData", MODE_PRIVATE);
        deviceAddress = btPref.getString("deviceAddress", "0");
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        PartnerID = sharedPreferences.getString("partnerId", "");
        Typeface typeface1 = Typeface.createFromAsset(getAssets(), "ColabReg.otf");
        TextView powered_by = (TextView) findViewById(R.id.powered_by_text);
        powered_by.setTypeface(typeface1);
        // Type controls the add button's visibility and is also sent as the type query parameter.
        Type = getIntent().getStringExtra("Type");
        addVehicle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),
                        VehcileEditor.class).putExtra("Mode", "new"));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        if (Type.equals("Edit")) {
            addVehicle.setVisibility(View.VISIBLE);
        } else {
            addVehicle.setVisibility(View.GONE);
        }
        // New lists on each resume, so the next fetch does not append to the rows from the
        // previous one.
        vehicleName = new ArrayList<>();
        PlateNumber = new ArrayList<>();
        VehicleID = new ArrayList<>();
        ArmType = new ArrayList<>();
        ArmDisarm = new ArrayList<>();
        CheckOnlineStatus newCOS = new CheckOnlineStatus(getApplicationContext());
        if (newCOS.isOnLine()) {
            new VehicleListTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "Please turn on data connection!",
                    Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }

    class VehicleListTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(VehicleListArmDisArm.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String PartnerID = "";
            PartnerID = sp.getString("partnerId", "");
            String user = sp.getString("user", "");
            // Type is appended as it is, while user and partner id pass through
            // AddFob.encodeParam; spaces left in the URL become %20 below.
            String url = "http://apps.fleet-portal.example/obdapp/getarmdisarmvehicle.aspx?type=" +
                    Type + "&username=" + AddFob.encodeParam(user) + "&partnerid=" + AddFob.encodeParam(PartnerID) + "&app=sekuritobd";
            Log.d("URL", url);
            HttpManager httpManager = new HttpManager();
            return httpManager.makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Vehicle list Response", s);
            pdlg.cancel();
            if (s != "" || s != null) {

                // These two plain-text replies mean there are no vehicles, so the empty-state view
                // and the add button are shown instead of the list.
                if (s.trim().equals("Please try again") || s.trim().equals("No Vehicle Found")) {
                    addVehicle.setVisibility(View.VISIBLE);
                    findViewById(R.id.no_vehicle).setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Each array element must carry all five keys. A missing key makes
                        // getString throw, the catch only logs it, and no adapter is set.
                        JSONArray array = new JSONArray(s);

                        for (int i = 0; i < array.length(); i++) {

                            JSONObject object = array.getJSONObject(i);
                            VehicleID.add(object.getString("VehicleID"));
                            vehicleName.add(object.getString("vehicleName"));
                            PlateNumber.add(object.getString("PlateNumber"));
                            ArmType.add(object.getString("ArmType"));
                            ArmDisarm.add(object.getString("ArmDisarm"));

                        }

                        findViewById(R.id.no_vehicle).setVisibility(View.GONE);
                        vList.setVisibility(View.VISIBLE);
                        vList.setAdapter(new VehicleListAdapter());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adapter over the parallel lists; getItem and getItemId return the position itself.
     */
    class VehicleListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vehicleName.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated per call, so alpha and label changes made below never carry
            // over to another row.
            View v = inflater.inflate(R.layout.vehicle_list_view, null);

            TextView name = (TextView) v.findViewById(R.id.textView1);
            TextView address = (TextView) v.findViewById(R.id.textView2);
            Button arm_disarm = (Button) v.findViewById(R.id.arm_disarm);
            arm_disarm.setVisibility(View.VISIBLE);
            // The "command" extra has to be present because equals is called on it. Any value
            // other than "disarm" keeps the layout's own label.
            command = getIntent().getStringExtra("command");
            if (command.equals("disarm")) {
                arm_disarm.setText("Disarm");
            }

            // A vehicle is blocked when the server flags it "false" and the permission string has
            // no "all". The click handler repeats the same test, so the dimming here is only
            // visual.
            if (ArmDisarm.get(position).equals("false") && !Home.Permisssion.contains("all")) {
                name.setAlpha(0.5f);
                address.setAlpha(0.5f);
                arm_disarm.setAlpha(0.5f);
            }
            name.setText(vehicleName.get(position));
            address.setText(PlateNumber.get(position));
            arm_disarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ArmDisarm.get(position).equals("false") && !Home.Permisssion.contains("all")) {

                        // Partner id "104" selects the email variant of the permission dialog,
                        // using the not_available_msg_arm_disarm_spanish text.
                        if (PartnerID.equals("104")) {
                            Message.PermissionDialogWithEmail(VehicleListArmDisArm.this,
                                    getString(R.string.not_available_msg_arm_disarm_spanish));
                        } else {
                            Message.PermissionDialog(VehicleListArmDisArm.this,
                                    getString(R.string.not_available_msg_arm_disarm));
                        }

                    } else {
                        // With a connected service the command goes out at once; otherwise the
                        // user confirms a remote send first. Both paths use the same HTTP request
                        // in sendCommand.
                        if (TeldaToUartService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            sendCommand(position);
                        } else {

                            new AlertDialog.Builder(VehicleListArmDisArm.this)
                                    .setIcon(R.drawable.sekurus_obd).setTitle("Confirmation")
                                    .setMessage("Device is not connected.\nDo you want to  send " + command
                                            + " command remotely ?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendCommand(position);
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();
                        }
                    }
                }
            });


            return v;
        }

    }

    /**
     * Builds the request for the vehicle at position with commandname=1; command goes in without
     * encoding. The partner id is read again from "MyPrefs" rather than taken from the field.
     */
    private void sendCommand(final int position) {
        SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String PartnerID = sp.getString("partnerId", "");
        String user = sp.getString("user", "");
        String url = "http://apps.fleet-portal.example/obdapp/SendArmDisarmcommand.aspx?vehicleid=" + AddFob.encodeParam(VehicleID.get(position)) +
                "&commandname=1&username=" + AddFob.encodeParam(user) + "&armdisarm=" + command + "&partnerid=" + AddFob.encodeParam(PartnerID);
        new SendCommandTask().execute(url);
    }

    class SendCommandTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(VehicleListArmDisArm.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Sending Command...");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            Log.d("Send Command URL", params[0]);
            HttpManager manager = new HttpManager();
            // The URL is used exactly as sendCommand built it; no %20 replacement is applied here.
            return manager.makeHttpRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                pdlg.cancel();
                // An empty or whitespace-only reply is the only failure case; any other text
                // counts as success, shows a toast and closes the screen. A null reply throws on
                // trim and reaches the catch, which shows the same error toast.
                if (s.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), "Command has been sent!",
                        Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Something went wrong!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
