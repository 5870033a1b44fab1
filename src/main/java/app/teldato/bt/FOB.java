/*
 * Lists the key fobs registered for the stored company, partner and user, and opens AddFob either
 * to add a fob or to edit one. Each onResume starts a FobListTask, which shows a progress dialog,
 * builds the list query from MyPrefs values in the background, parses the JSON array reply into
 * the shared fobList and sets a FobListAdapter on the list view. Rows show vehicle name and serial
 * number, and each row's edit icon passes that fob's fields to AddFob. Adding requires a stored
 * serial_no; without one the user is offered VehicleList in Link mode first.
 */
package app.teldato.bt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.teldato.bt.model.FOBModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FOB extends AppCompatActivity
{
    private ListView fob_lv;
    /**
     * Refilled by each successful load and read by FobListAdapter when rows are drawn.
     */
    ArrayList<FOBModel> fobList = new ArrayList<>();
    /**
     * Created anew in each task's onPreExecute and cancelled in onPostExecute.
     */
    ProgressDialog pdlg;
    private ImageView add_vehicle;
    private TextView powered_by_text;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fob);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fob_lv = (ListView) findViewById(R.id.foblist);
        add_vehicle = (ImageView)findViewById(R.id.add_vehicle);
        powered_by_text = (TextView)findViewById(R.id.powered_by_text);

        add_vehicle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreferences sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                Log.e("sp...", ""+sp.getString("serial_no", ""));

                // An empty or absent serial_no means no device is linked; OK opens VehicleList in
                // Link mode and Cancel only closes the dialog.
                if (sp.getString("serial_no", "").equals(""))
                {
                    new AlertDialog.Builder(FOB.this)
                            .setIcon(R.drawable.sekurus_obd)
                            .setTitle("Alert")
                            .setMessage("Please Link Device with vehicle")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(getApplicationContext(),VehicleList.class).putExtra("Type","Link"));
                                }
                            })
                            .setNegativeButton("Cancel", null).show();
                }
                else
                {
                    // "mode" set to "add" opens AddFob without existing fob values; the edit path
                    // below passes them.
                    startActivity(new Intent(FOB.this, AddFob.class).putExtra("mode", "add"));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up fobs added or changed in AddFob once the user returns
        // here.
        new FobListTask().execute();
    }

    class FobListTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute() {
            pdlg = new ProgressDialog(FOB.this);
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Missing preference keys become empty query parameters.
            SharedPreferences sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            String partnerId = sp.getString("partnerId", "");
            String userName = sp.getString("user", "");

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("http://apps.obd-tracking.example/teldatoOBD/getfoblist.aspx?");
            // Each value goes through AddFob.encodeParam before it is joined into the query.
            stringBuilder.append("companyid=" + AddFob.encodeParam(sp.getString("companyId", "")));
            stringBuilder.append("&partnerid=" + AddFob.encodeParam(partnerId));
            stringBuilder.append("&username=" + AddFob.encodeParam(userName));
            stringBuilder.append("&app=" + "sekuritobd");
            String posturl = stringBuilder.toString();

            Log.d("URL ObdVehicleData",posturl);

            // Any spaces left in the assembled URL are replaced with %20 before the request is
            // made.
            String responseString = new HttpManager().makeHttpRequest(posturl.replaceAll(" ", "%20"));
            Log.d("fobresponseString",responseString);
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("Vehicle list Response", result);
            // The dialog is cancelled before parsing, so it closes even when parsing fails.
            pdlg.cancel();
            if (result != "" || result != null) {
                // These two literal replies mean there is nothing to list, so the else branch
                // hides the list and shows the no-vehicle view.
                if (!result.trim().equals("Please try again") && !result.trim().equals("No Vehicle Found")) {
                    try {
                        // If the body is not a JSON array the exception comes before the clear,
                        // leaving fobList and the views unchanged; a missing key inside the loop
                        // leaves fobList partly refilled without a new adapter.
                        JSONArray jsonArray = new JSONArray(result);
                        fobList.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            FOBModel fobModel = new FOBModel();
                            fobModel.setVehicleID(jsonObject.getString("VehicleID"));
                            fobModel.setVehicleName(jsonObject.getString("vehiclename"));
                            fobModel.setPlateNumber(jsonObject.getString("PlateNumber"));
                            fobModel.setDallasKeyId(jsonObject.getString("DallasKeyId"));
                            fobModel.setSerialNumber(jsonObject.getString("SerialNumber"));
                            fobModel.setDallasKeyMode(jsonObject.getString("DallasKeyMode"));
                            fobModel.setDriverId(jsonObject.getString("DriverId"));
                            fobModel.setDriverName(jsonObject.getString("DriverName"));
                            fobList.add(fobModel);
                        }
                        // Only a fully parsed reply swaps the no-vehicle view for the list.
                        findViewById(R.id.no_vehicle).setVisibility(View.GONE);
                        fob_lv.setVisibility(View.VISIBLE);
                        fob_lv.setAdapter(new FobListAdapter());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    findViewById(R.id.no_vehicle).setVisibility(View.VISIBLE);
                    fob_lv.setVisibility(View.GONE);
                }
            }
        }

        private class FobListAdapter extends BaseAdapter
        {
            @Override
            public int getCount() {
                return fobList.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself, not the FOBModel; the model is read from fobList by
                // index.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Inflates a new row on every call instead of reusing the recycled view.
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view1 = layoutInflater.inflate(R.layout.vehicle_list_view, null);
                LinearLayout linearLayout = (LinearLayout) view1.findViewById(R.id.linear_layout);

                TextView vehicleName_tv = (TextView) view1.findViewById(R.id.textView1);
                TextView serialNumber_tv = (TextView) view1.findViewById(R.id.textView2);
                ImageView linkIcon = (ImageView) view1.findViewById(R.id.link);
                ImageView Edit = (ImageView) view1.findViewById(R.id.edit);

                Edit.setVisibility(View.VISIBLE);

                // The add button and powered-by text become visible only once at least one row has
                // been drawn.
                add_vehicle.setVisibility(View.VISIBLE);
                powered_by_text.setVisibility(View.VISIBLE);
                final FOBModel model = fobList.get(position);
                vehicleName_tv.setText(model.getVehicleName());
                serialNumber_tv.setText(model.getSerialNumber());



                Edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends this row's key id, key mode, driver and serial number with "mode"
                        // set to "edit", so AddFob can prefill and update that fob.
                        startActivity(new Intent(FOB.this, AddFob.class).
                                putExtra("mode", "edit").
                                putExtra("title", "Update Fob")
                                .putExtra("DallasKeyId", model.getDallasKeyId())
                                .putExtra("DallasKeyMode", model.getDallasKeyMode())
                                .putExtra("DriverName", model.getDriverName())
                                .putExtra("DriverId", model.getDriverId())
                                .putExtra("SerialNo", model.getSerialNumber()));
                    }
                });

                return view1;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action-bar up arrow behaves like back and closes this screen.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
