/*
 * Shows the entries of type "alerts" from the list Alerts last parsed, one row per entry, and
 * opens SimpleMap with an entry's details when its row is tapped. onCreateView copies the matching
 * entries from Alerts.list into its own alerts list, which ListAdapter then reads. The page
 * therefore reflects the shared list as it stood when the view was created.
 */
package app.teldato.bt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class AlertsFragment extends Fragment {

    ListView listView;
    Spinner spinner;
    ArrayList<NotificationModel> alerts = new ArrayList<NotificationModel>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alerts_fragment, null);

        listView = (ListView) view.findViewById(R.id.listview);

        // Cleared first because the same fragment instance can create its view again, which would
        // otherwise append duplicates.
        alerts.clear();
        for (int i = 0; i < Alerts.list.size(); i++) {
            NotificationModel model = Alerts.list.get(i);
            if (model.getType().equals("alerts"))
                alerts.add(model);
        }

        // With no matching entries the adapter is never set, and only the no-data label shows.
        if (alerts.size() == 0) {
            ((TextView) view.findViewById(R.id.no_data_found)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.no_data_found)).setVisibility(View.GONE);
            listView.setAdapter(new ListAdapter());
        }

        return view;
    }

    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(final int i) {
            return alerts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions in alerts.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.notification_single_view, null);

            TextView name = (TextView) view.findViewById(R.id.textView1);
            TextView reg = (TextView) view.findViewById(R.id.textView2);
            TextView reason = (TextView) view.findViewById(R.id.textView3);
            TextView speed = (TextView) view.findViewById(R.id.textView4);
            TextView time = (TextView) view.findViewById(R.id.textView5);

            final NotificationModel notificationModel = alerts.get(i);
            name.setText(notificationModel.getVehicleNickname());
            reg.setText(notificationModel.getVehicleRegistration());
            reason.setText(notificationModel.getAlertreason());
            time.setText(notificationModel.getTime());
            // Speed must parse as a float or getView throws; the fraction is dropped before
            // conversion, so "88.7" becomes 88, and 88 × 0.621371 = 54.68 is shown as "88
            // KMh/54MPH".
            int speedInt = (int) Float.parseFloat(notificationModel.getSpeed());
            // Converting Kmh into mph
            double mph = speedInt * 0.621371;
            speed.setText(speedInt + " KMh" + "/" + (int) mph + "MPH");

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras carry the raw speed string rather than the converted values,
                    // along with the position and image URL of the model captured for this row.
                    startActivity(new Intent(getActivity(), SimpleMap.class)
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
            return view;
        }
    }


}
