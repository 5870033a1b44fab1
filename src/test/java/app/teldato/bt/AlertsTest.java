package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 and 31: the alerts in three tabs with their filter, and NotificationList. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
        Alerts.list.clear();
        Filters.VehicleNicknameSpinner.clear();
    }

    private static ListView tab(Alerts alerts, int position) {
        ((ViewPager) alerts.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        Fragment fragment = alerts.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment.getView().findViewById(R.id.listview);
    }

    @Test
    public void alertsShowInTabsOpenTheMapAndFilterByVehicleAndDate() throws Exception {
        Alerts alerts = open(Alerts.class, null);
        Wait.until(() -> Alerts.list.size() == 4);
        assertEquals("Alarm", ((TabLayout) alerts.findViewById(R.id.tab_layout)).getTabAt(1).getText());
        assertEquals(2, rows(tab(alerts, 0)));
        assertEquals(1, rows(tab(alerts, 1)));
        assertEquals(1, rows(tab(alerts, 2)));

        View row = row(tab(alerts, 0), 0);
        assertEquals("104 KMh/64MPH", ((TextView) row.findViewById(R.id.textView4)).getText().toString());
        row.performClick();
        Intent map = shadowOf(alerts).getNextStartedActivity();
        assertEquals(SimpleMap.class.getName(), map.getComponent().getClassName());
        assertEquals("Blue Van", map.getStringExtra("vehicle_name"));
        assertEquals("51.5033", map.getStringExtra("latitude"));

        alerts.findViewById(R.id.filter).performClick();
        Filters filters = openForResult(alerts, Filters.class);
        Spinner vehicles = filters.findViewById(R.id.spinner);
        assertEquals(2, vehicles.getCount());
        vehicles.setSelection(0);
        pickDate(filters.findViewById(R.id.from_date), 2024, 2, 1);
        pickDate(filters.findViewById(R.id.to_date), 2024, 2, 3);
        assertEquals("01-03-2024", ((TextView) filters.findViewById(R.id.from_date)).getText().toString());
        filters.findViewById(R.id.apply).performClick();
        assertTrue(filters.isFinishing());
        returnResult(filters, alerts);
        Wait.until(() -> Alerts.list.size() == 2);
        assertEquals(1, rows(tab(alerts, 0)));
        assertEquals("Blue Van", ((TextView) row(tab(alerts, 0), 0).findViewById(R.id.textView1)).getText());
        assertEquals(1, rows(tab(alerts, 1)));
        assertEquals(0, rows(tab(alerts, 2)));
    }

    @Test
    public void notificationListFiltersByVehicle() throws Exception {
        NotificationList screen = open(NotificationList.class, null);
        ListView list = screen.findViewById(R.id.listView1);
        Wait.until(() -> rows(list) == 4);
        Spinner spinner = screen.findViewById(R.id.spinner);
        assertEquals("All", spinner.getItemAtPosition(0));
        assertEquals("Red Car", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        idle();
        assertEquals(1, rows(list));
        assertEquals("Harsh braking", ((TextView) row(list, 0).findViewById(R.id.textView3)).getText());

        while (backend.alerts.length() > 0) backend.alerts.remove(0);
        NotificationList empty = open(NotificationList.class, null);
        Wait.until(() -> empty.findViewById(R.id.no_noti_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.spinner_layout).getVisibility());
    }
}
