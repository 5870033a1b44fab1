package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.teldato.bt.model.VehicleModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16, 20, 24 and 32: panic, the vehicle editor's list and permission, link vehicle, remote arm. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void panicStartsAndStopsTheSiren() throws Exception {
        for (String state : new String[] {"Enable", "Disable"}) {
            VehicleListPanic panic = open(VehicleListPanic.class, null);
            ListView list = panic.findViewById(R.id.listView1);
            Wait.until(() -> rows(list) == 1);
            assertEquals("Blue Van", text(row(list, 0)));
            row(list, 0).performClick();
            assertEquals(app.getString(state.equals("Enable") ? R.string.popup_panic_start : R.string.popup_panic_stop),
                    message(dialog()));
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            Wait.until(() -> vehicle("101").getString("Ispanic").equals(state) && message(dialog()).contains("Panic Command"));
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(panic.isFinishing());
        }
    }

    @Test
    public void vehicleEditorListsTheVehiclesOnlyWithPermission() throws Exception {
        open(Home.class, null);
        Wait.until(() -> Home.Permisssion.equals("3,17,23"));
        Setting setting = setting(1);
        VehicleList editor = next(setting, VehicleList.class);
        ListView list = editor.findViewById(R.id.listView1);
        Wait.until(() -> rows(list) == 2);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.add_vehicle).getVisibility());
        View red = row(list, 1);
        assertEquals("Red Car", text(red));
        red.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(VehcileEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("102", ((VehicleModel) edit.getSerializableExtra("item")).getVehicleID());

        backend.find(backend.users, "username", "driver").put("permission", "3,23");
        open(Home.class, null);
        Wait.until(() -> Home.Permisssion.equals("3,23"));
        setting = setting(1);
        assertEquals(app.getString(R.string.not_available_msg_vehicle_editor), message(dialog()));
        assertEquals(null, shadowOf(setting).getNextStartedActivity());

        prefs.edit().putString("partnerId", "104").commit();
        setting = setting(1);
        assertEquals(app.getString(R.string.not_available_msg_vehicle_editor_spanish), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent mail = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:admin@example.com", mail.getDataString());
    }

    @Test
    public void linkVehicleStoresItNamesTheDeviceAndUploadsItsAddress() throws Exception {
        prefs.edit().putString("vehicle_id", "").putString("serial_no", "").commit();
        app.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).edit()
                .putString("deviceAddress", "00:11:22:33:44:55").commit();
        VehicleList link = next(setting(5), VehicleList.class);
        ListView list = link.findViewById(R.id.listView1);
        Wait.until(() -> rows(list) == 2);
        row(list, 1).findViewById(R.id.link).performClick();
        assertEquals("OBD device is not install in this vehicle", message(dialog()));

        row(list, 0).findViewById(R.id.link).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> "vehicle linked succesfully".equals(toast()) && backend.devices.has("00:11:22:33:44:55"));
        assertTrue(link.isFinishing());
        assertEquals("00:11:22:33:44:55", vehicle("101").getString("BtAddress"));
        assertEquals("Blue Van", backend.devices.getJSONObject("00:11:22:33:44:55").getString("name"));
        assertEquals("101", prefs.getString("vehicle_id", ""));
        assertEquals("860000000000101", prefs.getString("serial_no", ""));
    }

    @Test
    public void armIsSentRemotelyOnlyForVehiclesThatAllowIt() throws Exception {
        VehicleListArmDisArm screen = open(VehicleListArmDisArm.class, new Intent(app, VehicleListArmDisArm.class)
                .putExtra("Type", "Arm").putExtra("command", "arm"));
        ListView list = screen.findViewById(R.id.listView1);
        Wait.until(() -> rows(list) == 2);
        View red = row(list, 1);
        assertEquals(0.5f, red.findViewById(R.id.arm_disarm).getAlpha(), 0);
        red.findViewById(R.id.arm_disarm).performClick();
        assertEquals(app.getString(R.string.not_available_msg_arm_disarm), message(dialog()));

        row(list, 0).findViewById(R.id.arm_disarm).performClick();
        assertTrue(message(dialog()).contains("send arm command remotely"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> "Command has been sent!".equals(toast()));
        assertEquals("ARM", vehicle("101").getString("ArmStatus"));
        assertTrue(screen.isFinishing());
    }
}
