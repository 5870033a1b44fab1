/*
 * Runs the vehicle, fob, information and speed limit screens against the back end, logged in as a
 * user whose name contains '+'. Vehicle screens are opened from VehicleList, built with a Type
 * extra of Edit, Link or SpeedLimit, which first waits for the two seed vehicles; after a
 * sub-screen saves and finishes, the list is paused and resumed and the test waits for the changed
 * rows. Results are checked in the back end's records, the app's local Database table or the
 * screens' fields, and the fob scanner is driven by feeding camera preview frames directly.
 */
package app.teldato.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Vehicle editor, local store of the linked vehicle, fob scanner and edit, information, speed limit. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends BackendTest {

    @Before
    public void session() throws Exception {
        loggedInAs("driver+van@example.com"); // a '+' that the back end reads as a space unless it is encoded
    }

    private ActivityController<VehicleList> vehicles(String type) throws Exception {
        // The Type extra picks the action each row offers; setup brings the list to resumed.
        ActivityController<VehicleList> list = Robolectric.buildActivity(VehicleList.class,
                new Intent(app, VehicleList.class).putExtra("Type", type)).setup();
        // Two rows, the seed vehicles, mark a finished load.
        Wait.until(() -> rows(list(list)) == 2);
        return list;
    }

    private static ListView list(ActivityController<VehicleList> list) {
        return list.get().findViewById(R.id.listView1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches from the decor view so the helper finds any text view in the window.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Saves the screen, waits for it to close and brings the list back to the front. */
    private static void save(Activity screen, ActivityController<VehicleList> list) throws Exception {
        screen.findViewById(R.id.save).performClick();
        Wait.until(screen::isFinishing);
        // Gives the list another resume, after which callers wait for its rows to change.
        list.pause().resume();
    }

    @Test
    public void vehicleEditorAddsThenEditsAVehicle() throws Exception {
        ActivityController<VehicleList> list = vehicles("Edit");
        list.get().findViewById(R.id.add_vehicle).performClick();
        VehcileEditor add = next(list.get(), VehcileEditor.class);
        // A new vehicle starts with an empty name field.
        assertEquals("", text(add, R.id.vehicle_name));
        int[] fields = {R.id.vehicle_name, R.id.plate_number, R.id.make, R.id.model, R.id.year, R.id.color,
                R.id.vin, R.id.serial_number};
        String[] values = {"Green Truck", "KA 103", "Iveco", "Daily", "2021", "Green", "ZCFC00103", "860000000000103"};
        for (int i = 0; i < fields.length; i++) type(add, fields[i], values[i]);
        save(add, list);
        // The list reloads with the new vehicle as a third row.
        Wait.until(() -> rows(list(list)) == 3);
        JSONObject truck = backend.find(backend.vehicles, "UserNick", "Green Truck");
        // GVIMEI holds what was typed as serial number, and ModelName and ModelYear the model and
        // year.
        assertEquals("KA 103/Iveco/Daily/2021/Green/ZCFC00103/860000000000103", String.join("/",
                truck.getString("PlateNumber"), truck.getString("Make"), truck.getString("ModelName"),
                truck.getString("ModelYear"), truck.getString("Color"), truck.getString("VIN"), truck.getString("GVIMEI")));

        row(list(list), 2).findViewById(R.id.edit).performClick();
        VehcileEditor edit = next(list.get(), VehcileEditor.class);
        // The editor for row 2 comes back filled with every value typed when adding.
        for (int i = 0; i < fields.length; i++) assertEquals(values[i], text(edit, fields[i]));
        type(edit, R.id.vehicle_name, "Green Lorry");
        save(edit, list);
        Wait.until(() -> text(row(list(list), 2), R.id.textView1).equals("Green Lorry"));
        // Still three vehicles: saving an edit updates the record rather than adding one.
        assertEquals(3, backend.vehicles.length());
        assertEquals("KA 103", truck.getString("PlateNumber"));
    }

    @Test
    public void linkedVehicleIsStoredLocallyOncePerDevice() throws Exception {
        // Each pass saves a different device address, opens the link list, links the first vehicle
        // and confirms the dialog.
        for (String address : new String[] {"00:11:22:33:44:55", "66:77:88:99:AA:BB"}) {
            app.getSharedPreferences("DeviceData", Context.MODE_PRIVATE).edit()
                    .putString("deviceAddress", address).commit();
            VehicleList link = vehicles("Link").get();
            row(link.findViewById(R.id.listView1), 0).findViewById(R.id.link).performClick();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            Wait.until(link::isFinishing);
        }
        Cursor c = new Database(app).getReadableDatabase().rawQuery("SELECT serial, btaddress, name, plate, vin, year,"
                + " make, model, colour FROM " + Database.TABLE, null);
        // Linking the same vehicle from two devices leaves a single row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String[] row = new String[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
        // That row holds the second address with the first seed vehicle's details.
        assertEquals("[860000000000101, 66:77:88:99:AA:BB, Blue Van, KA-101, WF0XXXTTGXGA00101, 2016, Ford, Transit, Blue]",
                Arrays.toString(row));
        c.close();
    }

    @Test
    public void scannerReadsTheFobQrCodeForAddFob() throws Exception {
        AddFob add = open(AddFob.class, new Intent(app, AddFob.class).putExtra("mode", "add"));
        add.findViewById(R.id.read_fob).performClick();
        Scanner scanner = openForResult(add, Scanner.class);
        SurfaceView preview = scanner.findViewById(R.id.preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // surfaceCreated on each callback is what starts the camera preview.
        ShadowCamera camera = shadowOf(scanner.camera);
        assertTrue(camera.isPreviewing());

        Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // A YUV preview frame is width times height luminance bytes plus half as many for colour,
        // so 3/2 of the pixel count.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All 255 makes a plain white frame with nothing to decode, so the scanner stays open.
        Arrays.fill(frame, (byte) 255);
        // A copy is passed so drawing into frame below doesn't alter the buffer already handed
        // over.
        camera.invokePreviewCallback(frame.clone());
        assertFalse(scanner.isFinishing());

        // The 300 by 300 code is written into the luminance bytes at column 100, row 60, dark
        // modules as 0, so the preview must be at least 400 wide and 360 tall.
        BitMatrix code = new QRCodeWriter().encode("0000C0FFEE01", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (code.get(x, y)) frame[(y + 60) * size.width + x + 100] = 0;
        camera.invokePreviewCallback(frame);
        // A decoded code finishes the scanner, and its text is returned to AddFob's fob number
        // field.
        assertTrue(scanner.isFinishing());
        returnResult(scanner, add);
        assertEquals("0000C0FFEE01", text(add, R.id.fob_no));
    }

    @Test
    public void fobEditedForANewDriverGetsTheTypedName() throws Exception {
        FOB fobs = open(FOB.class, null);
        // One seed fob is listed.
        Wait.until(() -> rows(fobs.findViewById(R.id.foblist)) == 1);
        row(fobs.findViewById(R.id.foblist), 0).findViewById(R.id.edit).performClick();
        AddFob edit = next(fobs, AddFob.class);
        // Two loaded drivers mark the spinner as ready before switching to a new driver.
        Wait.until(() -> ((Spinner) edit.findViewById(R.id.driverlist)).getCount() == 2);
        ((Switch) edit.findViewById(R.id.new_driver)).setChecked(true);
        type(edit, R.id.driver_name_et, "Kim Park");
        edit.findViewById(R.id.add_tv).performClick();
        Wait.until(() -> "FOB Updated Successfully!".equals(toast()));
        // The fob's DriverId must point at a driver record holding the typed name, so a new driver
        // was created and linked to the fob.
        String driver = backend.find(backend.fobs, "DallasKeyId", "1").getString("DriverId");
        assertEquals("Kim Park", backend.find(backend.drivers, "DriverId", driver).getString("DriverName"));
    }

    @Test
    public void informationShowsTheAppNameAndVersion() {
        // Item 10 of Setting opens Information.
        Information info = next(setting(10), Information.class);
        assertEquals(app.getString(R.string.app_name), text(info, R.id.app_name));
        assertEquals("Version 1.0", text(info, R.id.version));
    }

    @Test
    public void speedLimitIsShownThenANewOneStored() throws Exception {
        ActivityController<VehicleList> list = vehicles("SpeedLimit");
        View blue = row(list(list), 0);
        // Row 0 is the first seed vehicle, whose limit starts at 90.
        assertEquals("Speed Limit is 90", text(blue, R.id.speed_limit));
        blue.findViewById(R.id.linear_layout).performClick();
        SetSpeedLimit limit = next(list.get(), SetSpeedLimit.class);
        assertEquals("90", text(limit, R.id.speed_limit));
        type(limit, R.id.speed_limit, "80");
        save(limit, list);
        Wait.until(() -> text(row(list(list), 0), R.id.speed_limit).equals("Speed Limit is 80"));
        // The back end stores the new limit as the vehicle's overspeed field.
        assertEquals("80", vehicle("101").getString("overspeed"));
    }
}
