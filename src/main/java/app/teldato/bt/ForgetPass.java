/*
 * Runs a two-step password reset: step one takes a username, and step two takes a security code
 * and a new password typed twice. The next button asks the forgetpassword service about the
 * username through CheckUsernameTask and reveals step two only on an accepted reply, while
 * have_code reveals it without a request. The change button checks the step-two fields locally,
 * then sends the username, new password and code through ChangePassTask. On the exact success text
 * it shows a non-cancellable dialog whose OK opens Login and closes this screen.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The two LinearLayouts hold the fields of each step and are toggled to move between steps.
 */
public class ForgetPass extends Activity {

    EditText username;
    EditText security_code;
    EditText new_pass;
    EditText confirm_pass;
    LinearLayout step1;
    LinearLayout step2;
    /**
     * Captured from the username box when leaving step one; the change request reuses it rather
     * than re-reading the box.
     */
    String userName = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_pass);


        step1 = (LinearLayout) findViewById(R.id.layout_step1);
        step2 = (LinearLayout) findViewById(R.id.layout_step2);
        username = (EditText) findViewById(R.id.username);
        security_code = (EditText) findViewById(R.id.security_code);
        new_pass = (EditText) findViewById(R.id.new_pass);
        confirm_pass = (EditText) findViewById(R.id.confirm_pass);


        findViewById(R.id.have_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skips the server check and only requires a non-empty name, for users who already
                // hold a code.
                userName = username.getText().toString();

                if (userName.equals("")) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.plz_enter_username));
                } else {
                    step1.setVisibility(View.GONE);
                    step2.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read again on every tap, so an edited name is the one checked and
                // later reused.
                userName = username.getText().toString();
                if (userName.equals("")) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.plz_enter_username));
                } else {
                    String url = "http://apps.obd-portal.example/obdservice/forgetpassword.aspx?username=" + AddFob.encodeParam(userName);
                    // The request runs off the main thread, and step two is shown only from the
                    // task's onPostExecute.
                    new CheckUsernameTask().execute(url);
                }

            }
        });

        findViewById(R.id.chnage_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = security_code.getText().toString();
                String pass = new_pass.getText().toString();
                String confirmPass = confirm_pass.getText().toString();

                // Checks stop at the first failure, so one dialog appears per tap, and the
                // confirmation must equal the password exactly.
                if (code.equals("")) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.plz_enter_code));
                } else if (pass.equals("")) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.plz_enter_pass));
                } else if (confirmPass.equals("")) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.plz_enter_confirmpass));
                } else if (!confirmPass.equals(pass)) {
                    Message.showDialog(ForgetPass.this, "" + getResources().getString(R.string.password_not_matched));
                } else {
                    // Sends confirmPass, which equals pass once the checks above have passed.
                    String url = "http://apps.obd-portal.example/obdservice/changepass_forgetpass.aspx?username=" + AddFob.encodeParam(userName) + "&password=" + AddFob.encodeParam(confirmPass) + "&securitycode=" + AddFob.encodeParam(code);

                    new ChangePassTask().execute(url);
                }
            }
        });

    }

    /**
     * onPreExecute and onPostExecute run on the main thread, so they can drive the progress
     * indicator and the step layouts. doInBackground performs the blocking request.
     */
    class CheckUsernameTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message.startProgress(ForgetPass.this);
        }

        @Override
        protected String doInBackground(String... args) {

            return new HttpManager().makeHttpRequest(args[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Message.stopProgress();

            Log.d("Response", " " + result);

            try {

                // Either reply text counts as accepted, compared after trimming surrounding
                // whitespace. A null result throws here and lands in the catch, which shows the
                // raw result.
                if (result.trim().equals("successerror") || result.trim().equals("success")) {

                    step1.setVisibility(View.GONE);
                    step2.setVisibility(View.VISIBLE);

                } else
                    Message.showDialog(ForgetPass.this, " " + result);

            } catch (Exception e) {
                Message.showDialog(ForgetPass.this, " " + result);


            }


        }
    }

    /**
     * Wraps the password change with the same progress handling as CheckUsernameTask.
     */
    class ChangePassTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Message.startProgress(ForgetPass.this);
        }

        @Override
        protected String doInBackground(String... args) {

            return new HttpManager().makeHttpRequest(args[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            Message.stopProgress();
            try {
                // Requires the exact reply text with no trimming. Anything else is shown to the
                // user as is, including null, which throws and is caught.
                if (result.equals("Password Updated Successfully")) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForgetPass.this);
                    alertDialogBuilder.setMessage(result);

                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startActivity(new Intent(getApplicationContext(), Login.class));
                                    finish();
                                }
                            });
                    // Non-cancellable, so the only way out is OK, which opens Login and finishes
                    // this activity.
                    alertDialogBuilder.setCancelable(false);

                    // The message TextView exists only after show has built the dialog's content,
                    // so it is looked up afterwards to centre the text.
                    AlertDialog alertDialog = alertDialogBuilder.show();
                    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    alertDialog.show();

                } else {
                    Message.showDialog(ForgetPass.this, " " + result);
                }
            } catch (Exception e) {
                Message.showDialog(ForgetPass.this, " " + result);
            }
        }
    }
}
