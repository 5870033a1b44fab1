/*
 * Shows, inside a fragment, the entries of Alerts.list whose type is "notifications" as a list of
 * rows, and tapping a row opens SimpleMap with that entry's details. onCreateView first rebuilds
 * the alerts field and then either shows the no-data text or attaches ListAdapter. ListAdapter's
 * getView, getCount and getItem all read that same alerts field, so it must be filled before the
 * adapter is set.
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

public class NotificationFragment extends Fragment {

    /**
     * Filtered copy of the shared entries; the adapter indexes it by row position, and it is
     * refilled on every onCreateView.
     */
    ArrayList<NotificationModel> alerts = new ArrayList<NotificationModel>();
    ListView listView;
    Spinner spinner;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.alerts_fragment, null);

        listView = (ListView) view.findViewById(R.id.listview);
        // Cleared first so that a second onCreateView on the same fragment instance does not
        // append the same entries twice.
        alerts.clear();
        for (int i = 0; i < Alerts.list.size(); i++) {
            NotificationModel notif = Alerts.list.get(i);
            // Only entries whose type is exactly "notifications" are kept, and the comparison is
            // case-sensitive.
            if (notif.getType().equals("notifications")) {
                alerts.add(notif);
            }

        }
        // When nothing is kept, no adapter is attached, so the list view stays empty and only the
        // message shows.
        if (alerts.size() == 0) {
            ((TextView) view.findViewById(R.id.no_data_found)).setText("No Notification found");
            view.findViewById(R.id.no_data_found).setVisibility(View.VISIBLE);
        } else {

            view.findViewById(R.id.no_data_found).setVisibility(View.GONE);
            listView.setAdapter(new ListAdapter());
        }

        return view;
    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Each row is inflated anew and the passed convertView is replaced, so rows are never
            // recycled.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.notification_single_view, null);

            // Retrieve TextView instances from the row view
            TextView vehicle_name = (TextView) convertView.findViewById(R.id.textView1);
            TextView vehicle_reg = (TextView) convertView.findViewById(R.id.textView2);
            TextView alert_reason = (TextView) convertView.findViewById(R.id.textView3);
            TextView speed = (TextView) convertView.findViewById(R.id.textView4);
            TextView time = (TextView) convertView.findViewById(R.id.textView5);
            // The list view passes a position below getCount, so it is always a valid index into
            // alerts.
            final NotificationModel notificationModel = alerts.get(position);

            vehicle_name.setText(notificationModel.getVehicleNickname());

            vehicle_reg.setText(notificationModel.getVehicleRegistration());

            alert_reason.setText(notificationModel.getAlertreason());

            time.setText(notificationModel.getTime());

            // Speed arrives in km/h; also show it in mph
            int speedKM = (int) Float.parseFloat(notificationModel.getSpeed());
            // The km/h value is truncated to an int before conversion, and the product is
            // truncated again. For example, "72.9" gives 72, and 72 × 0.621371 = 44.74, which is
            // shown as "72 KMh/44MPH". A speed string that is not a number makes parseFloat throw
            // NumberFormatException.
            int speedMILES = (int) (speedKM * 0.621371);

            speed.setText("" + speedKM + " KMh/" + speedMILES + "MPH");

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The map screen receives the model's raw strings, including the unconverted
                    // speed text.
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

            return convertView;
        }

        @Override
        public int getCount() {
            return alerts.size();
        }

        @Override
        public Object getItem(int i) {
            return alerts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row position.
            return i;
        }
    }

}
