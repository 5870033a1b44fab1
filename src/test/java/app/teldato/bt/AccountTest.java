/*
 * Drives Login and ForgetPass through Robolectric against the back end that BackendTest runs, and
 * checks what each step leaves behind. The first test checks the toasts, the stored session and
 * the automatic login. The second checks the dialogs of the two-step password reset. The third
 * checks that Home's logout clears the back end's token and the preferences. Each test reads the
 * results from the shared "MyPrefs" preferences and from the back end's JSON records.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in, stay logged in, forgot password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTest {

    /**
     * Opens a fresh Login with no intent, fills both fields and clicks. It returns the screen so
     * the caller can check which activity it started.
     */
    private Login logIn(String user, String password) {
        Login login = open(Login.class, null);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void logInWithPasswordThenStayLoggedIn() throws Exception {
        // The name is checked before the password, so two empty fields give the username message.
        // These checks happen on the screen itself, which is why the toast can be asserted at
        // once.
        logIn("", "");
        assertEquals(app.getString(R.string.plz_enter_username), toast());
        logIn("driver", "");
        assertEquals(app.getString(R.string.plz_enter_password), toast());
        // A wrong password needs an answer from the back end, so the test polls instead of
        // asserting right away.
        logIn("driver", "wrong");
        Wait.until(() -> app.getString(R.string.invalid_username_password).equals(toast()));

        // The name is typed with a space, yet the session below is stored under "driver", so the
        // space is not kept.
        Login login = logIn("dri ver", "secret");
        Wait.until(() -> started(login, Home.class));
        assertEquals("driver|12|7|admin@example.com", prefs.getString("user", "") + "|" + prefs.getString("companyId", "")
                + "|" + prefs.getString("partnerId", "") + "|" + prefs.getString("admin_email", ""));
        // The password is not written to the preferences by this login.
        assertEquals("", prefs.getString("pass", ""));
        ((CheckBox) login.findViewById(R.id.show_pass)).setChecked(true);
        assertTrue(((EditText) login.findViewById(R.id.pass)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);

        // A second Login finds the saved session: it finishes at once and starts Home without any
        // input.
        Login again = open(Login.class, null);
        assertTrue(again.isFinishing() && started(again, Home.class));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        ForgetPass screen = open(ForgetPass.class, null);
        screen.findViewById(R.id.next).performClick();
        // An empty name is rejected in a dialog before any request is made.
        assertEquals(app.getString(R.string.plz_enter_username), message(dialog()));
        EditText user = screen.findViewById(R.id.username);
        user.setText("nobody");
        screen.findViewById(R.id.next).performClick();
        Wait.until(() -> message(dialog()).contains("does not exist"));
        user.setText("driver");
        screen.findViewById(R.id.next).performClick();
        // Step two (the security code and the new password) only appears after the back end
        // accepts the name.
        Wait.until(() -> screen.findViewById(R.id.layout_step2).getVisibility() == View.VISIBLE);

        ((EditText) screen.findViewById(R.id.security_code)).setText(backend.securityCode);
        ((EditText) screen.findViewById(R.id.new_pass)).setText("n3w+pass&1");
        ((EditText) screen.findViewById(R.id.confirm_pass)).setText("other");
        // Passwords that do not match are caught on the screen, with no wait.
        screen.findViewById(R.id.chnage_pass).performClick();
        assertEquals(app.getString(R.string.password_not_matched), message(dialog()));
        ((EditText) screen.findViewById(R.id.confirm_pass)).setText("n3w+pass&1");
        screen.findViewById(R.id.chnage_pass).performClick();
        Wait.until(() -> message(dialog()).equals("Password Updated Successfully"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(started(screen, Login.class));
        // The new password contains '+' and '&'. Its exact match on the back end shows that both
        // characters survive the request's encoding.
        assertEquals("n3w+pass&1", backend.find(backend.users, "username", "driver").getString("password"));

        Login login = logIn("driver", "n3w+pass&1");
        Wait.until(() -> started(login, Home.class));
    }

    @Test
    public void logOutDropsTheTokenAndShowsLoginRefilled() throws Exception {
        loggedIn();
        // The remember-me setting and the saved password are what Login uses to refill its fields
        // after logout.
        prefs.edit().putString("remember_me", "true").putString("pass", "secret")
                .putString("gcm_registration_id", "reg-1").commit();
        // The back-end user gets the same token as the stored registration id, so the test can see
        // logout clear it.
        JSONObject user = backend.find(backend.users, "username", "driver").put("token", "reg-1");
        Home home = open(Home.class, null);
        home.findViewById(R.id.logout).performClick();
        Wait.until(() -> started(home, Login.class));
        assertEquals("", user.getString("token"));
        assertEquals("false", prefs.getString("AutoLogin", ""));
        // The default "x" shows that serial_no is set to an empty string rather than removed.
        assertEquals("", prefs.getString("serial_no", "x"));

        Login login = next(home, Login.class);
        assertEquals("driver", shown(login, R.id.user));
        assertEquals("secret", shown(login, R.id.pass));
    }
}
