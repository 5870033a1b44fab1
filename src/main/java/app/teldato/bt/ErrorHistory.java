/*
 * Shows a vehicle's fault-code history as a list inside a fragment, fetched from a web endpoint
 * and parsed from a JSON array into ErrorCodeModel objects. onCreateView builds the default query
 * from the vehicle and partner ids stored in the MyPrefs preferences and starts a RequestTask at
 * once. The filter button opens FilterErrorHistory for a result, and the URL it returns is fetched
 * instead; the clear-filter button fetches the default query again. RequestTask refills the shared
 * errorCodeList on the main thread and sets a fresh ListAdapter, which reads that same list to
 * draw rows and build share text. Server times are shown converted from UTC to the device's time
 * zone.
 */
package app.teldato.bt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.teldato.bt.model.ErrorCodeModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorHistory extends Fragment
{
    /**
     * Backing list for ListAdapter; each successful response clears and refills it, so a new
     * adapter is set afterwards for the list view to redraw.
     */
    ArrayList<ErrorCodeModel> errorCodeList = new ArrayList<>();
    View mView;
    ListView listView;
    ProgressBar progressBar;
    /**
     * URL holds the default, unfiltered query and is what clear-filter goes back to.
     */
    String URL, Type;
    Spinner spinner;
    /**
     * Stays 0 until a response has been parsed through its whole loop, then becomes 1; a parse
     * failure throws before it is set, so the next load still collects vehicle names.
     */
    int SpinnerFlag = 0;
    /**
     * Request code for the filter screen; onActivityResult acts only on results carrying it.
     */
    int FILETR = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent, so layout params on the XML root are not applied.
        mView = inflater.inflate(R.layout.error_history, null);
        listView = (ListView) mView.findViewById(R.id.listview);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        SharedPreferences sp = getActivity().getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE);
        String partnerId = sp.getString("partnerId", "");
        // Missing preference keys become empty strings here rather than failing; the query uses
        // fixed date and type parameters.
        URL = "http://apps.obd-tracking.example/teldatoOBD/getFaultCode.aspx?vehicleid=" + sp.getString("vehicle_id", "") + "&startdate=2010-01-01%2000:00&enddate=2010-01-01%2000:00&type=1&partnerid=" + partnerId;
        // Runs on every view creation, so returning to this fragment always reloads the unfiltered
        // list.
        new RequestTask().execute(URL);

        mView.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent= new Intent(getActivity(),FilterErrorHistory.class);
                // The chosen filter comes back through onActivityResult with request code FILETR.
                startActivityForResult(intent,FILETR);
            }
        });

        mView.findViewById(R.id.clear_filter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Rows stay as they are until the default response arrives and replaces them.
                new RequestTask().execute(URL);
                mView.findViewById(R.id.clear_filter).setVisibility(View.GONE);
            }
        });
        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == FILETR)
        {
            // This local URL shadows the field, so the default query stays intact for
            // clear-filter; the filter screen supplies the complete query in the "URL" extra.
            String URL = data.getStringExtra("URL");
            new RequestTask().execute(URL);
            // Clear-filter is visible only while a filtered query has been requested.
            mView.findViewById(R.id.clear_filter).setVisibility(View.VISIBLE);
        }
    }

    class RequestTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so the spinner shows for the whole
            // request.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... uri)
        {
            Log.d("URL ObdVehicleData",uri[0]);

            // Runs off the main thread; only the first URL passed to execute is used.
            return new HttpManager().makeHttpRequest(uri[0]);
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);
            try
            {
                Log.d("ObdVehicleData Response", " " + response);

                // Empty results come back as this literal text or a blank body; clearing the list
                // and setting a new adapter removes rows left from an earlier query.
                if (response.trim().equals("No Data found") || response.trim().equals(""))
                {
                    errorCodeList.clear();
                    listView.setAdapter(new ListAdapter());
                    mView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                }
                else if (response.trim().equals("Please try again"))
                {
                    // On this reply the current list and adapter are left as they were, and only
                    // the no-data view is shown.
                    mView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                } else
                {
                    errorCodeList.clear();

                    // Any other body is parsed as a JSON array; a malformed body or a missing or
                    // mistyped key throws to the catch, which only logs.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        ErrorCodeModel errorCodeModel = new ErrorCodeModel();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        errorCodeModel.setId(jsonObject.getString("Id"));
                        errorCodeModel.setVehicleId(jsonObject.getString("Vehicleid"));
                        errorCodeModel.setSerialnumber(jsonObject.getString("serialnumber"));
                        errorCodeModel.setCode(jsonObject.getString("code"));
                        errorCodeModel.setDescription(jsonObject.getString("Description"));
                        errorCodeModel.setLatitide(jsonObject.getDouble("Latitide"));
                        errorCodeModel.setLongitude(jsonObject.getDouble("Longitude"));
                        errorCodeModel.setSpeed(jsonObject.getInt("speed"));
                        errorCodeModel.setDirection(jsonObject.getInt("Direction"));
                        errorCodeModel.setDateTime(jsonObject.getString("FaultCodeDateTime"));
                        errorCodeModel.setVehiclename(jsonObject.getString("vehiclename"));
                        errorCodeModel.setPlatenumber(jsonObject.getString("platenumber"));
                        errorCodeModel.setMake(jsonObject.getString("make"));
                        errorCodeModel.setModel(jsonObject.getString("model"));

                        errorCodeList.add(errorCodeModel);

                        // Vehicle names for the filter are collected on the first load only
                        if (SpinnerFlag == 0 && !Filters.VehicleNicknameSpinner.contains(jsonObject.getString("vehiclename")))
                        {
                            Filters.VehicleNicknameSpinner.add(jsonObject.getString("vehiclename"));
                        }
                    }

                    SpinnerFlag = 1;

                    // An empty array "[]" reaches here: the no-data view is shown, but the adapter
                    // is not replaced.
                    if (errorCodeList.size() == 0)
                    {
                        mView.findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mView.findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.no_data).setVisibility(View.GONE);
                        // A new adapter over the refilled list makes the list view redraw every
                        // row.
                        listView.setAdapter(new ListAdapter());
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads errorCodeList directly, so its count and rows follow whatever the last response left
     * there; item ids are positions.
     */
    public class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return errorCodeList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return errorCodeList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.error_history_view, null);

            TextView textView1 = (TextView) v.findViewById(R.id.textView1);
            TextView textView2 = (TextView) v.findViewById(R.id.textView2);
            TextView textView3 = (TextView) v.findViewById(R.id.textView3);
            TextView textView4 = (TextView) v.findViewById(R.id.textView4);
            TextView textView5 = (TextView) v.findViewById(R.id.textView5);
            final ErrorCodeModel model = errorCodeList.get(i);
            textView1.setText(model.getCode());
            textView2.setText(model.getDescription());
            // The third and fourth text views are blanked for every row.
            textView3.setText("");
            textView5.setText(ConvertUtcToLocal(model.getDateTime()));
            textView4.setText("");

            // The row's model is captured as final, so the shared text reflects the row that was
            // tapped.
            v.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    String body="Vehicle Name : "+ model.getVehiclename();
                    body += "\nPlate Number : "+ model.getPlatenumber();
                    body += "\nMake : "+ model.getMake();
                    body += "\nModel : "+ model.getModel();
                    body += "\nCode : "+ model.getCode() ;
                    body += "\nDescription : "+ model.getDescription() ;
                    body += "\nDate : "+ ConvertUtcToLocal(model.getDateTime());

                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error Code");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    // Opens a chooser so the user picks which app sends the plain-text summary.
                    startActivity(Intent.createChooser(share, getResources().getString(R.string.share_using)));
                }
            });
            return v;
        }
    }

    /**
     * Parses a server time as UTC in "yyyy-MM-dd HH:mm:ss" and reformats it in the device zone on
     * a 12-hour clock, e.g. 14:30:00 UTC in a UTC+2 zone reads 04:30 PM after the day, month name
     * and year. Unparsable or null input throws inside the try and yields an empty string.
     */
    private String ConvertUtcToLocal(String date)
    {
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt = simpleDateFormat.parse(date);

            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(dt);
        } catch (Exception e)
        {
            return "";
        }
    }
}
