/*
 * Checks the Alerts screen and its three tabs, the Filters screen it starts for a result, and
 * NotificationList, against the alerts the back end serves. Helpers switch the ViewPager to a
 * page, find that page's fragment and count its list rows. One test runs under another default
 * time zone to check how the filter's end time is read. Alerts.list and the filter's vehicle list
 * are static, so every test clears them first.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alerts in three tabs with their filter, and NotificationList. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends BackendTest {

    /**
     * Alerts.list and Filters.VehicleNicknameSpinner are static. Without clearing them, rows from
     * an earlier test would add to this one's counts.
     */
    @Before
    public void session() {
        loggedIn();
        Alerts.list.clear();
        Filters.VehicleNicknameSpinner.clear();
    }

    /**
     * Switches the pager, lets the main looper attach the page, then finds that page's fragment.
     * It uses the tag a FragmentPagerAdapter gives it: "android:switcher:", then the pager's id,
     * then the position.
     */
    private static ListView tab(Alerts alerts, int position) {
        ((ViewPager) alerts.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        return alerts.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
                .getView().findViewById(R.id.listview);
    }

    /**
     * Gives the row counts of the three tabs, separated by spaces. For example, "2 1 1" means two
     * rows in the first tab and one in each of the others.
     */
    private static String counts(Alerts alerts) {
        return rows(tab(alerts, 0)) + " " + rows(tab(alerts, 1)) + " " + rows(tab(alerts, 2));
    }

    @Test
    public void alertsShowInTabsOpenTheMapAndFilterByVehicleAndDate() throws Exception {
        Alerts alerts = open(Alerts.class, null);
        Wait.until(() -> Alerts.list.size() == 4);
        assertEquals("Alarm", ((TabLayout) alerts.findViewById(R.id.tab_layout)).getTabAt(1).getText());
        assertEquals("2 1 1", counts(alerts));
        View row = row(tab(alerts, 0), 0);
        // The speed is shown both in km/h and in mph.
        assertEquals("104 KMh/64MPH", shown(row, R.id.textView4));
        // Clicking a row starts SimpleMap with the vehicle's name and position as string extras.
        row.performClick();
        Intent map = shadowOf(alerts).getNextStartedActivity();
        assertEquals(SimpleMap.class.getName(), map.getComponent().getClassName());
        assertEquals("Blue Van 51.5033", map.getStringExtra("vehicle_name") + " " + map.getStringExtra("latitude"));

        alerts.findViewById(R.id.filter).performClick();
        Filters filters = openForResult(alerts, Filters.class);
        ((Spinner) filters.findViewById(R.id.spinner)).setSelection(0);
        // DatePicker months are zero-based, so month 2 is March. That is why the field shows
        // "01-03-2024".
        pick(filters.findViewById(R.id.from_date), 2024, 2, 1);
        pick(filters.findViewById(R.id.to_date), 2024, 2, 3);
        assertEquals("01-03-2024", shown(filters, R.id.from_date));
        filters.findViewById(R.id.apply).performClick();
        // Handing Filters' result back makes Alerts fetch again, which leaves two alerts split "1
        // 1 0".
        returnResult(filters, alerts);
        Wait.until(() -> Alerts.list.size() == 2);
        assertEquals("1 1 0", counts(alerts));
        assertEquals("Blue Van", shown(row(tab(alerts, 0), 0), R.id.textView1));
    }

    @Test
    public void filterTakesTheEndTimeAsLocalTimeWhenTheStartTimeIsLeftAtMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo")); // UTC-3: the over speed alert of 08:15 UTC is at 05:15
        try {
            Alerts alerts = open(Alerts.class, null);
            Wait.until(() -> Alerts.list.size() == 4);
            alerts.findViewById(R.id.filter).performClick();
            Filters filters = openForResult(alerts, Filters.class);
            // The start time is left at midnight and the end time is set to 06:00 on the same day.
            // Only the over speed alert at 05:15 local time falls inside, so it is the one row
            // left.
            pick(filters.findViewById(R.id.from_date), 2024, 2, 1);
            pick(filters.findViewById(R.id.to_date), 2024, 2, 1);
            pick(filters.findViewById(R.id.to_time), 6, 0);
            filters.findViewById(R.id.apply).performClick();
            returnResult(filters, alerts);
            Wait.until(() -> Alerts.list.size() == 1);
            assertEquals("1 0 0", counts(alerts));
            assertEquals("104 KMh/64MPH", shown(row(tab(alerts, 0), 0), R.id.textView4));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void notificationListFiltersByVehicle() throws Exception {
        NotificationList screen = open(NotificationList.class, null);
        ListView list = screen.findViewById(R.id.listView1);
        Wait.until(() -> rows(list) == 4);
        Spinner spinner = screen.findViewById(R.id.spinner);
        // Position 0 holds "All", and the vehicles' names follow it.
        assertEquals("All Red Car", spinner.getItemAtPosition(0) + " " + spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        // The vehicle filter runs on the main looper without a new request, so idling is enough
        // and no wait is needed.
        idle();
        assertEquals(1, rows(list));
        assertEquals("Harsh braking", shown(row(list, 0), R.id.textView3));

        while (backend.alerts.length() > 0) backend.alerts.remove(0);
        NotificationList empty = open(NotificationList.class, null);
        Wait.until(() -> empty.findViewById(R.id.no_noti_found).getVisibility() == View.VISIBLE);
    }
}
