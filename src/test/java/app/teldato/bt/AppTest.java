/*
 * Checks the app as a whole with a logged-in session. Every activity in the manifest is started
 * and torn down. Picking French restarts Login in French, and the map button opens a maps intent
 * at the GPS fix. Pressing back on Home stops the two services, and a Setting row opens the store
 * page. Most screens are built with Robolectric.buildActivity, and the test inspects the intents
 * and service stops the shadows record.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import app.teldato.bt.model.VehicleModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as a whole: every screen opens, language switch, map, rate us, leaving Home. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        // Reads the activities from the installed package's manifest, so any activity added there
        // is covered without changing the test.
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against an empty list, which would let the loop pass while checking nothing.
        assertTrue(activities.length > 20);
        for (ActivityInfo info : activities) {
            // Skips activities from libraries, whose names lie outside the app's package.
            if (!info.name.startsWith(app.getPackageName())) continue;
            // One intent carries all of these extras, so a screen that reads any of them finds a
            // value during setup.
            Intent intent = new Intent(app, Class.forName(info.name))
                    .putExtra("Type", "Link").putExtra("Mode", "edit").putExtra("item", new VehicleModel())
                    .putExtra("latitude", "1.5").putExtra("longitude", "2.5")
                    .putExtra("msg", "{VehicleNickname:Van,VehicleRegistration:AB1,Alertreason:Speed,Speed:90,"
                            + "Time:now,imageurl:'',latitude:1,longitude:2}").putExtra("SpeedLimit", "80").putExtra("vehicleId", "1").putExtra("unitId", "1").putExtra("command", "arm").putExtra("mode", "new");
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            assertNotNull(info.name, screen.get().getWindow().getDecorView().findViewById(android.R.id.content));
            screen.pause().stop().destroy(); // ObdData's pages poll the device every two seconds until paused
        }
    }

    @Test
    public void pickingFrenchRestartsLoginInFrench() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((Spinner) login.findViewById(R.id.change_language)).setSelection(4);
        // The selection reaches its listener through the main looper, so the restart only happens
        // after idling.
        shadowOf(login.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        Intent restart = shadowOf(login).getNextStartedActivity();
        assertEquals(Login.class.getName(), restart.getComponent().getClassName());
        // Login is rebuilt from the intent it started for itself, and its button now shows the
        // French label.
        Login again = Robolectric.buildActivity(Login.class, restart).setup().get();
        assertEquals("Connexion", ((Button) again.findViewById(R.id.login)).getText().toString());
        assertEquals("fr", app.getSharedPreferences("MyPrefs", 0).getString("current_language", ""));
    }

    @Test
    public void mapOpensAMapsAppAtTheCurrentLocation() {
        gpsAt(48.5, 2.25);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.map).performClick();
        Intent maps = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates are written with six decimals, so 48.5 becomes "48.500000" and 2.25
        // becomes "2.250000".
        assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=48.500000,2.250000"));
    }

    @Test
    public void backOnHomeAsksThenClosesTheAppAndItsServices() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        home.onBackPressed();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        // The UART service is stopped before the location service, and the assertions read the
        // stops in that order.
        assertEquals(TeldaToUartService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(TeldaToLocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rateUsOpensTheStorePage() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        ListView list = setting.findViewById(R.id.listView1);
        // Row 11 of Setting is rate us. The intent opens the market URI with the app's package id.
        list.performItemClick(null, 11, 11);
        Intent store = shadowOf(setting).getNextStartedActivity();
        assertEquals("market://details?id=app.teldato.bt", store.getDataString());
    }
}
