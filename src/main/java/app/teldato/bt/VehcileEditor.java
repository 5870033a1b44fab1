/*
 * onCreate reads the Mode extra. In edit mode it copies the VehicleModel's fields and id into the
 * form; otherwise the id stays empty. Save requires a name, then SaveVehicleTask sends each field
 * through AddFob.encodeParam, together with the stored user and partner id, as one GET. The reply
 * decides the outcome: "success" closes the screen, an empty reply means no answer, and any other
 * text is shown as is.
 */
package app.teldato.bt;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.teldato.bt.model.VehicleModel;


/** Adds a vehicle (Mode "new") or edits the VehicleModel given as "item" (Mode "edit") on the back end. */
public class VehcileEditor extends AppCompatActivity {

    EditText name, plate, make, model, year, color, vin, serial;
    /**
     * Empty for a new vehicle and the item's id in edit mode; it goes out as the vehicleid
     * parameter.
     */
    String vehicleId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        name = (EditText) findViewById(R.id.vehicle_name);
        plate = (EditText) findViewById(R.id.plate_number);
        make = (EditText) findViewById(R.id.make);
        model = (EditText) findViewById(R.id.model);
        year = (EditText) findViewById(R.id.year);
        color = (EditText) findViewById(R.id.color);
        vin = (EditText) findViewById(R.id.vin);
        serial = (EditText) findViewById(R.id.serial_number);

        // Mode is compared to "edit"; any other value, such as "new", takes the add branch.
        if (getIntent().getStringExtra("Mode").equals("edit")) {
            getSupportActionBar().setTitle(R.string.title_edit_vehicle);
            // The item arrives as a Serializable extra and is cast back to VehicleModel.
            VehicleModel item = (VehicleModel) getIntent().getSerializableExtra("item");
            vehicleId = item.getVehicleID();
            name.setText(item.getVehicleName());
            plate.setText(item.getPlateNumber());
            make.setText(item.getMake());
            model.setText(item.getModel());
            year.setText(item.getYear());
            color.setText(item.getColors());
            vin.setText(item.getVIN());
            serial.setText(item.getSerialNo());
        } else {
            getSupportActionBar().setTitle(R.string.title_add_vehicle);
        }

        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is required; the other fields may go out empty.
                if (name.getText().toString().trim().length() == 0)
                    name.setError("This field is required");
                else
                    new SaveVehicleTask().execute();
            }
        });
    }

    class SaveVehicleTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message.startProgress(VehcileEditor.this);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The user and partnerId keys are read from MyPrefs; missing keys become empty
            // strings.
            SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String url = "http://apps.fleet-portal.example/obdapp/addupdatevehicle.aspx" +
                    "?vehicleid=" + AddFob.encodeParam(vehicleId) +
                    "&usernick=" + AddFob.encodeParam(name.getText().toString()) +
                    "&platenumber=" + AddFob.encodeParam(plate.getText().toString()) +
                    "&make=" + AddFob.encodeParam(make.getText().toString()) +
                    "&model=" + AddFob.encodeParam(model.getText().toString()) +
                    "&year=" + AddFob.encodeParam(year.getText().toString()) +
                    "&color=" + AddFob.encodeParam(color.getText().toString()) +
                    "&vin=" + AddFob.encodeParam(vin.getText().toString()) +
                    "&serialnumber=" + AddFob.encodeParam(serial.getText().toString()) +
                    "&username=" + AddFob.encodeParam(sp.getString("user", "")) +
                    "&partnerid=" + sp.getString("partnerId", "") + "&app=sekuritobd";
            Log.d("URL addupdatevehicle", url);
            HttpManager httpManager = new HttpManager();
            // HttpManager returns "" on any HTTP error or exception, which onPostExecute reports
            // as no response.
            return httpManager.makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Message.stopProgress();
            Log.d("Response", s);
            // The reply is trimmed before the comparison, so surrounding whitespace or a trailing
            // newline still counts as success.
            if (s.trim().equals("success")) {
                Toast.makeText(getApplicationContext(), "Vehicle saved successfully",
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (s.trim().length() == 0) {
                Toast.makeText(getApplicationContext(), "Server not responding\nPlease try after sometime",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Any other reply text is shown to the user as it came back.
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
