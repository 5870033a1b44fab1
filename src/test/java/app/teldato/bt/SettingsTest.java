package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 22, 26 and 27 of Setting: time interval with the position upload, mileage, BT name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTest {
    private static final String DEVICE = "00:11:22:33:44:55";

    @Before
    public void session() {
        loggedIn();
        app.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).edit().putString("deviceAddress", DEVICE).commit();
    }

    @Test
    public void timeIntervalIsStoredAndThePositionUploadedWhileConnected() throws Exception {
        setting(3);
        AlertDialog popup = dialog();
        ((EditText) popup.findViewById(R.id.time)).setText("1");
        press(popup, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("time_interval", 5));
        assertEquals("Time Interval set successfully for 1 minnutes!", toast());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled("gps", true);
        Location here = new Location("gps");
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        shadowOf(locations).setLastKnownLocation("gps", here);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TeldaToUartService.mConnectionState = BluetoothProfile.STATE_CONNECTED;
        Robolectric.buildService(TeldaToLocationService.class).create().startCommand(0, 1);
        try {
            Wait.until(() -> backend.tracks.length() == 1);
        } finally {
            TeldaToLocationService.timer.cancel();
        }
        JSONObject track = backend.tracks.getJSONObject(0);
        assertEquals("860000000000101", track.getString("unitid"));
        assertEquals("48.5", track.getString("Latitude"));
        assertEquals("2.25", track.getString("Longitude"));
    }

    @Test
    public void mileageGoesToTheLinkedVehicleInKm() throws Exception {
        prefs.edit().putString("Unit", "Imperial").commit();
        setting(7);
        AlertDialog popup = dialog();
        assertEquals(app.getString(R.string.enter_mileage_mile), ((TextView) popup.findViewById(R.id.textView2)).getText());
        ((EditText) popup.findViewById(R.id.mileage)).setText("10");
        popup.findViewById(R.id.ok).performClick();
        Wait.until(() -> "Command Sent Successfully".equals(toast()));
        JSONObject command = backend.commands.getJSONObject(0);
        assertEquals("101", command.getString("vehicleid"));
        assertEquals("111111*AT+MIL=16", command.getString("command"));
    }

    @Test
    public void btNameIsStoredForTheDevice() throws Exception {
        setting(8);
        AlertDialog popup = dialog();
        ((EditText) popup.findViewById(R.id.bt_name)).setText("My Van");
        popup.findViewById(R.id.ok).performClick();
        Wait.until(() -> "BT name updated successfully".equals(toast()));
        assertEquals("My Van", backend.devices.getJSONObject(DEVICE).getString("name"));
        assertEquals("1", backend.devices.getJSONObject(DEVICE).getString("namebyuser"));
    }
}
