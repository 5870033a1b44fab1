/*
 * Lets the user register a fob key for the vehicle saved in preferences, or change the mode and
 * driver of an existing fob. onCreate starts DriverList to fill the driver spinner from the
 * server, then initView reads the launching intent, fills in the form in edit mode and wires the
 * switches and buttons. The switch listeners keep the shared fields mode and isdriverexist in step
 * with the screen. The add button sends these fields, with the typed fob number, through
 * AddFobMod, or through UpdateFob when the intent carried a title. All three tasks build a GET URL
 * from preferences and the shared fields, use the one progress dialog field pdlg, and close the
 * screen on a success reply.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFob extends AppCompatActivity {
    private Switch existing_driver, new_driver, trasport_mode, arm_mode;
    private Spinner driver_lv;
    private EditText fob_no, driver_name_et;
    private Button add_tv, read_fob;
    private ProgressDialog pdlg;
    /**
     * mode is "1" for arm and "0" for transport; isdriverexist is "1" when a driver is picked from
     * the spinner and "0" when a new name is typed. A non-null toolbarname marks edit mode for the
     * add button, and dallasKeyId identifies the fob that UpdateFob changes.
     */
    private String fob, mode = "1", isdriverexist = "0", toolbarname, dallasKeyId;
    /**
     * Request code used both when starting the scanner and when matching its reply in
     * onActivityResult.
     */
    int REQUESTQRCODE = 1;
    String serialno = "";
    /**
     * Parallel lists filled by DriverList in the same loop, so one spinner position indexes both:
     * the name is the label and the id is what gets sent.
     */
    final ArrayList<String> DriverNames = new ArrayList<>();
    final ArrayList<String> DriverIds = new ArrayList<>();
    private String driverName = "", driverId = "";

    /**
     * URL-encodes one query value as UTF-8, turning a space into "+" (for example "John Smith"
     * becomes "John+Smith"). String.valueOf turns null into the text "null", so a missing
     * preference or extra is sent as that word rather than throwing. UTF-8 support is required of
     * every Java platform, so the catch branch returning the raw text is not expected to run.
     */
    static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fob);

        // The Up arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The driver list is requested before the views are looked up. Its onPostExecute runs
        // later on the main thread, after onCreate returns, so by then initView has set driver_lv
        // and driverId.
        new DriverList().execute();
        initView();
    }

    private void initView() {
        existing_driver = (Switch) findViewById(R.id.existing_driver);
        new_driver = (Switch) findViewById(R.id.new_driver);
        trasport_mode = (Switch) findViewById(R.id.trasport_mode);
        arm_mode = (Switch) findViewById(R.id.arm_mode);

        driver_lv = (Spinner) findViewById(R.id.driverlist);
        fob_no = (EditText) findViewById(R.id.fob_no);
        driver_name_et = (EditText) findViewById(R.id.driver_name_et);
        add_tv = (Button) findViewById(R.id.add_tv);
        read_fob = (Button) findViewById(R.id.read_fob);

        // "MyPrefs" holds the session values (vehicle name and id, device serial, partner,
        // company, user) that the tasks also read.
        SharedPreferences prefs = this.getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        Log.d("sp...", "" + prefs.getString("serial_no", ""));

        ((TextView) findViewById(R.id.link_vehicle)).setText(prefs.getString("vehicle_name", ""));
        Intent intent = getIntent();
        String barcode = intent.getStringExtra("barcodeResult");

        // The launching intent must carry a "mode" extra. When it is "edit", the fob number,
        // title, key id, driver and mode are taken from the other extras.
        if (intent.getStringExtra("mode").equals("edit")) {
            fob_no.setText(barcode);
            toolbarname = intent.getStringExtra("title");
            dallasKeyId = intent.getStringExtra("DallasKeyId");
            String serialNo = intent.getStringExtra("SerialNo");
            String DallasKeyMode = intent.getStringExtra("DallasKeyMode");
            driverName = intent.getStringExtra("DriverName");
            driverId = intent.getStringExtra("DriverId");

            // A driver id means the fob is already linked. The form switches to the
            // existing-driver spinner, fixes the fob number to the stored serial and hides the
            // scan button, so only the driver and mode can change.
            if (driverId != null) {
                isdriverexist = "1";

                existing_driver.setChecked(true);
                new_driver.setChecked(false);
                driver_lv.setVisibility(View.VISIBLE);
                driver_name_et.setVisibility(View.GONE);
                fob_no.setText(serialNo);
                fob_no.setEnabled(false);
                read_fob.setVisibility(View.GONE);
                add_tv.setText(R.string.upload1);
            }

            // Only "0" changes the form; any other or missing value keeps the default arm setting,
            // with mode "1".
            if (DallasKeyMode != null) {
                if (DallasKeyMode.equalsIgnoreCase("0")) {
                    mode = "0";
                    trasport_mode.setChecked(true);
                    arm_mode.setChecked(false);
                }
            }

            // The text of the title extra is not shown. Its presence alone sets the action bar
            // title and makes the add button run UpdateFob.
            if (toolbarname != null)
                getSupportActionBar().setTitle("Update Fob");

        }

        // The two driver switches work as a pair: each listener sets the other to the opposite
        // state. That call fires the other listener, which sets this switch back to the state it
        // already has. CompoundButton only notifies on a real change, so the exchange stops after
        // one round. Visibility is reset first and then set per branch, so the spinner shows for
        // an existing driver and the text box for a new one.
        existing_driver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                driver_name_et.setVisibility(View.VISIBLE);
                driver_lv.setVisibility(View.GONE);

                if (isChecked) {
                    new_driver.setChecked(false);
                    driver_name_et.setVisibility(View.GONE);
                    driver_lv.setVisibility(View.VISIBLE);
                    isdriverexist = "1";
                } else {
                    new_driver.setChecked(true);
                    isdriverexist = "0";
                }
            }
        });

        new_driver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                driver_name_et.setVisibility(View.GONE);
                driver_lv.setVisibility(View.VISIBLE);
                if (isChecked) {
                    isdriverexist = "0";
                    existing_driver.setChecked(false);
                    driver_name_et.setVisibility(View.VISIBLE);
                    driver_lv.setVisibility(View.GONE);
                } else {
                    existing_driver.setChecked(true);
                    isdriverexist = "1";
                }


            }
        });

        // Same pairing for transport and arm: whichever switch is on decides mode, "0" for
        // transport and "1" for arm.
        trasport_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mode = "0";
                    arm_mode.setChecked(false);
                } else {
                    mode = "1";
                    arm_mode.setChecked(true);
                }

            }
        });

        arm_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    trasport_mode.setChecked(false);
                    mode = "1";
                } else {
                    trasport_mode.setChecked(true);
                    mode = "0";
                }


            }
        });

        // The fob number is always required, and a typed driver name only when isdriverexist is
        // "0". The update task runs when toolbarname is set, otherwise the add task. Both read the
        // shared fields at the moment they build their URL.
        add_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fob = fob_no.getText().toString();
                if (fob.length() == 0)
                    fob_no.setError("This field is required");
                else {
                    if (isdriverexist.equals("0")) {
                        driverName = driver_name_et.getText().toString();
                        if (driverName.length() == 0)
                            driver_name_et.setError("This field is required");
                        else {
                            if (toolbarname != null)
                                new UpdateFob().execute();
                            else
                                new AddFobMod().execute();
                        }
                        Log.e("drivernameif", driverName);
                    } else {
                        if (toolbarname != null)
                            new UpdateFob().execute();
                        else
                            new AddFobMod().execute();
                    }
                }

            }
        });

        read_fob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner hands its value back through onActivityResult under the extra "fob".
                Intent intent = new Intent(getApplicationContext(), Scanner.class);
                startActivityForResult(intent, REQUESTQRCODE);

            }
        });

        fob_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        driver_lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                driverName = DriverIds.get(position);
                // The id is read from DriverIds because that list is index-aligned with the names
                // shown in the spinner.
                driverId = DriverIds.get(position);
                Log.d("driverId", driverId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply to the scan request changes the fob field. If reading the extra throws,
        // for example when no data came back, a toast is shown and the field is left as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUESTQRCODE) {
                try {
                    fob_no.setText(data.getStringExtra("fob"));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Invalid QR code", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Fetches the drivers for the stored company, partner and user, and fills the spinner and the
     * parallel lists from the reply.
     */
    class DriverList extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            // pdlg is shared by all three tasks. Each creates a new dialog here and cancels the
            // one the field holds when it finishes.
            pdlg = new ProgressDialog(AddFob.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            Log.e("inbackground", "inbackground");

            SharedPreferences prefs = getSharedPreferences("MyPrefs",
                    Context.MODE_PRIVATE);
            String partnerId = prefs.getString("partnerId", "");
            String userName = prefs.getString("user", "");
            String companyId = prefs.getString("companyId", "");


            // Values from preferences are encoded; the app parameter is a fixed literal.
            String url = "http://apps.fleetservice.example/teldatoOBD/getdriverbyusername.aspx?companyid=" + encodeParam(companyId) +
                    "&partnerid=" + encodeParam(partnerId) +
                    "&username=" + encodeParam(userName) +
                    "&app=sekuritobd";

            Log.d("URL ObdVehicleData", "" + url);


            // The reply text is returned to onPostExecute, which runs on the main thread.
            String json = new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
            Log.d("driverList", json);
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("Vehicle list Response", result);
            pdlg.cancel();
            // The two plain-text replies mean no data and leave the spinner empty. Any other reply
            // is parsed as a JSON array of objects with DriverName and DriverId. A parse error
            // skips setting the adapter.
            if (result != null && !result.isEmpty()) {
                if (result.trim().equals("Please try again")) {
                } else if (result.trim().equals("No Vehicle Found")) {
                } else {
                    try {

                        JSONArray driverListArray = new JSONArray(result);
                        for (int i = 0; i < driverListArray.length(); i++) {
                            JSONObject jobj = driverListArray.getJSONObject(i);
                            DriverNames.add(jobj.getString("DriverName"));
                            DriverIds.add(jobj.getString("DriverId"));
                        }

                        ArrayAdapter<String> driverAdapter = new ArrayAdapter<String>(AddFob.this, android.R.layout.simple_spinner_item, DriverNames);
                        driverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        driver_lv.setAdapter(driverAdapter);
                        // In edit mode the spinner is moved to the linked driver. indexOf returns
                        // -1 for an id that is not in the list. Because of the > 0 check, any
                        // result that is not above zero leaves the spinner on its first entry.
                        if (getIntent().getStringExtra("mode").equals("edit")) {
                            int driver_pos = DriverIds.indexOf(driverId);
                            if (driver_pos > 0) {
                                driver_lv.setSelection(driver_pos);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Registers a new fob for the vehicle and device serial stored in preferences.
     */
    class AddFobMod extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            pdlg = new ProgressDialog(AddFob.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            Log.e("inbackground", "inbackground");

            SharedPreferences prefs = getSharedPreferences("MyPrefs",
                    Context.MODE_PRIVATE);
            String partnerId = prefs.getString("partnerId", "");
            String userName = prefs.getString("user", "");
            String companyId = prefs.getString("companyId", "");
            String vehicleId = prefs.getString("vehicle_id", "");
            String serialno = prefs.getString("serial_no", "");


            // mode and isdriverexist are always "0" or "1" and so go unencoded. drivername carries
            // the typed name, or for an existing driver whatever the spinner listener last stored
            // in driverName.
            String url = "http://apps.fleetservice.example/teldatoOBD/addfobkey.aspx?companyid=" + encodeParam(companyId) +
                    "&partnerid=" + encodeParam(partnerId) +
                    "&fob=" + encodeParam(fob) +
                    "&drivername=" + encodeParam(driverName) +
                    "&mode=" + mode +
                    "&isdriverexist=" + isdriverexist +
                    "&vehicleid=" + encodeParam(vehicleId) +
                    "&deviceserialnumber=" + encodeParam(serialno) +
                    "&app=sekuritobd";

            Log.d("URLObdVehicleData", "" + url);


            String json = new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
            Log.d("addFobMode", json);
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("addedfobResponse", result);
            pdlg.cancel();
            // Two known failure texts are shown as toasts and keep the form open. Any other
            // non-empty reply counts as success. A null or empty reply only cancels the dialog.
            if (result != null && !result.isEmpty()) {
                if (result.trim().equals("Please try again")) {
                    Toast.makeText(AddFob.this,
                            result, Toast.LENGTH_SHORT)
                            .show();
                } else if (result.trim().equals("FOB Key already added")) {
                    Toast.makeText(AddFob.this,
                            result, Toast.LENGTH_SHORT)
                            .show();
                } else {

                    Toast.makeText(AddFob.this,
                            "FOB Added  Successfully!", Toast.LENGTH_SHORT)
                            .show();

                    // The screen closes only after the server's reply is accepted as success.
                    AddFob.this.finish();

                }
            }

        }
    }

    /**
     * Changes the mode and driver of the fob whose id came from the edit intent.
     */
    class UpdateFob extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

            pdlg = new ProgressDialog(AddFob.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            SharedPreferences prefs = getSharedPreferences("MyPrefs",
                    Context.MODE_PRIVATE);
            String partnerId = prefs.getString("partnerId", "");
            String userName = prefs.getString("user", "");
            String companyId = prefs.getString("companyId", "");
            String vehicleId = prefs.getString("vehicle_id", "");
            String serialno = prefs.getString("serial_no", "");

            // Unlike the add request, this sends the fob id rather than the number. drivername
            // holds the typed name for a new driver and the driver id for an existing one, for
            // example "Alex" with isdriverexist "0" or "17" with "1".
            String url = "http://apps.fleetservice.example/teldatoOBD/updatefobmode.aspx?companyid=" + encodeParam(companyId) +
                    "&partnerid=" + encodeParam(partnerId) +
                    "&fobid=" + encodeParam(dallasKeyId) +
                    "&drivername=" + encodeParam(isdriverexist.equals("0") ? driverName : driverId) +
                    "&mode=" + mode +
                    "&isdriverexist=" + isdriverexist +
                    "&vehicleid=" + encodeParam(vehicleId) +
                    "&deviceserialnumber=" + encodeParam(serialno) +
                    "&app=sekuritobd";

            Log.d("URLObdUpdateData", "" + url);


            return new HttpManager().makeHttpRequest(url.replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pdlg.cancel();
            // A null or empty reply gets a retry message. Only the exact text "Record updated
            // successfully", after trimming, closes the screen; any other reply is shown as it is.
            if (result == null || result.isEmpty()) {
                Toast.makeText(AddFob.this,
                        "Server not responding\n" +
                                "Please try after sometime"
                        , Toast.LENGTH_SHORT)
                        .show();
            } else if (result.trim().equals("Record updated successfully")) {

                Toast.makeText(AddFob.this,
                        "FOB Updated Successfully!", Toast.LENGTH_SHORT)
                        .show();

                AddFob.this.finish();

            } else {

                Toast.makeText(AddFob.this,
                        result, Toast.LENGTH_SHORT)
                        .show();

            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back and returns to the previous screen; other items go to the
        // default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
