/*
 * Checks the history screen against records the back end serves: a time spinner picks an OBD
 * record whose readings and derived trip figures are shown, a unit spinner or the Setting
 * preference switches them between metric and imperial, and a second fragment lists fault codes
 * that can be filtered by date, cleared and shared. Each test logs in first, and history() waits
 * until the three record times have loaded before any reading is checked.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OBD and fault code history, in the measurement unit chosen in Setting. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
    }

    private static ObdHistory history() throws Exception {
        ObdHistory history = open(ObdHistory.class, null);
        // Three entries in the time spinner mean the records arrived; idle then lets the selection
        // fill the fields.
        Wait.until(() -> ((Spinner) history.findViewById(R.id.spinner2)).getCount() == 3);
        idle();
        return history;
    }

    @Test
    public void obdHistoryShowsTheReadingsByTimeInMetricOrImperial() throws Exception {
        ObdHistory history = history();
        Spinner times = history.findViewById(R.id.spinner2);
        // The first time is selected by default, so the fields show that record.
        assertEquals("2024-03-04 16:25:00", times.getSelectedItem());
        assertEquals("96 KMh", shown(history, R.id.vehicle_speed) + " " + shown(history, R.id.vehicle_speed_unit));
        // ignitions, driving and idling minutes, average km/h and highest rpm worked out from the records
        assertEquals("1 20 5 72 2900.0", shown(history, R.id.ignition_no) + " " + shown(history, R.id.driving_time) + " "
                + shown(history, R.id.idling_time) + " " + shown(history, R.id.avg_speed) + " "
                + shown(history, R.id.highest_rotation));

        ((Spinner) history.findViewById(R.id.spinner1)).setSelection(1);
        // Index 1 of the unit spinner is imperial, which converts what is already shown.
        idle();
        // 96 km/h times about 0.621 is 59.6, which the screen shows as 59.
        assertEquals("59 MPH", shown(history, R.id.vehicle_speed) + " " + shown(history, R.id.avg_speed_unit));
        // Index 2 is the third record time; the unit stays imperial, so its coolant temperature
        // comes in °F.
        times.setSelection(2);
        idle();
        assertEquals("780.0", shown(history, R.id.engine_speed));
        assertEquals("143 °F", shown(history, R.id.coolant_temperature) + " " + shown(history, R.id.coolant_temperature_unit));
    }

    @Test
    public void obdHistoryClosesItsLoadingDialogWhenTheBackEndCannotBeReached() throws Exception {
        backendUnreachable();
        open(ObdHistory.class, null);
        // With no answer from the back end, the loading dialog must still be dismissed.
        Wait.until(() -> !dialog().isShowing());
    }

    @Test
    public void faultCodeHistoryFiltersClearsAndShares() throws Exception {
        ObdHistory history = open(ObdHistory.class, null);
        // Fragment 1 of the history screen is the fault code list.
        View faults = ((ErrorHistory) history.getSupportFragmentManager().getFragments().get(1)).mView;
        ListView list = faults.findViewById(R.id.listview);
        Wait.until(() -> rows(list) == 2);

        faults.findViewById(R.id.filter).performClick();
        // Follows the activity the filter button started; returnResult later hands its answer back
        // to the history screen.
        FilterErrorHistory filter = openForResult(history, FilterErrorHistory.class);
        pick(filter.findViewById(R.id.from_date), 2024, 2, 1);
        pick(filter.findViewById(R.id.from_time), 0, 0);
        pick(filter.findViewById(R.id.to_date), 2024, 2, 31);
        pick(filter.findViewById(R.id.to_time), 23, 59);
        filter.findViewById(R.id.apply).performClick();
        returnResult(filter, history);
        // Of the two codes only P0420 falls inside the picked range.
        Wait.until(() -> rows(list) == 1);
        assertEquals("P0420", shown(row(list, 0), R.id.textView1));

        faults.findViewById(R.id.clear_filter).performClick();
        // Clearing the filter brings both back, and P0171, the code the range left out, is now
        // first.
        Wait.until(() -> rows(list) == 2);
        row(list, 0).findViewById(R.id.share).performClick();
        // The share goes through a chooser, so the text sits on the intent wrapped in its
        // EXTRA_INTENT.
        String body = shadowOf(history).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Vehicle Name : Blue Van\nPlate Number : KA-101") && body.contains("Code : P0171"));
    }

    @Test
    public void imperialChosenInSettingOpensHistoryInMph() throws Exception {
        setting(4);
        shadowOf(dialog()).clickOnItem(1);
        // This preference is set before history opens, so history must read it on start.
        assertEquals("Imperial", prefs.getString("Unit", ""));
        ObdHistory history = history();
        // The first record's 96 km/h shows as 59 MPH without touching the unit spinner.
        assertEquals("59 MPH 195 °F", shown(history, R.id.vehicle_speed) + " " + shown(history, R.id.vehicle_speed_unit) + " "
                + shown(history, R.id.coolant_temperature) + " " + shown(history, R.id.coolant_temperature_unit));
    }
}
