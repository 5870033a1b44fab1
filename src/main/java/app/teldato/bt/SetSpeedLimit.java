/*
 * Prefills the field from the SpeedLimit extra. Save rejects an empty entry and otherwise runs
 * SpeedLimitTask. The task shows the shared spinner and sends a GET with the vehicle and unit ids
 * from the launching intent, the limit and the stored partner id. It then closes the spinner and
 * finishes on a reply of exactly "success" (spaces trimmed), or stays open with an error toast.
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

/** Shows a vehicle's speed limit (extras SpeedLimit, unitId, vehicleId) and stores a new one on the back end. */
public class SetSpeedLimit extends AppCompatActivity {

    EditText speedLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_speed_limit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        speedLimit = (EditText) findViewById(R.id.speed_limit);
        speedLimit.setText(getIntent().getStringExtra("SpeedLimit"));

        ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a field holding only spaces counts as empty.
                String limit = speedLimit.getText().toString().trim();
                if (limit.length() == 0)
                    speedLimit.setError("This field is required");
                else
                    new SpeedLimitTask().execute(limit);
            }
        });
    }

    class SpeedLimitTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message.startProgress(SetSpeedLimit.this);
        }

        @Override
        protected String doInBackground(String... strings) {
            // partnerId is read from MyPrefs; if it is absent it goes out as an empty parameter.
            SharedPreferences sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            String url = "http://apps.fleet-portal.example/obdapp/setspeedlimit.aspx" +
                    "?vehicleid=" + getIntent().getStringExtra("vehicleId") +
                    "&unitid=" + getIntent().getStringExtra("unitId") +
                    "&speedlimit=" + strings[0] +
                    "&partnerid=" + sp.getString("partnerId", "") + "&app=sekuritobd";
            Log.d("URL setspeedlimit", url);
            // Runs on the background thread. An HTTP error or exception comes back as an empty
            // string, which onPostExecute treats as a failure.
            return new HttpManager().makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The spinner is closed before the reply is checked, so it also goes away on failure.
            Message.stopProgress();
            Log.d("Response", s);
            if (s.trim().equals("success")) {
                Toast.makeText(getApplicationContext(), "Speed limit saved successfully",
                        Toast.LENGTH_SHORT).show();
                // The screen finishes only after a confirmed save; on failure the user can retry.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Speed limit not saved!\nPlease try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
