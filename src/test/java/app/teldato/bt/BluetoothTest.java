/*
 * Drives Home, Security, SettingCommands, Calibration, Setting and DeviceListActivity against an
 * OBD device installed with a fixed Bluetooth address and against the back end. The link to the
 * device lives in static fields of TeldaToUartService and Home. setUp and tearDown reset these
 * fields so every test starts disconnected. Most tests first connect through Home with the
 * device's address saved, then answer the ignition question and open the next screen. The tests
 * check the dialogs the app shows, the device's recorded state and the back end's records.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.teldato.bt.stubs.Backend;
import app.teldato.bt.stubs.ObdDevice;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that talk to the OBD device over Bluetooth, against its stand-in and the back end's. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The address the device is installed under. It is also what pickFrom expects in a list row
     * and what the app saves after a pick.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private ObdDevice device;
    private ActivityController<Home> home;

    @Before
    public void setUp() throws Exception {
        BackendTest.forgetScreens();
        backend = Backend.start();
        // Installs the device under the fixed address and the name "OBD-II". That name appears in
        // the rows of the device list.
        device = ObdDevice.install(ADDRESS, "OBD-II");
        forgetTheLink();
        // Unlike BackendTest, this class writes its own session. It keeps only the keys these
        // screens read, plus the vehicle's name for the device list rows.
        app.getSharedPreferences("MyPrefs", 0).edit().putString("user", "driver").putString("partnerId", "7")
                .putString("serial_no", "860000000000101").putString("vehicle_id", "101")
                .putString("vehicle_name", "Blue Van").putString("make", "Ford").commit();
    }

    @After
    public void tearDown() {
        backend.stop();
        forgetTheLink();
    }

    /** The link's state is static: no test starts with another's connection. */
    private static void forgetTheLink() {
        // These fields are static, so a connection or a vehicle list from another test would
        // otherwise carry over into this one.
        TeldaToUartService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        TeldaToUartService.mDevice = null;
        Home.mService = null;
        Home.vehicleList.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only an alert dialog that is still showing, so a dismissed dialog is never taken for
     * the current one.
     */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String message() {
        // Gives an empty string when no dialog is showing, so waitFor keeps polling instead of
        // failing.
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void waitFor(String text) throws Exception {
        Wait.until(() -> message().contains(text));
    }

    /**
     * With the device address saved, the scan button connects straight away, without opening the
     * device list. The method waits until the button offers to disconnect.
     */
    private void connectHome() throws Exception {
        app.getSharedPreferences("DeviceData", 0).edit().putString("deviceAddress", ADDRESS).commit();
        home = Robolectric.buildActivity(Home.class).setup();
        home.get().findViewById(R.id.scan).performClick();
        Wait.until(() -> connectText().equals(app.getString(R.string.disconect)));
        idle();
    }

    private String connectText() {
        return ((TextView) home.get().findViewById(R.id.connect_disconnect)).getText().toString();
    }

    /** Says yes to the ignition question and opens the screen started, with Home behind it. */
    private <T extends Activity> ActivityController<T> confirmIgnition(Activity from, Class<T> screen) {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Home is paused and stopped, as it would be with the started screen in front of it.
        home.pause().stop();
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static void click(ListView list, int row) {
        list.performItemClick(null, row, row);
    }

    /**
     * Takes the request the caller made for a result and builds the device list from it. It makes
     * the device advertise and clicks the first new row, which finishes the list. Then it hands
     * the list's result back to the caller.
     */
    private void pickFrom(Activity caller, String expectedRow) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        device.advertise();
        idle();
        ListView rows = list.findViewById(R.id.new_devices);
        // A device linked to a vehicle is listed as the vehicle name followed by the device name
        // in parentheses. An unlinked device shows only the device name. Either way, the address
        // follows on a second line.
        assertEquals(expectedRow, rows.getAdapter().getItem(0));
        click(rows, 0);
        assertTrue(list.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void scanPicksTheVehiclesDeviceConnectsShowsFaultCodesAndDisconnects() throws Exception {
        device.faultCodes.add("U0100");
        // Links the device's address to vehicle 101, so its row in the list shows "Blue Van".
        backend.find(backend.vehicles, "VehicleID", "101").put("BtAddress", ADDRESS);
        home = Robolectric.buildActivity(Home.class).setup();
        home.get().findViewById(R.id.scan).performClick();
        // With no address saved, the scan button starts the device list for a result instead of
        // connecting.
        Wait.until(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null);
        pickFrom(home.get(), "Blue Van (OBD-II)\n" + ADDRESS);
        assertEquals(ADDRESS, app.getSharedPreferences("DeviceData", 0).getString("deviceAddress", ""));
        Wait.until(() -> connectText().equals(app.getString(R.string.disconect)));

        // Moves the main looper clock 1.2 seconds forward, so that tasks posted with a delay after
        // connecting get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Wait.until(() -> dialog() != null && dialog().getListView() != null);
        // The device reports P0300 and P0420 before the added U0100. Each code is shown with its
        // description after a " | ".
        assertEquals("P0300 | Random or multiple cylinder misfire detected", dialog().getListView().getAdapter().getItem(0));
        assertEquals("P0420 | Catalyst system efficiency below threshold (bank 1)",
                dialog().getListView().getAdapter().getItem(1));
        assertEquals("U0100 | Lost communication with ECM/PCM A", dialog().getListView().getAdapter().getItem(2));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser. The share intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(home.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Code : P0300"));

        // Pressing scan while connected disconnects, and the button goes back to offering to
        // connect.
        home.get().findViewById(R.id.scan).performClick();
        Wait.until(() -> connectText().equals(app.getString(R.string.connect)));
        // Clears the started activities so the check below shows that reconnecting started none,
        // and so no device list opened.
        shadowOf(home.get()).clearNextStartedActivities();
        home.get().findViewById(R.id.scan).performClick(); // the saved device connects without a scan
        Wait.until(() -> connectText().equals(app.getString(R.string.disconect)));
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void securityArmsAndDisarmsOverBluetooth() throws Exception {
        connectHome();
        home.get().findViewById(R.id.security).performClick();
        Security security = confirmIgnition(home.get(), Security.class).get();
        Wait.until(() -> security.findViewById(R.id.arm).getVisibility() == View.VISIBLE);

        security.findViewById(R.id.arm).performClick();
        // Arming is confirmed both on the device and on the back end's vehicle record, and then
        // the disarm button appears.
        waitFor("Arm command Sent Successfully!");
        assertTrue(device.armed);
        assertEquals("ARM", backend.find(backend.vehicles, "VehicleID", "101").getString("ArmStatus"));
        assertEquals(View.VISIBLE, security.findViewById(R.id.disarm).getVisibility());

        security.findViewById(R.id.disarm).performClick();
        // Only the back end's status is polled, and the device is checked after it, so the
        // device's state must already be set by the time the back end records DISARM.
        Wait.until(() -> "DISARM".equals(backend.find(backend.vehicles, "VehicleID", "101").getString("ArmStatus")));
        assertFalse(device.armed);
    }

    @Test
    public void diagnosticsShowsTheDevicesGprsStateAndFaultCodes() throws Exception {
        connectHome();
        device.faultCodes.addAll(Arrays.asList("C0035", "B0001", "P0085"));
        home.get().findViewById(R.id.dignostic).performClick();
        SettingCommands commands = confirmIgnition(home.get(), SettingCommands.class).recreate().get(); // turned
        ListView list = commands.findViewById(R.id.listView1);
        idle();
        Wait.until(() -> commands.IS_GPRS_ON);
        // Row 2 of the list holds the GPRS switch, which is drawn from the state the device
        // reported.
        View gprsRow = list.getAdapter().getView(2, null, list);
        assertTrue(((Switch) gprsRow.findViewById(R.id.switch_gprs)).isChecked());

        // Row 3 reads the fault codes. The three codes added above follow the device's two, at
        // positions 2 to 4.
        click(list, 3);
        Wait.until(() -> dialog() != null && dialog().getListView() != null);
        assertEquals("P0300 | Random or multiple cylinder misfire detected", dialog().getListView().getAdapter().getItem(0));
        assertEquals("C0035 | Left front wheel speed sensor circuit", dialog().getListView().getAdapter().getItem(2));
        assertEquals("B0001 | Driver frontal stage 1 deployment control", dialog().getListView().getAdapter().getItem(3));
        assertEquals("P0085 | Exhaust valve control solenoid circuit low (bank 2)",
                dialog().getListView().getAdapter().getItem(4));
        assertEquals(2 + 5, backend.faults.length()); // stored once each, by the turned screen alone
    }

    @Test
    public void changeDeviceStoresThePickedDevice() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        click((ListView) setting.findViewById(R.id.listView1), 0);
        pickFrom(setting, "OBD-II\n" + ADDRESS);
        assertEquals("OBD-II", app.getSharedPreferences("DeviceData", 0).getString("deviceName", ""));
        assertEquals(ADDRESS, app.getSharedPreferences("DeviceData", 0).getString("deviceAddress", ""));
        assertEquals("Default device changed succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calibrationSetsTheFuelLevelAndShowsTheDevicesResults() throws Exception {
        connectHome();
        // Sets two entries of the device's calibration table before the screen asks for them.
        device.calibration.put(0x06, 192);
        device.calibration.put(0x1A, 64);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        click((ListView) setting.findViewById(R.id.listView1), 2);
        Calibration calibration = confirmIgnition(setting, Calibration.class).recreate().get(); // turned
        ListView list = calibration.findViewById(R.id.listView1);

        click(list, 0);
        AlertDialog popup = dialog();
        ((TextView) popup.findViewById(R.id.fuel_level)).setText("45");
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("Fule level is : 45 ltr");
        assertEquals(45, device.fuelLevel);

        // Counts the dialogs shown so far, so the check below proves that row 1 shows exactly one
        // new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        click(list, 1);
        waitFor("Calibration 1 sent successfully\nresult : 50 %");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        click(list, 11); // its frame carries an escaped checksum
        waitFor("Calibration 11 sent successfully\nresult : -50 %");
    }

    @Test
    public void obdCommandsAreAnsweredByTheDevice() throws Exception {
        connectHome();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Row 6 of Setting opens the OBD commands, which ask the ignition question like the other
        // screens.
        click((ListView) setting.findViewById(R.id.listView1), 6);
        SettingCommands commands = confirmIgnition(setting, SettingCommands.class).get();
        ListView list = commands.findViewById(R.id.listView1);
        Wait.until(() -> commands.IS_GPRS_ON);

        // Each row sends one command. After it, the device's recorded state is checked against the
        // message the app shows.
        click(list, 0);
        waitFor("Pairing RFID wireless relay sent successfully!");
        assertTrue(device.relayPairing);
        click(list, 1);
        waitFor("Request device reboot sent successfully!");
        assertEquals(1, device.reboots);
        ((Switch) list.getAdapter().getView(2, null, list).findViewById(R.id.switch_gprs)).setChecked(false);
        Wait.until(() -> !device.gprs);
        click(list, 4);
        waitFor("Clear the engine system's fault code sent successfully!");
        assertTrue(device.faultCodes.isEmpty());
        // Row 5 asks for the firmware version, and the dialog shows the version the device
        // reports.
        click(list, 5);
        waitFor("firmware version is V2.1");
    }
}
