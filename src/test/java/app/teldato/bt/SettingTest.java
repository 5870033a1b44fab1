/*
 * Exercises the Setting screen's rows against the back end from BackendTest. Each test opens a row
 * through setting(n) and fills the dialog or screen it brings up. It then polls with Wait.until
 * until a toast, a dialog or the back end's JSON records show the outcome. Tests share prefs, the
 * back end's users, vehicles, devices, fobs and commands, and static fields of Home,
 * TeldaToUartService and TeldaToLocationService.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Setting's rows that use the back end. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends BackendTest {
    private static final String DEVICE = "00:11:22:33:44:55";

    /**
     * Runs before each test. commit() writes synchronously, so the address is stored before any
     * screen reads it, and DEVICE is the key later looked up in backend.devices.
     */
    @Before
    public void session() {
        loggedIn();
        app.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).edit().putString("deviceAddress", DEVICE).commit();
    }

    /**
     * Rows arrive only after a back-end call posts back to the main looper, so this polls until
     * the list holds exactly count rows before returning it. Wait fails the test after its
     * time-out.
     */
    private static ListView listed(View list, int count) throws Exception {
        Wait.until(() -> rows((ListView) list) == count);
        return (ListView) list;
    }

    @Test
    public void vehicleEditorListsTheVehiclesOnlyWithPermission() throws Exception {
        open(Home.class, null);
        // Row 1 is checked against this static list, so the test waits until Home has stored the
        // fetched value.
        Wait.until(() -> Home.Permisssion.equals("3,17,23"));
        VehicleList editor = next(setting(1), VehicleList.class);
        View red = row(listed(editor.findViewById(R.id.listView1), 2), 1);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_vehicle).getVisibility());
        assertEquals("Red Car", shown(red, R.id.textView1));

        // With 17 dropped from the user's permissions and Home reopened, row 1 starts no activity
        // and shows a refusal dialog instead.
        backend.find(backend.users, "username", "driver").put("permission", "3,23");
        open(Home.class, null);
        Wait.until(() -> Home.Permisssion.equals("3,23"));
        assertEquals(null, shadowOf(setting(1)).getNextStartedActivity());
        assertEquals(app.getString(R.string.not_available_msg_vehicle_editor), message(dialog()));
        // With partnerId "104" the refusal comes in Spanish, read by a freshly opened Setting. Its
        // neutral button starts a mail intent.
        prefs.edit().putString("partnerId", "104").commit();
        Setting setting = setting(1);
        assertEquals(app.getString(R.string.not_available_msg_vehicle_editor_spanish), message(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent mail = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:admin@example.com", mail.getAction() + " " + mail.getDataString());
    }

    @Test
    public void timeIntervalIsStoredAndThePositionUploadedWhileConnected() throws Exception {
        // Row 3 asks for the interval; 1 replaces the default of 5 that getInt returns while the
        // key is absent.
        setting(3);
        ((EditText) dialog().findViewById(R.id.time)).setText("1");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("time_interval", 5));

        gpsAt(48.5, 2.25);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Setting the static state directly lets the location service run as if the device were
        // connected.
        TeldaToUartService.mConnectionState = BluetoothProfile.STATE_CONNECTED;
        ServiceController<TeldaToLocationService> service =
                Robolectric.buildService(TeldaToLocationService.class).create().startCommand(0, 1);
        // The service is destroyed in finally, so it is torn down even when the wait times out.
        try {
            Wait.until(() -> backend.tracks.length() == 1);
        } finally {
            service.destroy();
        }
        JSONObject track = backend.tracks.getJSONObject(0);
        assertEquals("860000000000101 48.5 2.25",
                track.get("unitid") + " " + track.get("Latitude") + " " + track.get("Longitude"));
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // that destroying the service cancelled its static timer.
        assertThrows(IllegalStateException.class, () -> TeldaToLocationService.timer.schedule(new TimerTask() {
            public void run() {}
        }, 0));

        // The static fields are set before the listener is built, and its bearing is compared as
        // the string it returns.
        MyLocationListener.latitude1 = 48.4;
        MyLocationListener.longitude1 = 2.25;
        assertEquals("340.44", new MyLocationListener(app).angleFromCoordinate());
    }

    @Test
    public void linkVehicleStoresItNamesTheDeviceAndUploadsItsAddress() throws Exception {
        // Clearing both ids leaves the link step as the only writer of the values checked at the
        // end.
        prefs.edit().putString("vehicle_id", "").putString("serial_no", "").commit();
        VehicleList link = next(setting(5), VehicleList.class);
        ListView list = listed(link.findViewById(R.id.listView1), 2);
        row(list, 1).findViewById(R.id.link).performClick();
        assertEquals("OBD device is not install in this vehicle", message(dialog()));
        row(list, 0).findViewById(R.id.link).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The wait covers both the toast and the new record keyed by DEVICE, which takes the
        // linked vehicle's name.
        Wait.until(() -> "vehicle linked succesfully".equals(toast()) && backend.devices.has(DEVICE));
        assertTrue(link.isFinishing());
        assertEquals(DEVICE, vehicle("101").getString("BtAddress"));
        assertEquals("Blue Van", backend.devices.getJSONObject(DEVICE).getString("name"));
        assertEquals("101 860000000000101", prefs.getString("vehicle_id", "") + " " + prefs.getString("serial_no", ""));
    }

    @Test
    public void mileageGoesToTheLinkedVehicleInKm() throws Exception {
        // With the unit set to Imperial the dialog asks for miles, and the value is converted
        // before sending. 10 miles is about 16.09 km, sent as 16.
        prefs.edit().putString("Unit", "Imperial").commit();
        setting(7);
        assertEquals(app.getString(R.string.enter_mileage_mile), shown(dialog().findViewById(R.id.textView2), R.id.textView2));
        ((EditText) dialog().findViewById(R.id.mileage)).setText("10");
        dialog().findViewById(R.id.ok).performClick();
        Wait.until(() -> "Command Sent Successfully".equals(toast()));
        JSONObject command = backend.commands.getJSONObject(0);
        assertEquals("101 111111*AT+MIL=16", command.get("vehicleid") + " " + command.get("command"));
    }

    @Test
    public void btNameIsStoredForTheDevice() throws Exception {
        setting(8);
        ((EditText) dialog().findViewById(R.id.bt_name)).setText("My Van");
        dialog().findViewById(R.id.ok).performClick();
        Wait.until(() -> "BT name updated successfully".equals(toast()));
        JSONObject device = backend.devices.getJSONObject(DEVICE);
        assertEquals("My Van 1", device.get("name") + " " + device.get("namebyuser"));
    }

    @Test
    public void fobsAreListedAddedAndEdited() throws Exception {
        // The list starts with one fob, and adding the same serial again is refused. A new serial
        // then adds a fob tied to a newly created driver, with key mode 1 and vehicle 101.
        FOB fobs = next(setting(9), FOB.class);
        assertEquals("0000A1B2C3D4", shown(row(listed(fobs.findViewById(R.id.foblist), 1), 0), R.id.textView2));
        fobs.findViewById(R.id.add_vehicle).performClick();
        AddFob add = next(fobs, AddFob.class);
        ((Switch) add.findViewById(R.id.new_driver)).setChecked(true);
        ((EditText) add.findViewById(R.id.driver_name_et)).setText("Kim Park");
        ((EditText) add.findViewById(R.id.fob_no)).setText("0000A1B2C3D4");
        add.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Key already added".equals(toast()));
        ((EditText) add.findViewById(R.id.fob_no)).setText("0000FFEE0011");
        add.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Added  Successfully!".equals(toast()));
        JSONObject fob = backend.find(backend.fobs, "SerialNumber", "0000FFEE0011");
        JSONObject driver = backend.find(backend.drivers, "DriverName", "Kim Park");
        assertEquals(driver.get("DriverId") + " 1 101", fob.get("DriverId") + " " + fob.get("DallasKeyMode") + " " + fob.get("VehicleID"));

        // Reopening loads both fobs. The edit screen fills its driver spinner with three entries
        // before any change, and its serial field is locked.
        FOB again = open(FOB.class, null);
        row(listed(again.findViewById(R.id.foblist), 2), 1).findViewById(R.id.edit).performClick();
        AddFob edit = next(again, AddFob.class);
        Wait.until(() -> ((Spinner) edit.findViewById(R.id.driverlist)).getCount() == 3);
        assertFalse(edit.findViewById(R.id.fob_no).isEnabled());
        ((Switch) edit.findViewById(R.id.trasport_mode)).setChecked(true);
        edit.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Updated Successfully!".equals(toast()));
        assertEquals(driver.get("DriverId") + " 0", fob.get("DriverId") + " " + fob.get("DallasKeyMode"));
    }
}
