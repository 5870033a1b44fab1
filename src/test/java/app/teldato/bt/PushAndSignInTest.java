/*
 * Covers Login's sign-in paths and the push alert flow. Each sign-in test waits for Login to store
 * its push registration id, completes Facebook, Google or name and password sign-in by feeding a
 * result back to Login, then checks that Home opened for the seed user and that the back end's
 * token for that user equals the stored registration id. The push test delivers a message
 * broadcast, runs by hand the notification service the receiver started, and follows the
 * notification's intent to the alert screen and on to the map.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.teldato.bt.stubs.FacebookService;

import com.facebook.login.LoginManager;
import app.teldato.bt.stubs.GoogleSignInService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Facebook and Google sign-in, push registration, push alert. */
@RunWith(RobolectricTestRunner.class)
public class PushAndSignInTest extends BackendTest {

    /** Login as the launcher opens it, once its push registration is stored. */
    private Login login() throws Exception {
        Login login = open(Login.class, null);
        // Sign-in starts only once the id exists, since assertHomeFor compares it with the token
        // the back end received.
        Wait.until(() -> !prefs.getString("gcm_registration_id", "").isEmpty());
        return login;
    }

    /** The sign-in screen that a tap on the button asks for. */
    private static ShadowActivity.IntentForResult click(Login login, View button) {
        button.performClick();
        // The tap starts a sign-in activity for a result; the returned record holds its intent so
        // a result can be sent back against it.
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /** Login went on to Home for the seed user, whose push registration id the back end now holds. */
    private void assertHomeFor(Login login) throws Exception {
        Wait.until(() -> started(login, Home.class));
        // Every sign-in path here lands on the user named driver, so Login stores that name.
        assertEquals("driver", prefs.getString("user", ""));
        // The back end's token for driver must equal the stored registration id, showing sign-in
        // carried the id along.
        assertEquals(prefs.getString("gcm_registration_id", ""),
                backend.find(backend.users, "username", "driver").getString("token"));
    }

    @Test
    @Config(shadows = FacebookService.Graph.class)
    public void facebookLogInGoesHome() throws Exception {
        // Started before Login so Facebook's requests have a service to answer them; stopped in
        // finally so a failed assertion doesn't leave it running.
        FacebookService facebook = FacebookService.start();
        try {
            Login login = login();
            ShadowActivity.IntentForResult request = click(login, login.findViewById(R.id.fb_login));
            // facebook.login answers the sign-in request for the given email with the result data
            // Facebook's activity would return.
            shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                    facebook.login(request.intent, "driver@example.com"));
            assertHomeFor(login);
        } finally {
            facebook.stop();
        }
    }

    @Test
    public void googleSignInGoesHome() throws Exception {
        Login login = login();
        // The Google button's clickable view is its first child, not the container itself.
        View button = ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0);
        ShadowActivity.IntentForResult request = click(login, button);
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                GoogleSignInService.signIn(request.intent, "driver@example.com"));
        assertHomeFor(login);
    }

    @Test
    @Config(shadows = FacebookService.Graph.class)
    public void signInLeftOrWithoutAProfileStaysOnLogin() throws Exception {
        FacebookService facebook = FacebookService.start();
        Login login = login();
        // Clears any session left from an earlier Facebook sign-in before this one.
        LoginManager.getInstance().logOut();
        ShadowActivity.IntentForResult request = click(login, login.findViewById(R.id.fb_login));
        Intent token = facebook.login(request.intent, "driver@example.com");
        // Stopped after the token is issued but before it reaches Login, so the profile lookup
        // that follows goes unanswered and Login reports it with a toast.
        facebook.stop();
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, token);
        Wait.until(() -> "Something went wrong".equals(toast()));

        View button = ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0);
        // A cancelled Google result with no data must not move on.
        shadowOf(login).receiveResult(click(login, button).intent, Activity.RESULT_CANCELED, null);
        // Login stays put in both cases: Home was never started.
        assertFalse(started(login, Home.class));
    }

    @Test
    public void logInSendsThePushRegistrationId() throws Exception {
        Login login = login();
        ((EditText) login.findViewById(R.id.user)).setText("driver");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        // Plain name and password sign-in must carry the registration id too.
        login.findViewById(R.id.login).performClick();
        assertHomeFor(login);
    }

    @Test
    public void pushAlertNotifiesAndItsTapShowsTheAlertAndItsMap() throws Exception {
        // Fields of the alert payload, sent as one JSON string under the message extra.
        JSONObject alert = new JSONObject().put("VehicleNickname", "Blue Van").put("VehicleRegistration", "KA-101")
                .put("Alertreason", "Over speed").put("Speed", "97").put("Time", "03/14/2026 09:30:00 AM")
                .put("imageurl", "").put("latitude", "12.97").put("longitude", "77.59");
        // The action, package category and from extra shape this as a push arrival from the
        // configured project; the next assertion shows the receiver accepted it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", CommonUtilities.GOOGLE_PROJ_ID).putExtra("message", alert.toString()));
        // Lets the receiver run and start its service.
        idle();
        Intent wakeful = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), wakeful.getComponent().getClassName());
        // Robolectric doesn't run started services, so the service is built from the captured
        // intent and given one start command.
        Robolectric.buildService(GCMNotificationIntentService.class, wakeful).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Blue Van", shadowOf(notification).getContentTitle().toString());
        assertEquals("Reason : Over speed", shadowOf(notification).getContentText().toString());

        // The notification's pending intent holds the intent a tap would launch; opening with it
        // shows the same screen.
        AlertNotification screen = open(AlertNotification.class,
                shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("KA-101", ((TextView) screen.findViewById(R.id.vehicle_reg)).getText().toString());
        // The speed is shown with a kmh suffix.
        assertEquals("97 kmh", ((TextView) screen.findViewById(R.id.speed)).getText().toString());
        assertEquals("03/14/2026 09:30:00 AM", ((TextView) screen.findViewById(R.id.time)).getText().toString());
        screen.findViewById(R.id.view_map).performClick();
        SimpleMap map = next(screen, SimpleMap.class);
        assertEquals(12.97, map.lat, 0);
        assertEquals(77.59, map.lng, 0);
        // Opening the map also finishes the alert screen.
        assertTrue(screen.isFinishing());
    }
}
