package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 23: OBD and fault code history, in the measurement unit chosen in Setting. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void obdHistoryShowsTheReadingsByTimeInMetricOrImperial() throws Exception {
        ObdHistory history = open(ObdHistory.class, null);
        Spinner times = history.findViewById(R.id.spinner2);
        Wait.until(() -> times.getCount() == 3);
        idle();
        assertEquals("2024-03-04 16:25:00", times.getSelectedItem());
        assertEquals("96", text(history.getWindow().getDecorView(), R.id.vehicle_speed));
        assertEquals("KMh", text(history.getWindow().getDecorView(), R.id.vehicle_speed_unit));
        assertEquals("1", text(history.getWindow().getDecorView(), R.id.ignition_no));
        assertEquals("20", text(history.getWindow().getDecorView(), R.id.driving_time));
        assertEquals("5", text(history.getWindow().getDecorView(), R.id.idling_time));
        assertEquals("72", text(history.getWindow().getDecorView(), R.id.avg_speed));
        assertEquals("2900.0", text(history.getWindow().getDecorView(), R.id.highest_rotation));

        ((Spinner) history.findViewById(R.id.spinner1)).setSelection(1);
        idle();
        assertEquals("59", text(history.getWindow().getDecorView(), R.id.vehicle_speed));
        assertEquals("MPH", text(history.getWindow().getDecorView(), R.id.avg_speed_unit));
        times.setSelection(2);
        idle();
        assertEquals("780.0", text(history.getWindow().getDecorView(), R.id.engine_speed));
    }

    @Test
    public void faultCodeHistoryFiltersClearsAndShares() throws Exception {
        ObdHistory history = open(ObdHistory.class, null);
        ErrorHistory faults = (ErrorHistory) history.getSupportFragmentManager().getFragments().get(1);
        ListView list = faults.mView.findViewById(R.id.listview);
        Wait.until(() -> rows(list) == 2);

        faults.mView.findViewById(R.id.filter).performClick();
        FilterErrorHistory filter = openForResult(history, FilterErrorHistory.class);
        pickDate(filter.findViewById(R.id.from_date), 2024, 2, 1);
        pickTime(filter.findViewById(R.id.from_time), 0, 0);
        pickDate(filter.findViewById(R.id.to_date), 2024, 2, 31);
        pickTime(filter.findViewById(R.id.to_time), 23, 59);
        filter.findViewById(R.id.apply).performClick();
        returnResult(filter, history);
        Wait.until(() -> rows(list) == 1);
        assertEquals("P0420", text(row(list, 0), R.id.textView1));
        assertEquals(View.VISIBLE, faults.mView.findViewById(R.id.clear_filter).getVisibility());

        faults.mView.findViewById(R.id.clear_filter).performClick();
        Wait.until(() -> rows(list) == 2);
        row(list, 0).findViewById(R.id.share).performClick();
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT).contains("Vehicle Name : Blue Van\nPlate Number : KA-101"));
        assertEquals(true, share.getStringExtra(Intent.EXTRA_TEXT).contains("Code : P0171"));
    }

    @Test
    public void imperialChosenInSettingOpensHistoryInMph() throws Exception {
        Setting setting = open(Setting.class, null);
        ListView list = setting.findViewById(R.id.listView1);
        list.performItemClick(null, 4, 4);
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        assertEquals("Imperial", prefs.getString("Unit", ""));

        ObdHistory history = open(ObdHistory.class, null);
        Wait.until(() -> ((Spinner) history.findViewById(R.id.spinner2)).getCount() == 3);
        assertEquals(1, ((Spinner) history.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("MPH", text(history.getWindow().getDecorView(), R.id.vehicle_speed_unit));
        assertEquals("°F", text(history.getWindow().getDecorView(), R.id.coolant_temperature_unit));
    }
}
