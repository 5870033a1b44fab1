package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 6 and 17: log in, stay logged in, forgot password, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTest {

    private Login logIn(String user, String password) {
        Login login = open(Login.class, null);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void logInWithPasswordThenStayLoggedIn() throws Exception {
        Login login = logIn("", "");
        assertEquals(app.getString(R.string.plz_enter_username), toast());
        login = logIn("driver", "");
        assertEquals(app.getString(R.string.plz_enter_password), toast());
        logIn("driver", "wrong");
        Wait.until(() -> app.getString(R.string.invalid_username_password).equals(toast()));

        login = open(Login.class, null);
        EditText password = login.findViewById(R.id.pass);
        ((CheckBox) login.findViewById(R.id.show_pass)).setChecked(true);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        ((EditText) login.findViewById(R.id.user)).setText("dri ver");
        password.setText("secret");
        login.findViewById(R.id.login).performClick();
        final Login first = login;
        Wait.until(() -> started(first, Home.class));
        assertEquals("driver", prefs.getString("user", ""));
        assertEquals("12", prefs.getString("companyId", ""));
        assertEquals("7", prefs.getString("partnerId", ""));
        assertEquals("admin@example.com", prefs.getString("admin_email", ""));

        Login again = open(Login.class, null);
        assertTrue(again.isFinishing());
        assertTrue(started(again, Home.class));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() throws Exception {
        ForgetPass screen = open(ForgetPass.class, null);
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.plz_enter_username), message(dialog()));
        EditText user = screen.findViewById(R.id.username);
        user.setText("nobody");
        screen.findViewById(R.id.next).performClick();
        Wait.until(() -> message(dialog()).contains("does not exist"));
        user.setText("driver");
        screen.findViewById(R.id.next).performClick();
        Wait.until(() -> screen.findViewById(R.id.layout_step2).getVisibility() == View.VISIBLE);

        ((EditText) screen.findViewById(R.id.security_code)).setText(backend.securityCode);
        ((EditText) screen.findViewById(R.id.new_pass)).setText("n3w pass");
        ((EditText) screen.findViewById(R.id.confirm_pass)).setText("other");
        screen.findViewById(R.id.chnage_pass).performClick();
        assertEquals(app.getString(R.string.password_not_matched), message(dialog()));
        ((EditText) screen.findViewById(R.id.confirm_pass)).setText("n3w pass");
        screen.findViewById(R.id.chnage_pass).performClick();
        Wait.until(() -> message(dialog()).equals("Password Updated Successfully"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(screen, Login.class));

        Login login = logIn("driver", "n3w pass");
        Wait.until(() -> started(login, Home.class));
    }

    @Test
    public void logOutDropsTheTokenAndShowsLoginRefilled() throws Exception {
        loggedIn();
        prefs.edit().putString("remember_me", "true").putString("pass", "secret")
                .putString("gcm_registration_id", "reg-1").commit();
        JSONObject user = backend.find(backend.users, "username", "driver").put("token", "reg-1");
        Home home = open(Home.class, null);
        home.findViewById(R.id.logout).performClick();
        Wait.until(() -> started(home, Login.class));
        assertEquals("", user.getString("token"));
        assertEquals("false", prefs.getString("AutoLogin", ""));
        assertEquals("", prefs.getString("serial_no", "x"));

        Login login = next(home, Login.class);
        assertEquals("driver", ((TextView) login.findViewById(R.id.user)).getText().toString());
        assertEquals("secret", ((TextView) login.findViewById(R.id.pass)).getText().toString());
    }
}
