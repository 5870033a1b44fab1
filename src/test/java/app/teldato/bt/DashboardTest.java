/*
 * Drives the live dashboard under Robolectric: each test lets Home connect to the device saved
 * under DeviceData, opens ObdData from Home's dashboard button, selects one tab and advances the
 * main looper until the polled readings reach that page. The device's readings are fields a test
 * can change mid-run, so a new value appearing proves polling continued, including after a pause
 * and resume. Static connection state in TeldaToUartService and Home is cleared before and after
 * each test, and the dashboard is paused, stopped and destroyed afterwards so its polls end with
 * the test.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import app.teldato.bt.stubs.ObdDevice;

import com.facebook.FacebookSdk;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The live dashboard's three pages, fed by the OBD device's stand-in (60 km/h, 1800 rpm, 90 °C...). */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends BackendTest {
    /**
     * Answers at the saved address; tests set its speed, load and other fields to change what the
     * next poll reads.
     */
    private ObdDevice device;
    private ActivityController<ObdData> dashboard;

    @Before
    public void connectedDevice() {
        loggedIn();
        FacebookSdk.sdkInitialize(app); // as Login does at the app's start: ObdGraph reads colours through it
        // Cleared before the device is installed too, since these fields are static and an earlier
        // test class may have left a connection behind.
        forgetTheLink();
        device = ObdDevice.install("00:11:22:33:44:66", "OBD-II");
        device.mileage = 250192; // 00 03 D1 50: its hex text holds the escape pair 3D15 across a byte boundary
        // Same address the device was installed at; open relies on Home connecting to this saved
        // address when scan is pressed.
        app.getSharedPreferences("DeviceData", 0).edit().putString("deviceAddress", "00:11:22:33:44:66").commit();
    }

    @After
    public void closeDashboard() {
        // the pages' pause stops their two-second polls, which would outlive the test
        if (dashboard != null) dashboard.pause().stop().destroy();
        idle();
        forgetTheLink();
    }

    /**
     * Resets the state shared across tests through static fields: the UART service's connection
     * state and device, and Home's service reference.
     */
    private static void forgetTheLink() {
        TeldaToUartService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        TeldaToUartService.mDevice = null;
        Home.mService = null;
    }

    /** Home connects to the saved device, then its dashboard button opens the dashboard on one page. */
    private <T extends Fragment> T open(int tab, Class<T> page) throws Exception {
        // setup runs create, start and resume, so Home is on screen before its buttons are
        // clicked.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        home.get().findViewById(R.id.scan).performClick();
        // The connect button's label turning to the disconnect string is the sign the link is up;
        // the dashboard is opened only after that.
        Wait.until(() -> app.getString(R.string.disconect).equals(shown(home.get(), R.id.connect_disconnect)));
        home.get().findViewById(R.id.dashboard).performClick();
        // ObdData is built from the exact intent Home started, so any extras Home put in reach the
        // dashboard.
        dashboard = Robolectric.buildActivity(ObdData.class, shadowOf(home.get()).getNextStartedActivity());
        // Home is paused and stopped as it would be once the dashboard covers it.
        home.pause().stop();
        dashboard.setup();
        ((TabLayout) dashboard.get().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Lets the tab change settle so the selected page's fragment is attached before the
        // search.
        idle();
        for (Fragment f : dashboard.get().getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return page.cast(f);
        // Reached when no attached fragment is of the requested page class.
        throw new AssertionError(page);
    }

    /** The user switches to another app and back. */
    private void switchAwayAndBack() {
        dashboard.pause();
        idle(); // what the device still answers meanwhile goes unheard
        dashboard.resume();
    }

    /** Waits while the device answers the polls and the numbers and needles move. */
    private static void until(Callable<Boolean> done) throws Exception {
        Wait.until(() -> {
            // Each check advances the main looper by 200 ms, so a two-second poll gets its turn
            // about every tenth check without real-time sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.call();
        });
    }

    @Test
    public void digitalPageShowsTheReadingsAndUploadComesBackInHistory() throws Exception {
        ObdDataDigital digital = open(0, ObdDataDigital.class);
        until(() -> shown(digital.getView(), R.id.vehicle_speed).equals("60")
                && shown(digital.getView(), R.id.engine_speed).equals("1800"));
        assertEquals("90", shown(digital.getView(), R.id.coolant_temperature));
        assertEquals("12", shown(digital.getView(), R.id.battery_volt));
        assertEquals("40", shown(digital.getView(), R.id.engine_load));
        assertEquals("6", shown(digital.getView(), R.id.fuel_consumption));
        assertEquals("KMh", shown(digital.getView(), R.id.vehicle_speed_unit));
        switchAwayAndBack();
        // Set only after resume, so 50 appearing shows the polls restarted.
        device.load = 50;
        until(() -> shown(digital.getView(), R.id.engine_load).equals("50"));

        digital.getView().findViewById(R.id.upload).performClick();
        Wait.until(() -> "Vehicle data is uploaded to Server".equals(toast()));
        // The BackendTest overload taking a class and an intent, not the tab-opening one above.
        ObdHistory history = open(ObdHistory.class, null);
        Wait.until(() -> "60".equals(shown(history, R.id.vehicle_speed)));
        // History shows engine speed as a decimal, so the uploaded 1800 reads back as 1800.0.
        assertEquals("1800.0", shown(history, R.id.engine_speed));
    }

    @Test
    public void gaugePageShowsTheReadingsInTheUnitPickedInSetting() throws Exception {
        ObdDataGauge gauges = open(1, ObdDataGauge.class);
        until(() -> gauges.vehicle_speed.speed == 60);
        assertEquals("KMh °C L", units(gauges));
        // Setting item 4 and then item 1 of its dialog choose Imperial, as HistoryTest confirms
        // through the Unit preference.
        setting(4);
        shadowOf(dialog()).clickOnItem(1);
        // 60 km/h times about 0.621 is 37.3, shown as 37 mph.
        until(() -> gauges.vehicle_speed.speed == 37);
        assertEquals("MPH °F Gallon", units(gauges));
        // 90 °C times 9/5 plus 32 is 194 °F.
        assertEquals(194, gauges.coolant_temperature.speed, 0);
        // The rpm gauge reads in thousands: 1800 rpm is 1.8.
        assertEquals(1.8, gauges.engine_speed.speed, 1e-6);
        assertEquals(12, gauges.battery_volt.speed, 0);
        assertEquals(40, gauges.engine_load.speed, 0);
        // 6 litres is about 1.6 gallons; the expected 1 means the fraction is dropped.
        assertEquals(1, gauges.fuel_consumption.speed, 0);
    }

    private static String units(ObdDataGauge gauges) {
        return gauges.vehicle_speed.unitsText + " " + gauges.coolant_temperature.unitsText + " "
                + gauges.fuel_consumption.unitsText;
    }

    @Test
    public void graphPageAddsEachReadingToItsChart() throws Exception {
        // Set before opening so the first readings already carry 72, distinct from the default 60.
        device.speed = 72;
        ObdGraph graphs = open(2, ObdGraph.class);
        until(() -> graphs.speedvalue.contains(72));
        // The last entry of each list is the newest reading.
        assertEquals(1800, (int) graphs.rpmvalues.get(graphs.rpmvalues.size() - 1));
        assertEquals(40, (int) graphs.loadvalues.get(graphs.loadvalues.size() - 1));
        assertEquals(90, (int) graphs.coolentvalue.get(graphs.coolentvalue.size() - 1));
        assertEquals(6, (int) graphs.values.get(graphs.values.size() - 1));
        // Each of the four containers must hold a chart view as its first child.
        for (LinearLayout chart : new LinearLayout[]{graphs.chartContainer1, graphs.chartContainer2,
                graphs.chartContainer3, graphs.chartContainer4})
            assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        switchAwayAndBack();
        device.speed = 90;
        // 90 is set only after resume, so its arrival proves the graph polls restarted.
        until(() -> graphs.speedvalue.contains(90));
    }
}
