/*
 * Runs the sign-in screen: username and password login, Facebook and Google sign-in, a language
 * picker and push registration. Every login route sends a request through RequestTask, and
 * checkStatus splits the reply on "&". On success, the ids and an AutoLogin flag go into the
 * "MyPrefs" preferences, and UpdateToken sends the username, partner id and push registration id,
 * opening Home when the server answers "ok". onResume fills regId, from preferences or a fresh
 * registration, and that must happen before the token call for a non-empty id to be sent. With
 * AutoLogin already stored, onCreate applies the saved language and goes straight to Home.
 */
package app.teldato.bt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

import org.json.JSONObject;

public class Login extends FragmentActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    LoginButton fbLogin;

    EditText username, password;
    Button loginButton;
    CheckBox remember_me;
    /**
     * Backs every value this screen stores: credentials, the remember flag, language, ids from the
     * login reply and the push registration id.
     */
    SharedPreferences sharedpreferences;
    /**
     * Shared by RequestTask and UpdateToken: each task creates its own dialog in onPreExecute,
     * overwriting this reference, and cancels it in onPostExecute.
     */
    ProgressDialog pdlg;
    CheckBox showPass;
    ProfileTracker profileTracker;
    /**
     * Separate from pdlg; it is set and cancelled only by the registration task.
     */
    private static ProgressDialog mProgressDlg;
    public static final String REG_ID = "regId";
    GoogleApiClient mGoogleApiClient;
    SignInButton signInButton;
    /**
     * Request code that onActivityResult matches to pick out the Google sign-in reply.
     */
    int RC_SIGN_IN = 1;
    CallbackManager callbackManager;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Push registration id. It stays empty until onResume loads it from preferences or the
     * registration task sets it, and UpdateToken sends it.
     */
    String regId = "";
    GoogleCloudMessaging gcmObj;
    Spinner change_language;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // This manager later receives every activity result in onActivityResult, which routes
        // Facebook login replies to the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.login);

        username = (EditText) findViewById(R.id.user);
        password = (EditText) findViewById(R.id.pass);
        loginButton = (Button) findViewById(R.id.login);
        remember_me = (CheckBox) findViewById(R.id.remember_me);
        showPass = (CheckBox) findViewById(R.id.show_pass);
        change_language = (Spinner) findViewById(R.id.change_language);
        sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        String[] languages = getResources().getStringArray(R.array.language);

        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, languages);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        change_language.setAdapter(aa);

        change_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 changes nothing, so the selection callback a Spinner fires on first
                // layout does not restart the screen. Positions 1 to 6 map to the codes en, ar,
                // zh, fr, ru and es; each is saved and followed by a restart.
                if (position==1) {
                    ChangeLanguage("en",0);
                } else if(position==2) {
                    ChangeLanguage("ar",0);
                } else if(position==3) {
                    ChangeLanguage("zh",0);
                } else if(position==4) {
                    ChangeLanguage("fr",0);
                } else if(position==5) {
                    ChangeLanguage("ru",0);
                } else if(position==6) {
                    ChangeLanguage("es",0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        Typeface tf = Typeface.createFromAsset(getAssets(), "ColabReg.otf");
        ((TextView) findViewById(R.id.powered_by_text)).setTypeface(tf);
        showPass.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password; checked shows it as plain text.
                if(!isChecked )
                {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        //Empty space removed from text
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Strips every space from the username each time the field gains or loses focus.
                username.setText(username.getText().toString().replaceAll(" ", ""));
            }
        });


        // checkStatus sets AutoLogin after a successful login. Here the saved language is applied
        // with flag 1, so there is no restart, and this screen closes in favour of Home.
        if (sharedpreferences.getString("AutoLogin", "false").equals("true"))
        {
            ChangeLanguage(sharedpreferences.getString("current_language", "en"),1);
            Intent i = new Intent(getApplicationContext(), Home.class);
            startActivity(i);
            finish();
        } else {
            // Refills the saved credentials; the stored password is empty unless remember me was
            // checked at the last login.
            if (sharedpreferences.getString("remember_me", "false").equals("true")) {
                remember_me.setChecked(true);
                username.setText("" + sharedpreferences.getString("user", ""));
                password.setText("" + sharedpreferences.getString("pass", ""));
            }
        }
        loginButton.setOnClickListener(this);
        findViewById(R.id.forget_pass).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),ForgetPass.class);
                startActivity(i);
            }
        });

        fbLogin = (LoginButton) findViewById(R.id.fb_login);
        // The email permission is needed because the social login request below is keyed on the
        // account's email.
        fbLogin.setReadPermissions("email");
        fbLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity", "" + object);
                                try {
                                    // getString throws when the profile has no email, and a null
                                    // object throws too; both land in the catch and show a toast.
                                    String email = object.getString("email");
                                    Log.d("email", " " + email);
                                    String url = "http://obd-service.example/teldatoOBD/loginbysocialsite.aspx?email=" + AddFob.encodeParam(email);
                                    // Type 2 marks a social login, which lets checkStatus take the
                                    // username from the reply.
                                    new RequestTask(2).execute(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });

// Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setScopes(gso.getScopeArray());
        TextView textView = (TextView) signInButton.getChildAt(0);
        textView.setText(""+getResources().getString(R.string.login));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the default account while connected makes the account chooser appear
                // again instead of reusing the last account.
                if(mGoogleApiClient.isConnected())
                {
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                }

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The result comes back through onActivityResult with request code RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    /**
     * Saves the language code, makes it the default Locale and updates this activity's resource
     * configuration. Flag 0 then restarts the activity so the layout is inflated again with the
     * new strings; any other flag leaves the screen as it is for the caller.
     */
    public void ChangeLanguage(String currlang,int flag)
    {

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("current_language",currlang);
        editor.commit();

        Locale locale = new Locale(currlang);
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        createConfigurationContext(config);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        if(flag == 0)
            restartActivity();
    }

    /**
     * Finishes and relaunches with the same intent, so onCreate runs again under the new
     * configuration.
     */
    private void restartActivity(){

        Intent i = getIntent();

        finish();

        startActivity(i);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("data"," "+(data == null ? null : data.getStringExtra("email")));
        // Every result goes to the Facebook callback manager first.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Only Google replies with a non-null data intent are parsed; anything else is left to the
        // Facebook handling above.
        if (requestCode == RC_SIGN_IN && data != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Signs out of Google and only logs the returned status.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.d("logout status", " " + status.getStatusMessage());
                    }
                });
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("result","handleSignInResult:" + result.isSuccess());
        // A failed sign-in is only logged; no message is shown.
        if (result.isSuccess()) {

            // Signed in successfully, log in with the account's email.
            GoogleSignInAccount acct = result.getSignInAccount();
            acct.getDisplayName();
            String url = "http://obd-service.example/teldatoOBD/loginbysocialsite.aspx?email=" + AddFob.encodeParam(acct.getEmail());
            new RequestTask(2).execute(url);
        }
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
    @Override
    public void onClick(View v) {
        // Spaces are stripped again here, because focus may not have left the field before the
        // button was pressed.
        username.setText(username.getText().toString().replaceAll(" ", ""));
        String user_id = username.getText().toString();
        String pass = password.getText().toString();

        if (user_id.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_username), Toast.LENGTH_SHORT).show();
        } else if (pass.equals("")) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.plz_enter_password), Toast.LENGTH_SHORT).show();
        } else {
            //addition of values to shared preference
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("user", user_id);
            // The password is kept only when remember me is checked; otherwise an empty string
            // overwrites any earlier one.
            editor.putString("pass", remember_me.isChecked() ? pass : "");
            if (remember_me.isChecked()) {
                editor.putString("remember_me", "true");
            } else {
                editor.putString("remember_me", "false");
            }
            editor.commit();
            if(new CheckOnlineStatus(getApplicationContext()).isOnLine())
            {
                // Credential login is type 1. The key and mac parameters are sent empty, and both
                // the user id and the password are encoded before they are joined into the query.
                String url = "http://obd-service.example/teldatoOBD/loginwithkey.aspx?id=" + AddFob.encodeParam(user_id) + "&pass=" + AddFob.encodeParam(pass) + "&key=" + "&mac=";
                new RequestTask(1).execute(url);
            }
            else {
                Toast.makeText(this, "Network isn't available", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void checkStatus(String result,int type) {
        try{
            Log.d("Response", "" + result);
            String[] txt = result.split("&");
            String status_str = txt[2];
            String userValue = username.getText().toString();
            if (status_str.trim().equals("success"))
            {
                if((type == 2) && txt.length > 3) {
                    userValue = txt[3].trim();
                }
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("companyId",txt[0]);
                editor.putString("partnerId",txt[1]);
                // Cleared first so an earlier login's admin email does not remain when the reply
                // has no fourth part.
                editor.putString("admin_email","");
                if(type == 1 && txt.length > 3)
                    editor.putString("admin_email",txt[3].trim());
                editor.putString("user", userValue);
                editor.putString("AutoLogin", "true");
                editor.commit();
                // Sends the push id with the final username and partner id; Home opens only after
                // this call succeeds.
                new UpdateToken().execute(userValue,txt[1]);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_username_password) , Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e){
            Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the push id with the server for the username in params[0] and the partner id in
     * params[1], behind a spinner dialog.
     */
    class UpdateToken extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(Login.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading...");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the username is encoded. regId is read from the field when this runs, so the id
            // sent is whatever onResume or registration has stored by then.
            String url = "http://obd-service.example/teldatoOBD/UpdateIPhoneToken.aspx?username="+ AddFob.encodeParam(params[0])
                    +"&token="+regId
                    + "&partnerid="+params[1]
                    + "&stausflag=1&apptype=androidsekurit";
            Log.d("URL", "" + url);
            return new HttpManager().makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdlg.cancel();
            Log.d("result", "" + result);
            // Only a reply of exactly "ok" after trimming leaves the login screen; any other reply
            // keeps the user here with a retry toast.
            if(result.trim().equals("ok")) {
                startActivity(new Intent(Login.this, Home.class));
                finish();

            } else
                Toast.makeText(getApplicationContext(), "Please try again!",
                        Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * Sends one login URL and passes the reply to checkStatus with the login type: 1 for username
     * and password, 2 for a Facebook or Google email.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        int type;

        public RequestTask(int type)
        {
            this.type = type;
        }
        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(Login.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading...");
            pdlg.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The password is masked before the URL is logged
            Log.d("URL", "" + params[0].replaceAll("pass=[^&]*", "pass=***").replaceAll(" ", "%20"));
            // The request uses the unmodified URL; only the logged copy is altered.
            return new HttpManager().makeHttpRequest(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pdlg.cancel();

            // A null or empty reply only closes the dialog, with no message.
            if (result != null && !result.equals("")) {
                checkStatus(result,type);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // An empty stored id, including one saved after a failed registration, starts a new
        // registration on each resume while online. Offline, regId keeps its current value.
        if(sharedpreferences.getString("gcm_registration_id", "").equals("")) {
            if (new CheckOnlineStatus(getApplicationContext()).isOnLine()) {
                RegisterUser();
            }
        } else {
            regId = sharedpreferences.getString("gcm_registration_id", "");
        }
        Log.d("regId", " " + regId);
    }

    // Stores the current GCM registration id in the preferences
    private void registerInBackground()
    {
        // Registration runs off the main thread behind a dialog that cannot be cancelled.
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDlg = new ProgressDialog(Login.this);
                mProgressDlg.setMessage("Please wait...");
                mProgressDlg.setCancelable(false);
                mProgressDlg.show();
            }
            ;


            protected void onPostExecute(String result)
            {
                // The result argument is ignored; the outcome is read from the regId field set in
                // doInBackground.
                if (!TextUtils.isEmpty(regId)) {
                    Log.d(">>IF", "Registered with GCM Server successfully : " + regId);
                } else {
                    Log.d(">>ELSE", "Reg ID Creation Failed" + regId);
                }
                // Save latest registered GCM ID on preference
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Saved even when empty, so the next onResume tries to register again.
                editor.putString("gcm_registration_id", regId);
                editor.commit();
                mProgressDlg.cancel();
            }

            @Override
            protected String doInBackground(Void... params) {
                gcmObj = GoogleCloudMessaging.getInstance(getApplicationContext());
                // Writes the field directly from the background thread; onPostExecute reads it
                // after this method returns.
                regId = gcmObj.register(CommonUtilities.GOOGLE_PROJ_ID);
                return  "";

            }

        }.execute(null, null, null);

    }

    /**
     * Starts push registration; onResume calls it when no id is stored.
     */
    public void RegisterUser()
    {
        registerInBackground();
    }
}
