/*
 * Loads the user's alert list from the backend, turns each JSON entry into a NotificationModel and
 * shows them in a three-tab pager. onCreate builds the request URL from stored preferences and
 * starts RequestTask, which fetches the text off the UI thread and hands it to ParseData; the
 * Filter button opens Filters, whose returned URL is fetched the same way. ParseData refills the
 * static list and filterList, which the tab fragments read when their views are created, and on
 * the first load it also fills the vehicle nickname choices held by Filters.
 */
package app.teldato.bt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alerts extends AppCompatActivity {
    /**
     * Static so the tab fragments can read it; ParseData clears and refills it on every response,
     * keeping only entries with a non-empty vehicle nickname.
     */
    static ArrayList<NotificationModel> list = new ArrayList<>();
    static ArrayList<NotificationModel> filterList = new ArrayList<>();
    TabLayout tabLayout;
    ViewPager viewPager;
    ProgressDialog pdlg;
    /**
     * Request code for the Filters screen; onActivityResult refetches only when the result carries
     * this code together with RESULT_OK.
     */
    int FILETR = 1;
    /**
     * Stays 0 until the first parse runs to the end; while it is 0, ParseData rebuilds the
     * nickname list in Filters, so later filtered responses leave the full nickname choices from
     * the first load in place.
     */
    int SpinnerFlag = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alerts);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);

        getSupportActionBar().hide();

        SharedPreferences settings = getSharedPreferences(CommonUtilities.MyPREFERENCES, MODE_PRIVATE);
        String pid = settings.getString(CommonUtilities.partnerId, "");
        // The username goes through AddFob.encodeParam while the partner id is appended as stored;
        // any spaces left in the URL become %20 in doInBackground.
        String url = CommonUtilities.BASE_URL + "alertlist.aspx?"
                + "username=" + AddFob.encodeParam(settings.getString(CommonUtilities.userShared, ""))
                + "&partnerid=" + pid
                + "&app=" + "sekuritobd";
        new RequestTask().execute(url);

        findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), Filters.class), FILETR);
            }
        });


        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Home.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == FILETR) {
                // Filters hands back a complete request URL in the "URL" extra, so the filtered
                // list replaces the current one through the same ParseData path.
                String url = data.getStringExtra("URL");
                new RequestTask().execute(url);
            }
        }
    }

    private void ParseData(String response) {
        try {
            JSONArray array = new JSONArray(response);
            list.clear();
            filterList.clear();
            if (SpinnerFlag == 0)
                Filters.VehicleNicknameSpinner.clear();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                String time = "";
                try {
                    // The zone is set back to UTC on every entry because the previous pass
                    // switched it to the device zone for formatting; for example, 02:30:00 PM in
                    // UTC is shown as 04:30:00 PM on a device two hours ahead. A value that fails
                    // to parse leaves time empty.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = sdf.parse(object.getString("Time"));
                    sdf.setTimeZone(TimeZone.getDefault());
                    time = sdf.format(date);
                } catch (Exception e) {
                }
                // Entries with an empty nickname are skipped; a missing key makes getString throw,
                // which ends the loop, leaves list partly filled, and skips both the copy into
                // filterList and the SpinnerFlag update.
                if (!object.getString("VehicleNickname").equals("")) {
                    list.add(new NotificationModel(object.getString("VehicleNickname"),
                            object.getString("VehicleRegistration"),
                            object.getString("Alertreason"),
                            object.getString("Speed"),
                            time,
                            object.getString("imageurl"),
                            object.getString("latitude"),
                            object.getString("longitude"),
                            object.getString("type")));

                    // The adapter is rebuilt after each kept entry so the fragments recreate their
                    // views from the updated list; if no entry is kept, the pager keeps its
                    // previous adapter and pages.
                    viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
                    tabLayout.setupWithViewPager(viewPager);
                    // Each nickname is added once, in first-seen order.
                    if (SpinnerFlag == 0)
                        if (!Filters.VehicleNicknameSpinner.contains(object.getString("VehicleNickname")))
                            Filters.VehicleNicknameSpinner.add(object.getString("VehicleNickname"));
                }
            }
            SpinnerFlag = 1;
            filterList.addAll(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(Alerts.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading...");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            HttpManager myHTTPmanager = new HttpManager();
            // Only spaces are encoded here; every other character reaches makeHttpRequest as
            // given.
            return myHTTPmanager.makeHttpRequest(args[0].replaceAll(" ", "%20"));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The dialog opened in onPreExecute is closed before any result handling, so it
                // goes away for both empty and non-empty results.
                pdlg.cancel();
                if (result == "")
                    Toast.makeText(getApplicationContext(), "Server not responding", Toast.LENGTH_SHORT).show();
                else
                    ParseData(result);
            } catch (Exception e) {
                // Exceptions that escape ParseData's own JSON handling, or that come from
                // cancelling the dialog, end here with a generic message.
                Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //View pager for tabs alerts, alarms and notifications
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fallback for a position outside 0 to 2, matching getCount's three pages; each page
            // gets a Bundle whose "Type" names the category it shows.
            Fragment fragment = new AlertsFragment();
            switch (position) {
                case 0:
                    Bundle bundle0 = new Bundle();
                    bundle0.putString("Type", "alerts");
                    AlertsFragment selectedFragment0 = new AlertsFragment();
                    selectedFragment0.setArguments(bundle0);
                    fragment = selectedFragment0;
                    break;
                case 1:
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("Type", "alarm");
                    AlarmFragment selectedFragment1 = new AlarmFragment();
                    selectedFragment1.setArguments(bundle1);
                    fragment = selectedFragment1;
                    break;
                case 2:
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("Type", "notifications");
                    NotificationFragment selectedFragment2 = new NotificationFragment();
                    selectedFragment2.setArguments(bundle2);
                    fragment = selectedFragment2;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Alert";
                case 1:
                    return "Alarm";
                case 2:
                    return "Notification";
            }
            // Positions outside 0 to 2 are titled like the first page.
            return "Alert";
        }
    }
}
