/*
 * Reads a vehicle's details and coordinates from the launching Intent's extras and parses the
 * latitude and longitude into lat and lng. The home button opens Login and finishes this screen.
 */
package app.teldato.bt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

public class SimpleMap extends FragmentActivity {
	Double lat, lng;	
	String VehicleName = "";
	String VehicleRegistration = "";
	String Time = "";
	String Reason = "";
	String Speed = "";
	String ImageURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_map);

		Intent in = getIntent();
		VehicleName = in.getStringExtra("vehicle_name");
		VehicleRegistration = in.getStringExtra("vehicle_registration");
		Time = in.getStringExtra("time");
		Reason = in.getStringExtra("reason");
		Speed = in.getStringExtra("speed");
		ImageURL = in.getStringExtra("image_url");
		String lati = in.getStringExtra("latitude");
		String lngi = in.getStringExtra("longitude");

		Log.d("lati", " " + lati);
		Log.d("lngi", " " + lngi);
		Log.d("ImageURL", ">>" + ImageURL);

		// The caller must send both coordinates as numeric text; a missing extra or non-numeric
		// text makes parseDouble throw and the activity fails in onCreate.
		lat = Double.parseDouble(lati);
		lng = Double.parseDouble(lngi);
		// Opens Login from the application context and finishes this screen.
		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), Login.class));
				finish();
			}
		});

		lat = Double.parseDouble(lati);
		lng = Double.parseDouble(lngi);
	}
}
