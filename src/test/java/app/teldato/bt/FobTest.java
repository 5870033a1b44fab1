package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: the FOB list, adding a fob for an existing or a new driver, editing one. */
@RunWith(RobolectricTestRunner.class)
public class FobTest extends BackendTest {

    @Before
    public void session() {
        loggedIn();
    }

    private static AddFob driversLoaded(AddFob screen) throws Exception {
        Wait.until(() -> ((Spinner) screen.findViewById(R.id.driverlist)).getCount() == 2);
        return screen;
    }

    private static ListView fobs(FOB screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.foblist);
        Wait.until(() -> rows(list) == count);
        return list;
    }

    @Test
    public void addAFobForAnExistingDriverThenEditItsMode() throws Exception {
        FOB screen = open(FOB.class, null);
        View first = row(fobs(screen, 1), 0);
        assertEquals("0000A1B2C3D4", ((TextView) first.findViewById(R.id.textView2)).getText().toString());
        screen.findViewById(R.id.add_vehicle).performClick();
        AddFob add = driversLoaded(next(screen, AddFob.class));
        ((Switch) add.findViewById(R.id.existing_driver)).setChecked(true);
        ((Spinner) add.findViewById(R.id.driverlist)).setSelection(1);
        idle();
        ((EditText) add.findViewById(R.id.fob_no)).setText("0000FFEE0011");
        add.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Added  Successfully!".equals(toast()));
        assertTrue(add.isFinishing());
        JSONObject fob = backend.find(backend.fobs, "SerialNumber", "0000FFEE0011");
        assertEquals("2", fob.getString("DriverId"));
        assertEquals("1", fob.getString("DallasKeyMode"));
        assertEquals("101", fob.getString("VehicleID"));

        FOB again = open(FOB.class, null);
        row(fobs(again, 2), 1).findViewById(R.id.edit).performClick();
        AddFob edit = driversLoaded(next(again, AddFob.class));
        assertFalse(edit.findViewById(R.id.fob_no).isEnabled());
        ((Switch) edit.findViewById(R.id.trasport_mode)).setChecked(true);
        edit.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Updated Successfully!".equals(toast()));
        assertEquals("0", fob.getString("DallasKeyMode"));
        assertEquals("2", fob.getString("DriverId"));
    }

    @Test
    public void aNewDriverGetsTheFobUnlessItIsAlreadyAdded() throws Exception {
        AddFob add = driversLoaded(open(AddFob.class, new Intent(app, AddFob.class).putExtra("mode", "add")));
        ((Switch) add.findViewById(R.id.new_driver)).setChecked(true);
        ((EditText) add.findViewById(R.id.driver_name_et)).setText("Kim Park");
        ((EditText) add.findViewById(R.id.fob_no)).setText("0000A1B2C3D4");
        add.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Key already added".equals(toast()));
        assertEquals(2, backend.drivers.length());

        ((EditText) add.findViewById(R.id.fob_no)).setText("0000ABCDEF12");
        add.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Added  Successfully!".equals(toast()));
        JSONObject driver = backend.find(backend.drivers, "DriverName", "Kim Park");
        assertEquals(driver.getString("DriverId"),
                backend.find(backend.fobs, "SerialNumber", "0000ABCDEF12").getString("DriverId"));
    }
}
