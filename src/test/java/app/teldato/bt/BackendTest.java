package app.teldato.bt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.teldato.bt.stubs.Backend;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Set-up shared by the tests of the screens that use the back end: the stand-in on loopback and the user's session. */
abstract class BackendTest {
    Backend backend;
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Before
    public void startBackend() throws Exception {
        forgetScreens();
        backend = Backend.start();
        TeldaToUartService.mConnectionState = 0;
        Home.Permisssion = "";
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Screens that earlier tests opened are never paused, and the broadcast manager holding their receivers is a
     * static singleton that outlives the test: a new one keeps them out of this test's traffic with the device.
     */
    static void forgetScreens() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The back end stops answering, while the app still calls it where it was. */
    void backendUnreachable() {
        String server = System.getProperty("teldato.server");
        backend.stop();
        System.setProperty("teldato.server", server);
    }

    /** The session Login leaves for the seed user, with the Blue Van linked. */
    void loggedIn() {
        prefs.edit().putString("user", "driver").putString("companyId", "12").putString("partnerId", "7")
                .putString("AutoLogin", "true").putString("admin_email", "admin@example.com")
                .putString("vehicle_id", "101").putString("serial_no", "860000000000101").commit();
    }

    /** The same session for the seed user under another name, on the back end too. */
    void loggedInAs(String user) throws Exception {
        loggedIn();
        prefs.edit().putString("user", user).commit();
        for (JSONArray records : new JSONArray[] {backend.users, backend.vehicles})
            for (int i = 0; i < records.length(); i++) records.getJSONObject(i).put("username", user);
    }

    JSONObject vehicle(String id) {
        return backend.find(backend.vehicles, "VehicleID", id);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, shadowOf(from).getNextStartedActivity());
    }

    static <T extends Activity> T openForResult(Activity from, Class<T> type) {
        return open(type, shadowOf(from).getNextStartedActivityForResult().intent);
    }

    static boolean started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        return intent != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** Hands the result that an activity set back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Opens Setting and clicks one of its rows. */
    static Setting setting(int row) {
        Setting setting = open(Setting.class, null);
        ((ListView) setting.findViewById(R.id.listView1)).performItemClick(null, row, row);
        return setting;
    }

    /** Picks a date (year, month, day) or a time (hour, minute) in the picker that the field opens. */
    static void pick(View field, int... value) {
        field.performClick();
        idle();
        if (dialog() instanceof DatePickerDialog) ((DatePickerDialog) dialog()).updateDate(value[0], value[1], value[2]);
        else ((TimePickerDialog) dialog()).updateTime(value[0], value[1]);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /** A GPS that is on, with this last known fix. */
    void gpsAt(double latitude, double longitude) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled("gps", true);
        Location here = new Location("gps");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(locations).setLastKnownLocation("gps", here);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog; its click reaches the listener through the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String message(AlertDialog dialog) {
        return dialog == null ? "" : "" + shadowOf(dialog).getMessage();
    }

    static String shown(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    /** A row of the list as its adapter makes it (with its click listeners). */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
