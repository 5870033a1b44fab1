/*
 * Shows the alarm-type alerts from the shared Alerts.list as a list, or an empty-state message
 * when there are none. onCreateView copies the matching entries into the alerts field. The inner
 * adapter renders each entry from that field and opens the map screen when a row is tapped.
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

public class AlarmFragment extends Fragment {

    ListView listView;
    ArrayList<NotificationModel> alerts  =new ArrayList<>();
    Spinner spinner;
    String Type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alerts_fragment,null);

        listView= (ListView) v.findViewById(R.id.listview);
        // alerts is cleared before refilling so that a recreated view does not repeat rows; the
        // filter keeps only type "alarm" and keeps the source order.
        alerts.clear();
        for (int g = 0; g < Alerts.list.size(); g++) {

            NotificationModel singleObject = Alerts.list.get(g);
            if(singleObject.getType().equals("alarm")) {

                alerts.add(singleObject);
            }
        }

        // The adapter is attached only when there is data; otherwise the shared no-data label gets
        // alarm-specific text.
        if(alerts.size()==0){
            ((TextView)v.findViewById(R.id.no_data_found)).setText("No Alarms found");
            v.findViewById(R.id.no_data_found).setVisibility(View.VISIBLE);
        }
        else {
            v.findViewById(R.id.no_data_found).setVisibility(View.GONE);
            listView.setAdapter(new ListAdapter());
        }

        return v;
    }

    /**
     * Backed by the alerts field, so the row count and contents follow it; positions serve as item
     * ids.
     */
    public class ListAdapter extends BaseAdapter{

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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
             // A new row is inflated on every call and the recycled view passed in is not reused.
             view = inflater.inflate(R.layout.notification_single_view, null);

            TextView vehicle_name = (TextView) view.findViewById(R.id.textView1);
            TextView vehicle_reg = (TextView) view.findViewById(R.id.textView2);
            TextView reason = (TextView) view.findViewById(R.id.textView3);
            TextView speed = (TextView) view.findViewById(R.id.textView4);
            TextView Time = (TextView) view.findViewById(R.id.textView5);

            final NotificationModel notificationModel=alerts.get(i);


            vehicle_name.setText(notificationModel.getVehicleNickname());
            vehicle_reg.setText(notificationModel.getVehicleRegistration());
            reason.setText(notificationModel.getAlertreason());
            Time.setText(notificationModel.getTime());

            // Speed arrives as text in km/h. It is parsed as a float and truncated, then
            // multiplied by 0.621371 miles per km and truncated again. For example "80.9" gives 80
            // and 49, shown as "80 KMh/49MPH". Text that is not a number throws
            // NumberFormatException.
            int speedKM= (int)Float.parseFloat(notificationModel.getSpeed());

            int speedMILES = (int) (speedKM * 0.621371);
            speed.setText(speedKM + " KMh" + "/" + speedMILES + "MPH");


            // A tap passes the alert's position, labels, speed and image URL to SimpleMap as
            // string extras, using the same keys as the map button in AlertNotification.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    startActivity(new Intent(getActivity(), SimpleMap.class)
                            .putExtra("latitude", notificationModel.getLatitude())
                            .putExtra("longitude", notificationModel.getLongitude())
                            .putExtra("vehicle_name", notificationModel.getVehicleNickname())
                            .putExtra("vehicle_registration", notificationModel.getVehicleRegistration())
                            .putExtra("time", notificationModel.getTime())
                            .putExtra("reason", notificationModel.getAlertreason())
                            .putExtra("speed", notificationModel.getSpeed())
                            .putExtra("image_url", notificationModel.getImageURL()));

                }
            });

            return view;
        }
    }
}
