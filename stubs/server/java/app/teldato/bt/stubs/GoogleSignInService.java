// Stand-in of Google's sign-in service (it can't be reached from here): answers the app's sign-in request
// with the result the real Auth.GoogleSignInApi.getSignInResultFromIntent reads as a signed-in account.
package app.teldato.bt.stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleSignInService {

    private GoogleSignInService() {
    }

    /** The activity result for a sign-in request: the account of this e-mail, signed in for an hour. */
    public static Intent signIn(Intent request, String email) throws Exception {
        if (!"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(request.getAction())) {
            throw new IllegalArgumentException("not a sign-in request: " + request);
        }
        // The account in the form the sign-in library stores it (GoogleSignInAccount's JSON reader is zaa)
        JSONObject account = new JSONObject()
                .put("id", Integer.toHexString(email.hashCode()))
                .put("email", email)
                .put("displayName", email.substring(0, email.indexOf('@')))
                .put("obfuscatedIdentifier", Integer.toHexString(email.hashCode()))
                .put("grantedScopes", new JSONArray().put("email").put("profile"))
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()));
    }
}
