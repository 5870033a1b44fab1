package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16, 32 and 13's remote half: panic, and arm or disarm vehicles remotely. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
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
        Security security = open(Security.class, null);
        Wait.until(() -> security.findViewById(R.id.disarm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, security.findViewById(R.id.arm).getVisibility());
        security.findViewById(R.id.disarm).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Command has been sent!".equals(toast()));
        assertEquals("DISARM", vehicle("101").getString("ArmStatus"));
    }
}
