/*
 * Fetches the user's alerts from a web service and lists them, with a spinner that filters by
 * vehicle nickname; tapping a row opens SimpleMap. onCreate starts RequestTask, which shows a
 * progress dialog, reads the user and partner id from shared preferences, makes the HTTP request
 * off the UI thread and hands the response text to ParseData. ParseData fills list and the spinner
 * entries, and each spinner selection rebuilds filterList, which ListAdapter reads by position. An
 * empty response, a parse failure or a "NO data" marker each end with the no-notifications view
 * shown.
 */
package app.teldato.bt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList extends AppCompatActivity {

    ListView listView;
    Spinner spinner;
    /**
     * Created in onPreExecute and cancelled in onPostExecute once the response is back.
     */
    ProgressDialog pdlg;

    /**
     * Spinner entries: "All" first, then each distinct nickname in the order it first appears.
     */
    ArrayList<String> VehicleNicknameSpinner = new ArrayList<String>();

    /**
     * Every parsed entry, kept unfiltered so that each new spinner choice can be filtered from it.
     */
    ArrayList<NotificationModel> list = new ArrayList<NotificationModel>();

    /**
     * Entries for the current spinner choice; the adapter reads only this list.
     */
    ArrayList<NotificationModel> filterList = new ArrayList<NotificationModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_list);

        listView = (ListView) findViewById(R.id.listView1);
        spinner = (Spinner) findViewById(R.id.spinner);

        // The request runs once per creation of the activity, and the list stays empty until it
        // completes.
        new RequestTask().execute();

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    private void ParseData(String result) {

        try {
            JSONArray jsonarray = new JSONArray(result);

            // The first element's nickname acts as a marker. An empty array makes getJSONObject(0)
            // throw JSONException, which the catch below turns into the no-notifications view.
            String nickname = jsonarray.getJSONObject(0).getString("VehicleNickname");

            // With the "NO data" marker, no entries are parsed and the spinner layout is not made
            // visible here.
            if (nickname.equals("NO data")) {
                findViewById(R.id.no_noti_found).setVisibility(View.VISIBLE);
            } else {

                VehicleNicknameSpinner.add("All");
                for (int i = 0; i < jsonarray.length(); i++) {

                    JSONObject object = jsonarray.getJSONObject(i);
                    // getString throws JSONException for a missing key, so each listed key must be
                    // present in every object. One bad element ends the whole parse, and entries
                    // already added stay in list while the spinner is never shown.
                    NotificationModel model = new NotificationModel(object.getString("VehicleNickname"),
                            object.getString("VehicleRegistration"),
                            object.getString("Alertreason"),
                            object.getString("Speed"),
                            object.getString("Time"),
                            object.getString("imageurl"),
                            object.getString("latitude"),
                            object.getString("longitude"),
                            object.getString("type"));

                    list.add(model);

                    // Example: the nicknames Van, Car, Van give the spinner entries All, Van, Car.
                    if (!VehicleNicknameSpinner.contains(object.getString("VehicleNickname"))) {
                        VehicleNicknameSpinner.add(object.getString("VehicleNickname"));
                    }
                }

                findViewById(R.id.spinner_layout).setVisibility(View.VISIBLE);
                spinner.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item, VehicleNicknameSpinner));

                // A spinner reports its initial selection once its adapter is set, so "All" is
                // selected first and the full list appears without any user action.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        filterList.clear();

                        // The nickname at the chosen spinner index is compared exactly; choosing
                        // "All" copies every entry instead.
                        if (!VehicleNicknameSpinner.get(i).equals("All")) {
                            for (int j = 0; j < list.size(); j++) {
                                if (list.get(j).getVehicleNickname().equals(VehicleNicknameSpinner.get(i))) {
                                    filterList.add(list.get(j));
                                }
                            }
                        } else {
                            filterList.addAll(list);
                        }
                        // A fresh adapter is attached on each choice, so the list view rereads
                        // filterList from the start.
                        listView.setAdapter(new ListAdapter());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
            findViewById(R.id.no_noti_found).setVisibility(View.VISIBLE);
        }

    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each row is inflated anew and convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.notification_single_view, null);

            // Retrieve TextView instances from the row view
            TextView vehicle_name = (TextView) v.findViewById(R.id.textView1);
            TextView vehicle_reg = (TextView) v.findViewById(R.id.textView2);
            TextView alert_reason = (TextView) v.findViewById(R.id.textView3);
            TextView speed = (TextView) v.findViewById(R.id.textView4);
            TextView time = (TextView) v.findViewById(R.id.textView5);
            // filterList changes only in onItemSelected, which attaches a new adapter right
            // afterwards, so the position here always matches the current list.
            final NotificationModel notificationModel = filterList.get(position);

            vehicle_name.setText(notificationModel.getVehicleNickname());

            vehicle_reg.setText(notificationModel.getVehicleRegistration());

            alert_reason.setText(notificationModel.getAlertreason());

            time.setText(notificationModel.getTime());

            // Speed arrives in km/h; also show it in mph
            int speedKM = (int) Float.parseFloat(notificationModel.getSpeed());
            // The same truncation applies here: "100.5" km/h gives 100, and 100 × 0.621371 =
            // 62.14, which is shown as "100 KMh/62MPH".
            int speedMILES = (int) (speedKM * 0.621371);

            speed.setText("" + speedKM + " KMh/" + speedMILES + "MPH");

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras carry the model's raw strings, so the map screen gets the
                    // unconverted speed text.
                    startActivity(new Intent(getApplicationContext(), SimpleMap.class)
                            .putExtra("latitude", notificationModel.getLatitude())
                            .putExtra("longitude", notificationModel.getLongitude())
                            .putExtra("vehicle_name", notificationModel.getVehicleNickname())
                            .putExtra("vehicle_registration", notificationModel.getVehicleRegistration())
                            .putExtra("time", notificationModel.getTime())
                            .putExtra("reason", notificationModel.getAlertreason())
                            .putExtra("speed", notificationModel.getSpeed())
                            .putExtra("image_url", notificationModel.getImageURL())

                    );
                }
            });

            return v;
        }

        @Override
        public int getCount() {
            return filterList.size();
        }

        @Override
        public Object getItem(int i) {
            return filterList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, while doInBackground runs on a worker
     * thread and touches no views.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(NotificationList.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading...");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strArr) {
            // Missing preferences default to empty strings, which are still sent as empty
            // parameters.
            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);

            String user = sharedPreferences.getString("user", "");
            String partnerId = sharedPreferences.getString("partnerId", "");

            String url;
            // Both values pass through AddFob.encodeParam before they are joined into the query
            // string.
            url = "http://apps.vehicle-alerts.example/alertsOBD/alertlist.aspx?username=" + AddFob.encodeParam(user) + "&partnerid=" + AddFob.encodeParam(partnerId);

            Log.d("URL ", url);

            return new HttpManager().makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Log.d("result", " " + result);
                // The dialog is dismissed before either branch, so it closes alike on success, on
                // an empty result and on a parse failure.
                pdlg.cancel();
                // An empty response text is treated as the server not answering; any other text is
                // handed to the parser.
                if ("".equals(result)) {

                    findViewById(R.id.no_noti_found).setVisibility(View.VISIBLE);
                    // If it does not get data from server
                    Toast.makeText(getApplicationContext(), "Server not responding", Toast.LENGTH_SHORT).show();
                } else {
                    ParseData(result);
                }

            } catch (Exception e) {

                // ParseData catches its own JSONException, so this catches other failures raised
                // while handling the result and shows the same empty view plus a short message.
                findViewById(R.id.no_noti_found).setVisibility(View.VISIBLE);
                Log.d("Exception", " " + e.toString());
                Toast.makeText(getApplicationContext(), "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
