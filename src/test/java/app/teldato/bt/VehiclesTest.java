package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Panic, and arm or disarm vehicles remotely. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends BackendTest {

    @Before
    public void session() throws Exception {
        loggedInAs("driver+van@example.com"); // a '+' that the back end reads as a space unless it is encoded
    }

    /** The device's answer to an arm (1) or disarm (0) frame, as its service hands it on. */
    private void report(int armed) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("app.sekur.it.ACTION_DATA_AVAILABLE").putExtra(
                "app.sekur.it.EXTRA_DATA", "(\u0088\u0088\u0088\u0088\u0088\u0088\u00c0\u0001\u0000\u0001" + (char) armed + (char) (0xc0 ^ armed) + ")"));
    }

    @Test
    public void panicStartsAndStopsTheSiren() throws Exception {
        for (String state : new String[] {"Enable", "Disable"}) {
            VehicleListPanic panic = open(VehicleListPanic.class, null);
            ListView list = panic.findViewById(R.id.listView1);
            Wait.until(() -> rows(list) == 1);
            assertEquals("Blue Van", shown(row(list, 0), R.id.textView1));
            row(list, 0).performClick();
            assertEquals(app.getString(state.equals("Enable") ? R.string.popup_panic_start : R.string.popup_panic_stop),
                    message(dialog()));
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            Wait.until(() -> vehicle("101").getString("Ispanic").equals(state) && message(dialog()).contains("Panic Command"));
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertTrue(panic.isFinishing());
        }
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
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Command has been sent!".equals(toast()));
        assertEquals("ARM", vehicle("101").getString("ArmStatus"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void securityOpensOnTheStoredStatusAndDisarmsRemotelyWhenNotConnected() throws Exception {
        vehicle("101").put("ArmStatus", "ARM");
        ActivityController<Security> screen = Robolectric.buildActivity(Security.class).setup();
        Security security = screen.get();
        Wait.until(() -> security.findViewById(R.id.disarm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, security.findViewById(R.id.arm).getVisibility());
        security.findViewById(R.id.disarm).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Command has been sent!".equals(toast()));
        assertEquals("DISARM", vehicle("101").getString("ArmStatus"));
        assertTrue(security.isFinishing());
        screen.pause().stop().destroy();
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("app.sekur.it.ACTION_GATT_CONNECTED")));
    }

    @Test
    public void securityFollowsTheArmStateTheDeviceReports() throws Exception {
        Security security = open(Security.class, null);
        Wait.until(() -> security.findViewById(R.id.disarm).getVisibility() == View.GONE);
        report(0); // disarmed, then armed, with no press on the screen (the driver's fob)
        report(1);
        Wait.until(() -> "Arm command Sent Successfully!".equals(message(dialog())));
        assertEquals("ARM", vehicle("101").getString("ArmStatus"));
        assertEquals(View.GONE, security.findViewById(R.id.arm).getVisibility());
        assertEquals(View.VISIBLE, security.findViewById(R.id.disarm).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    @Test
    public void commandsThatCannotReachTheBackEndAreNotShownAsSent() throws Exception {
        VehicleListPanic panic = open(VehicleListPanic.class, null);
        VehicleListArmDisArm arm = open(VehicleListArmDisArm.class, new Intent(app, VehicleListArmDisArm.class)
                .putExtra("Type", "Arm").putExtra("command", "arm"));
        Security security = open(Security.class, null);
        ListView panics = panic.findViewById(R.id.listView1), arms = arm.findViewById(R.id.listView1);
        Wait.until(() -> rows(panics) == 1 && rows(arms) == 2 && security.findViewById(R.id.disarm).getVisibility() == View.GONE);
        backendUnreachable();

        row(panics, 0).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Something went wrong!".equals(toast()));
        ShadowToast.reset();
        row(arms, 0).findViewById(R.id.arm_disarm).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Something went wrong!".equals(toast()));
        ShadowToast.reset();
        security.findViewById(R.id.arm).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Something went wrong!".equals(toast()));
        assertFalse(panic.isFinishing() || arm.isFinishing() || security.isFinishing());
    }
}
