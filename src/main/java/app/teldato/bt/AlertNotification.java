/*
 * Shows one alert that arrives as a JSON string in the "msg" intent extra, with buttons to close
 * it or to see it on the map. onCreate parses the JSON into fields, fills the text views and wires
 * both buttons. The map button forwards the fields to SimpleMap and closes this screen.
 */
package app.teldato.bt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertNotification extends Activity {

    /**
     * Each field starts as an empty string. Values read before a parse failure stay set; later
     * ones stay empty.
     */
    String VehicleName = "", VehicleRegistration = "", Time = "", Alertreason = "", Speed = "", ImageURL = "", latitude = "", longitude = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_notification);

        String msg = getIntent().getStringExtra("msg");
        Log.d("msg", " " + msg);
        // getString throws JSONException for any missing key. That skips the rest of the block,
        // including the button listeners, so the screen stays blank and both buttons do nothing.
        try {
            JSONObject json = new JSONObject(msg);
            Log.d("VehicleNickname", " " + json.getString("VehicleNickname"));
            VehicleName = json.getString("VehicleNickname");
            VehicleRegistration = json.getString("VehicleRegistration");
            Alertreason = json.getString("Alertreason");
            Speed = json.getString("Speed");
            Time = json.getString("Time");
            ImageURL = json.getString("imageurl");
            latitude = json.getString("latitude");
            longitude = json.getString("longitude");
            ((TextView) findViewById(R.id.vehicle_name)).setText("" + VehicleName);
            ((TextView) findViewById(R.id.vehicle_reg)).setText("" + VehicleRegistration);
            ((TextView) findViewById(R.id.reason)).setText("" + Alertreason);
            ((TextView) findViewById(R.id.speed)).setText(Speed + " kmh");
            ((TextView) findViewById(R.id.time)).setText("" + Time);


            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.view_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(getApplicationContext(), SimpleMap.class)
                            .putExtra("latitude", latitude)
                            .putExtra("longitude", longitude)
                            .putExtra("vehicle_name", VehicleName)
                            .putExtra("vehicle_registration", VehicleRegistration)
                            .putExtra("time", Time)
                            .putExtra("reason", Alertreason)
                            .putExtra("speed", Speed)
                            .putExtra("image_url", ImageURL));
                    // Finishing after starting the map means Back from the map skips this screen.
                    finish();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
