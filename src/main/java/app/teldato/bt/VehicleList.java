/*
 * Fetches the user's vehicles from a remote server and lists them, with controls set by the "Type"
 * intent extra: "Edit" shows the add button and per-row edit icons, "Link" shows link icons, and
 * "SpeedLimit" shows each limit and opens SetSpeedLimit when a row is tapped. onResume starts
 * VehicleListTask, whose onPostExecute parses the JSON reply into vehicleList and installs
 * VehicleListAdapter. Linking a vehicle saves its details to "MyPrefs" and the local Database,
 * then starts ChangeBTNameTask and UploadBtaddressTask. When the latter gets "OK" back, it marks
 * the app as linked and closes the screen.
 */
package app.teldato.bt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.teldato.bt.model.VehicleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleList extends AppCompatActivity {

    /**
     * Rows behind the adapter; cleared before each parse so that repeated onResume fetches replace
     * the list rather than append to it.
     */
    ArrayList<VehicleModel> vehicleList = new ArrayList<VehicleModel>();
    ListView vList;
    /**
     * Shared by VehicleListTask and UploadBtaddressTask; each onPreExecute replaces it, so an
     * onPostExecute cancels whichever dialog was created last.
     */
    ProgressDialog pdlg;
    ImageView addVehicle;
    /**
     * Bluetooth address saved under "DeviceData", or "0" when none is stored. A row whose
     * BtAddress equals it is treated as the current vehicle, and this is the address uploaded when
     * linking.
     */
    String deviceAddress = "";
    /**
     * Mode taken from the launching intent; onResume and getView call equals on it, so the extra
     * has to be supplied.
     */
    String Type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vList = (ListView) findViewById(R.id.listView1);
        addVehicle = (ImageView) findViewById(R.id.add_vehicle);
        SharedPreferences btPref = getSharedPreferences("DeviceData", MODE_PRIVATE);
        deviceAddress = btPref.getString("deviceAddress", "0");
        Typeface typeface1 = Typeface.createFromAsset(getAssets(), "ColabReg.otf");
        TextView powered_by = (TextView) findViewById(R.id.powered_by_text);
        powered_by.setTypeface(typeface1);
        Type = getIntent().getStringExtra("Type");
        // Opens the editor with Mode "new". The button is shown only in Edit mode or when the
        // server reports no vehicles.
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
        // The toolbar up arrow, enabled in onCreate, behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the list is fetched again after the editor or
        // SetSpeedLimit closes.
        if (Type.equals("Edit")) {
            addVehicle.setVisibility(View.VISIBLE);
        } else {
            addVehicle.setVisibility(View.GONE);
        }
        CheckOnlineStatus newCOS = new CheckOnlineStatus(getApplicationContext());
        if (newCOS.isOnLine()){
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
            pdlg = new ProgressDialog(VehicleList.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both values come from "MyPrefs"; an absent key gives an empty parameter, and the
            // request is still sent.
            SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String user = "", PartnerID = "";
            PartnerID = sp.getString("partnerId", "");
            user = sp.getString("user", "");
            String url = "http://apps.fleet-portal.example/obdapp/getvehiclebyusernamejson.aspx" +
                    "?username=" + AddFob.encodeParam(user) + "&partnerid=" + AddFob.encodeParam(PartnerID) + "&app=sekuritobd";
            Log.d("URL ObdVehicleData", url);
            HttpManager httpManager = new HttpManager();
            // Any space still in the assembled URL becomes %20; the returned body is handed to
            // onPostExecute.
            return httpManager.makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Vehicle list Response", s);
            // The spinner is dismissed before branching, so it closes for every kind of reply,
            // including unparsable ones.
            pdlg.cancel();
            if (s != "" || s != null) {

                // These two plain-text replies mean there is no list. The empty-state view and the
                // add button are shown whatever the mode.
                if (s.trim().equals("Please try again") || s.trim().equals("No Vehicle Found")) {
                    addVehicle.setVisibility(View.VISIBLE);
                    findViewById(R.id.no_vehicle).setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Any other reply must be a JSON array of objects. A missing key makes
                        // getString throw, the catch only logs it, and no adapter is set for that
                        // response.
                        JSONArray array = new JSONArray(s);

                        vehicleList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            VehicleModel vm = new VehicleModel();
                            // Maps server keys onto the model: UserNick becomes the display name
                            // and GVIMEI the serial number. The other keys carry over under
                            // similar names.
                            vm.setVehicleID(object.getString("VehicleID"));
                            vm.setVehicleName(object.getString("UserNick"));
                            vm.setPlateNumber(object.getString("PlateNumber"));
                            vm.setTypeId(object.getString("TypeId"));
                            vm.setSerialNo(object.getString("GVIMEI"));
                            vm.setModel(object.getString("ModelName"));
                            vm.setYear(object.getString("ModelYear"));
                            vm.setMake(object.getString("Make"));
                            vm.setColors(object.getString("Color"));
                            vm.setVIN(object.getString("VIN"));
                            vm.setBtAddress(object.getString("BtAddress"));
                            vm.setTimezone(object.getString("Timezone"));
                            vm.setStaterrelay(object.getString("staterrelay"));
                            vm.setSVR(object.getString("SVR"));
                            vm.setInstallationType(object.getString("InstallationType"));
                            vm.setOverspeed(object.getString("overspeed"));
                            vm.setAutoArm(object.getString("autoarm"));
                            vm.setVibrationLevel(object.getString("vibration"));
                            vehicleList.add(vm);
                        }

                        findViewById(R.id.no_vehicle).setVisibility(View.GONE);
                        vList.setVisibility(View.VISIBLE);
                        // A new adapter binds the ListView to the refilled vehicleList.
                        vList.setAdapter(new VehicleListAdapter());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adapter over vehicleList; getItem and getItemId both return the position, so handlers read
     * vehicleList directly.
     */
    class VehicleListAdapter extends BaseAdapter {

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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not used. Visibility and
            // listeners set below therefore start from the layout's defaults each time.
            View v = inflater.inflate(R.layout.vehicle_list_view, null);

            final LinearLayout oneRow = (LinearLayout) v.findViewById(R.id.linear_layout);
            TextView name = (TextView) v.findViewById(R.id.textView1);
            TextView address = (TextView) v.findViewById(R.id.textView2);
            TextView speed = (TextView) v.findViewById(R.id.speed_limit);
            ImageView link = (ImageView) v.findViewById(R.id.link);
            ImageView edit = (ImageView) v.findViewById(R.id.edit);

            // final so that the click listeners below capture this row's model.
            final VehicleModel item = vehicleList.get(position);

            // In every mode, the row for the vehicle already tied to the saved device address
            // rewrites the current-vehicle keys in "MyPrefs" each time it is drawn. In Link mode
            // it is also highlighted.
            if (deviceAddress.equals(item.getBtAddress())) {
                SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("vehicle_id", "" + item.getVehicleID());
                editor.putString("serial_no", "" + item.getSerialNo());
                editor.putString("make", "" + item.getMake());
                editor.putString("model", "" + item.getModel());
                editor.putString("vehicle_name", "" + item.getVehicleName());
                editor.putString("plate_no", "" + item.getPlateNumber());
                // commit writes synchronously, so the keys are stored before getView returns.
                editor.commit();
                if (Type.equals("Link")) {
                    oneRow.setBackgroundColor(Color.parseColor("#4c85fd"));
                }
            }

            // Only the control for the current mode is made visible; any other Type value shows
            // just the name and the serial number.
            if (Type.equals("Link")) {
                link.setVisibility(View.VISIBLE);
            } else if (Type.equals("Edit")) {
                edit.setVisibility(View.VISIBLE);
            } else if (Type.equals("SpeedLimit")) {
                speed.setVisibility(View.VISIBLE);

                speed.setText("Speed Limit is " + item.getOverspeed());
                // In SpeedLimit mode, tapping anywhere on the row opens SetSpeedLimit with this
                // vehicle's current limit, serial number and vehicle id.
                oneRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), SetSpeedLimit.class)
                                .putExtra("SpeedLimit", item.getOverspeed())
                                .putExtra("unitId", item.getSerialNo())
                                .putExtra("vehicleId", item.getVehicleID()));
                    }
                });
            }

            name.setText(item.getVehicleName());
            // The second text line shows the serial number, not an address.
            address.setText(item.getSerialNo());
            // The link icon is made visible only in Link mode, so this listener fires only there.
            link.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only vehicles whose TypeId equals "33" can be linked. Every other TypeId
                    // gets an informational alert, and nothing is saved.
                    if (item.getTypeId().equals("33")){
                        new AlertDialog.Builder(VehicleList.this)
                                .setTitle("Confirmation")
                                .setMessage("Do you want to link this vehicle to OBD device ?")
                                .setIcon(R.drawable.sekurus_obd)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Writes the same keys as the highlighted-row branch in
                                        // getView, now for the chosen vehicle. The "" + prefix
                                        // turns each value into a String, so a null getter result
                                        // is stored as the text "null".
                                        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("vehicle_id", "" + item.getVehicleID());
                                        editor.putString("serial_no", "" + item.getSerialNo());
                                        editor.putString("make", "" + item.getMake());
                                        editor.putString("model", "" + item.getModel());
                                        editor.putString("vehicle_name", "" + item.getVehicleName());
                                        editor.putString("plate_no", "" + item.getPlateNumber());
                                        editor.commit();

                                        // Records the pairing locally with the serial number, the
                                        // device address and the vehicle details.
                                        Database db = new Database(getApplicationContext());
                                        db.insert(item.getSerialNo(), deviceAddress, item.getVehicleName(),
                                                item.getPlateNumber(), item.getVIN(), item.getYear(),
                                                item.getMake(), item.getModel(), item.getColors());
                                        // Both tasks start with execute(), which on the default
                                        // executor runs them one after another in submission
                                        // order. Only UploadBtaddressTask's reply decides whether
                                        // linking succeeded.
                                        new ChangeBTNameTask().execute(item.getVehicleName());
                                        new UploadBtaddressTask().execute(item.getVehicleID(), item.getSerialNo());
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }else {
                        new AlertDialog.Builder(VehicleList.this)
                                .setTitle("Alert")
                                .setMessage("OBD device is not install in this vehicle")
                                .setIcon(R.drawable.sekurus_obd)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    }

                }
            });

            // Opens the editor in edit mode with the row's model attached. putExtra with a model
            // object requires VehicleModel to be Serializable or Parcelable.
            edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(),
                            VehcileEditor.class).putExtra("Mode", "edit").putExtra("item", item));
                }
            });


            return v;
        }

    }

    /**
     * Reports the link to the server. strings[0] is the vehicle id and strings[1] the serial
     * number; they are sent with the partner and company ids from "MyPrefs" and the deviceAddress
     * field.
     */
    class UploadBtaddressTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(VehicleList.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);

            String PartnerID = "", CompanyID = "";
            PartnerID = sp.getString("partnerId", "");
            CompanyID = sp.getString("companyId", "");
            String url = "http://apps.fleet-portal.example/obdapp/UploadBtaddress.aspx" +
                    "?vehicleid=" + AddFob.encodeParam(strings[0]) + "&partnerid=" + AddFob.encodeParam(PartnerID) + "&companyid=" + AddFob.encodeParam(CompanyID) +
                    "&serialnumber=" + AddFob.encodeParam(strings[1]) + "&btaddress=" + AddFob.encodeParam(deviceAddress) + "&bttype=android";

            Log.d("URL UploadBtaddress", url);
            HttpManager httpManager = new HttpManager();
            return httpManager.makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {

                Log.d("Response", s);
                pdlg.cancel();
                // Only a trimmed reply of exactly "OK" counts as success; it sets "Linked" to
                // "true" and finishes the activity. Any other reply leaves the list open so the
                // user can try again.
                if (s.trim().equals("OK")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Linked", "true");
                    editor.commit();
                    Toast.makeText(getApplicationContext(), "vehicle linked succesfully",
                            Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    Toast.makeText(getApplicationContext(), "vehicle not linked succesfully!" +
                                    "\nPlease try again",
                            Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Registers the vehicle name passed as params[0] against the Bluetooth address with
     * namebyuser=0; its reply is only logged.
     */
    class ChangeBTNameTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences btPref = getSharedPreferences("DeviceData", MODE_PRIVATE);
            // Reads the address again from "DeviceData" with an empty-string default, unlike the
            // field, which defaults to "0".
            String deviceAddress = btPref.getString("deviceAddress", "");
            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String PartnerID = sharedPreferences.getString("partnerId", "");
            String url = "http://apps.fleet-portal.example/add_updateBtaddress.aspx?btaddress=" + AddFob.encodeParam(deviceAddress)
                    + "&name=" + AddFob.encodeParam(params[0]) + "&namebyuser=0&partnerid=" +
                    AddFob.encodeParam(PartnerID) + "&app=sekuritobd";

            Log.d("Url=", params[0]);
            HttpManager httpManager = new HttpManager();
            return httpManager.makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("Response", s);

        }
    }

}
