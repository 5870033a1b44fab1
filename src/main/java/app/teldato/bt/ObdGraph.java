/*
 * Polls a Bluetooth UART device for vehicle data and plots it live on four line charts: fuel rate,
 * engine speed with load, vehicle speed and coolant temperature. onResume registers a local
 * broadcast receiver and starts a timer that posts sendCommand to the main thread every 2000 ms,
 * and each write goes through Home.mService. The receiver handles connection events, reconnecting
 * on disconnect, and joins incoming hex chunks in rowdata until one ends in "29". It then hands
 * the whole frame to ParseResponse, which unescapes it, decodes fixed byte offsets and feeds the
 * update methods. Each update builds a new renderer and dataset in the shared fields and swaps a
 * fresh chart view into its container.
 */
package app.teldato.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A fragment whose chart state lives in instance lists and counters, so the history survives
 * onPause and onResume but is reset whenever onCreateView runs the init methods again.
 */
public class ObdGraph extends Fragment {
    /**
     * Holds the hex text of the frame being assembled across several data notifications. It is
     * emptied only after a chunk ending in "29" has been appended and parsed, so a frame that
     * never ends keeps growing here.
     */
    String rowdata = "";
    /**
     * This field and the ones below keep the last decoded values; ParseResponse overwrites them on
     * every complete frame.
     */
    int ENGINE_SPEED = 0x00;
    int INSTANTANEOUS_FUEL_CONSUMPTION = 0x00;
    int FUEL_CONSUMPTION = 0x00;
    int fuel_consumption_litres =0x00;
    int fuel_consumption_gallons =0x00;
    int BATTERY_VOLTAGE = 0x00;
    int coolant_temp_celcius = 0x00;
    int coolant_temp_farahnite = 0x00;

    int COOLANT_TEMP = 0x00;
    int VEHICLE_SPEED = 0x00;
    int ENGINE_LOAD = 0x00;
    int d_val=10;
    /**
     * Dispatches on the intent action. It is registered in onResume with
     * ObdDataGauge.makeGattUpdateIntentFilter and unregistered in onPause, so frames arrive only
     * while the fragment is resumed.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final Intent mIntent = intent;
            if (mIntent.getAction().equals("app.sekur.it.ACTION_GATT_CONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DateFormat.getTimeInstance().format(new Date());
                        Log.d("", "UART_CONNECT_MSG");

                    }
                });
            }

            if (mIntent.getAction().equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d("", "UART_DISCONNECT_MSG");

                        // Stopping and then starting TeldaToUartService restarts it before the
                        // reconnect below.
                        getActivity().stopService(new Intent(getActivity(), TeldaToUartService.class));
                        getActivity().startService(new Intent(getActivity(), TeldaToUartService.class));
                        // The "DeviceData" preferences supply the address to reconnect to; an
                        // empty string is used when none was stored.
                        SharedPreferences mPref = getActivity().getSharedPreferences("DeviceData", Context.MODE_PRIVATE);

                        Log.d("deviceAddress", mPref.getString("deviceAddress", ""));
                        // If the service cannot initialize, the host activity is finished and the
                        // service closed; otherwise it connects again to the stored address.
                        if (!Home.mService.initialize(getActivity())) {
                            Log.e("", "Unable to initialize Bluetooth");
                            getActivity().finish();
                            Home.mService.close();

                        } else {

                            Home.mService.connect(mPref.getString("deviceAddress", ""));
                        }
                    }
                });
            }

            if (mIntent.getAction().equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
                if (Home.mService != null) {

                    // Turns on TX notifications so that incoming data reaches this receiver as
                    // ACTION_DATA_AVAILABLE; the null check skips this when Home.mService is not
                    // set.
                    Home.mService.enableTXNotification();

                     }
            }
            if (mIntent.getAction().equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {
                // Read on the receiver thread and held in a final local so the Runnable posted
                // below can use it.
                final String datareceiveString = intent.getStringExtra("app.sekur.it.EXTRA_DATA");

              getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {


                            // The result is treated as hex text whose last two characters are the
                            // final byte. A chunk under two characters makes the substring check
                            // throw; the catch below logs it and the chunk is dropped without
                            // touching rowdata.
                            String text = ProcessData.StringToByte(datareceiveString);

                                // A frame ends with 29; collect chunks until then
                                if (text.substring(text.length() - 2, text.length()).equals("29")) {
                                    rowdata=rowdata+text;

                                    Log.d("text",""+rowdata);
                                    // The closing chunk is appended before parsing, so
                                    // ParseResponse always gets the full frame. rowdata is cleared
                                    // afterwards even when parsing fails, because ParseResponse
                                    // catches its own errors.
                                    ParseResponse(rowdata);
                                    rowdata = "";
                                } else {
                                    rowdata=rowdata+text;

                                }
                        } catch (Exception e) {
                            Log.e("", e.toString());


                        }
                    }
                });
            }

            if(intent.getAction().equals("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART")){
                Home.mService.disconnect();
            }

        }
    };

    /**
     * One chart view per container; each is replaced, not modified, on every update.
     */
    private View mChart, mChart1, mChart2, mChart3;
    /**
     * Each x list runs in step with its value lists: the series builders loop over the x list's
     * size and read the value at the same index, so a value list shorter than its x list throws.
     */
    List<Integer> x = new ArrayList<Integer>();
    List<Integer> speedx = new ArrayList<Integer>();
    List<Integer> coolx = new ArrayList<Integer>();

    List<Integer> speedvalue = new ArrayList<Integer>();
    List<Integer> coolentvalue = new ArrayList<Integer>();

    List<Integer> rpmx = new ArrayList<Integer>();

    List<Integer> values = new ArrayList<Integer>();
    List<Integer> values1 = new ArrayList<Integer>();
    List<Integer> rpmvalues = new ArrayList<Integer>();
    List<Integer> loadvalues = new ArrayList<Integer>();
    /**
     * Shared by all four charts and reassigned by every init and update method; whichever chart
     * was built last owns them.
     */
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
    /**
     * Counters for the next x value. The RPM, speed and coolant init methods seed x values 1 to 7,
     * so their first update appends x = 8.
     */
    int x_count = 7, rpmx_count = 7,speedx_count=7,coolx_count=7, val = 10;
    String[] titles = new String[]{"INSTANTANEOUS FUEL CONSUMPTION "};
    String[] titlesRpm = new String[]{"ENGINE_LOAD"};
    String[] titlesspeed = new String[]{"Vehicle Speed"};
    String[] titlecool = new String[]{"Engine Coolant Temperature"};
    LinearLayout chartContainer1;
    LinearLayout chartContainer2;
    LinearLayout chartContainer3;
    LinearLayout chartContainer4;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment's host attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_obd_graph, null);

        // The containers must be looked up before the init calls below, because each init removes
        // and adds views in its container.
        chartContainer1 = (LinearLayout) view.findViewById(R.id.graph);
        chartContainer2 = (LinearLayout) view.findViewById(R.id.graph1);
        chartContainer3 = (LinearLayout) view.findViewById(R.id.graph2);
        chartContainer4 = (LinearLayout) view.findViewById(R.id.graph3);


        // Each init method also calls TimerTask, so the timer is rescheduled four times here and
        // again in onResume.
        initGraph();
        initGraphRpmLoad();
        initVehicleSpeedGraph();
        initCoolentTempGraph();
        return view;
    }

    /**
     * Writes one fixed command through Home.mService; the timer and setMenuVisibility both call
     * this.
     */
    public void sendCommand() {
        Log.e("commandSend", "commandSend");
        String cmd_string = "28 88 88 88 88 88 88 20 04 00 01 00 25 29";
        try {
            cmd_string.getBytes("UTF-8");
            Home.mService.writeRXCharacteristic(cmd_string);
            String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
            Log.d("" + currentDateTimeString, "" + cmd_string + " transmitted " + " ");


        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Every init method calls this, so it cancels any earlier timer first. Only the last schedule
     * survives: one poll every 2000 ms, starting at once. onResume calls it again after onPause
     * cancels the poll. The first call throws inside the try, because timer and timertask are
     * still null, and that throw is ignored.
     */
    public void TimerTask() {
        // A Handler made here is bound to the calling thread's looper, the main thread when called
        // from the lifecycle methods. Posting through it runs sendCommand on that thread instead
        // of the Timer's own background thread.
        final Handler handler = new Handler();
        try {
            timer.cancel();
            timertask.cancel();
        } catch (Exception e) {

        }
        timer = new Timer();
        timertask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand();
                    }
                });
            }
        };
        timer.schedule(timertask, 0, 2000);
    }

    /**
     * Replaced by each TimerTask call and cancelled by onPause.
     */
    Timer timer;
    TimerTask timertask;

    @Override
    public void onResume() {

        super.onResume();
        // Registering here and unregistering in onPause keeps frame handling and chart updates
        // limited to the resumed state.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(UARTStatusChangeReceiver, ObdDataGauge.makeGattUpdateIntentFilter());
        TimerTask();

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
            timer.cancel();
            timertask.cancel();
        } catch (Exception ee) {
            Log.e("", ee.toString());
        }
        super.onPause();

    }


    /**
     * Builds the fuel chart with two series over ten zero points at x 1 to 10. UpdateGraph later
     * slides this window one point at a time.
     */
    private void initGraph() {
        Log.d("val", ">>" + val);

        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorRGreen);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorYellow2);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        // The field is assigned before setRenderer because setRenderer's defaultRender step works
        // on the field, not on the parameter. Both must be the same object for those settings to
        // reach this chart.
        renderer = new XYMultipleSeriesRenderer(2);

        setRenderer(renderer, colors, styles);

        // setRenderer adds one series renderer per color, two here, and each gets filled points.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }
        values.clear();
        values1.clear();
        x.clear();
        for (int k = 1; k <= 10; k++) {

            values.add(0);
            values1.add(0);
            x.add(k);
        }


        // Clears the dataset field in place; in onCreateView this runs first, so no other chart
        // has taken that object yet.
        dataset.clear();
        addXYSeries(dataset, new String[]{"Fuel Level"}, x, values, 1);
        addXYSeries(dataset, new String[]{"Fuel Level"}, x, values1, 1);

        // The view keeps references to this dataset and renderer, which is why later updates build
        // new objects rather than reuse them.
        mChart = ChartFactory.getLineChartView(getActivity(), dataset, renderer);


        // Removing first keeps exactly one chart in the container.
        chartContainer1.removeAllViews();
        chartContainer1.addView(mChart);

        TimerTask();


    }

    /**
     * Seeds seven zero points at x 1 to 7. The chart gets two series from the same lists: one
     * named from titlecool and one added by addXYSeriesSpeed, so both draw identical points.
     */
    private void initCoolentTempGraph() {
        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorPink);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        // Assigned to the field before setRendererCool for the same reason as in initGraph:
        // defaultRender configures the field.
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererCool(renderer, colors, styles);

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }
        coolentvalue.clear();
        coolx.clear();
        for (int k = 1; k < 8; k++) {
            coolentvalue.add(0);
            coolx.add(k);

        }
        // buildDatasetSpeed returns a new dataset, so this chart never shares its dataset object
        // with the fuel chart.
        dataset = buildDatasetSpeed(titlecool, coolx, coolentvalue);

        addXYSeriesSpeed(dataset, new String[]{"Coolant Temp"}, coolx, coolentvalue);

        mChart3 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer4.removeAllViews();
        chartContainer4.addView(mChart3);

        TimerTask();
    }

    /**
     * Same steps as the coolant init: seven zero points at x 1 to 7, drawn as two series from one
     * pair of lists.
     */
    private void initVehicleSpeedGraph() {

        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorLemonYellow);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererSpeed(renderer, colors, styles);

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }
        speedvalue.clear();
        speedx.clear();
        for (int k = 1; k < 8; k++) {
            speedvalue.add(0);
            speedx.add(k);

        }
        dataset = buildDatasetSpeed(titlesspeed, speedx, speedvalue);
        addXYSeriesSpeed(dataset, new String[]{"Speed"}, speedx, speedvalue);

        mChart2 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer3.removeAllViews();
        chartContainer3.addView(mChart2);

        TimerTask();
    }

    /**
     * The first series plots rpmvalues on y scale 0; the second, added by addXYSeriesRPM with
     * scale 1, plots loadvalues against the right-hand axis.
     */
    private void initGraphRpmLoad() {
        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorSkyBlue);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererRPM(renderer, colors, styles);

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }
        rpmvalues.clear();
        loadvalues.clear();
        rpmx.clear();
        for (int k = 1; k < 8; k++) {
            rpmvalues.add(0);
            loadvalues.add(0);
            rpmx.add(k);

        }
        // buildDataset gives the first series the default scale 0.
        dataset = buildDataset(titlesRpm, rpmx, rpmvalues);


        addXYSeriesRPM(dataset, new String[]{"Engine RPM"}, rpmx, loadvalues, 1);

        mChart1 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer2.removeAllViews();
        chartContainer2.addView(mChart1);

        TimerTask();
    }

    private void ParseResponse(String str) {
        try {

            // Strip the header and trailer, then undo the escaping of 28, 29 and 3D
            String outputString = str.substring(22, str.length() - 4);
            // The escape pairs must be undone before 3D00 becomes 3D. If 3D00 were done first, a
            // payload such as "3D0015" would become "3D15", and a later step would wrongly read it
            // as an escaped 28. Only pairs on byte boundaries are escapes: \G((..)*?) steps over
            // whole bytes from the last match, and $1 puts them back.
            outputString = outputString.replaceAll("\\G((..)*?)3D15", "$128");
            outputString = outputString.replaceAll("\\G((..)*?)3D14", "$129");
            outputString = outputString.replaceAll("\\G((..)*?)3D00", "$13D");

            // Offsets count hex characters in the unescaped payload, two per byte; for example
            // characters 68 to 70 are payload byte 34.
            Log.d("VEHICLE_SPEED", ">>" + outputString.substring(68, 70));
            Log.d("COOLANT_TEMP", ">>" + outputString.substring(62, 64));
            Log.d("ENGINE_SPEED", ">>" + outputString.substring(64, 68));
            Log.d("ENGINE_LOAD", ">>" + outputString.substring(60, 62));
            Log.d("BATTERY_VOLTAGE", ">>" + outputString.substring(74, 76));
            Log.d("FUEL_CONSUMPTION_graph", ">>" + outputString.substring(94, 98));


            // Vehicle speed is a single byte, 0 to 255, in metric units. speedMph is the same value
            // times 0.621371, truncated, for the non-metric display. For example, 0x64 = 100 gives
            // 62.
            VEHICLE_SPEED = Integer.parseInt(outputString.substring(68, 70), 16);
            int speedMph =  (int) (VEHICLE_SPEED * 0.621371);

            // Coolant is one byte with 40 subtracted below: 0x5A = 90 gives 50, and the full range
            // is -40 to 215.
            COOLANT_TEMP = Integer.parseInt(outputString.substring(62, 64), 16);
            // Battery voltage is one byte integer-divided by 10, which truncates: 0x7E = 126 gives
            // 12.
            BATTERY_VOLTAGE = Integer.parseInt(outputString.substring(74, 76), 16);
            BATTERY_VOLTAGE = BATTERY_VOLTAGE / 10;
            COOLANT_TEMP = COOLANT_TEMP - 40;
            // Fuel rate is two bytes, high byte first, times 0.1 and truncated: 0x01 0xF4 gives
            // 256 + 244 = 500, then 50.
            INSTANTANEOUS_FUEL_CONSUMPTION = Integer.parseInt(outputString.substring(94, 96), 16);
            INSTANTANEOUS_FUEL_CONSUMPTION = (int) (INSTANTANEOUS_FUEL_CONSUMPTION * 256.0 + Integer.parseInt(outputString.substring(96, 98), 16));
            INSTANTANEOUS_FUEL_CONSUMPTION = (int) (INSTANTANEOUS_FUEL_CONSUMPTION * 0.1);

            outputString.substring(74, 76);
            Log.e("INSTANTANECONSUMPTION", "" + INSTANTANEOUS_FUEL_CONSUMPTION);
            Log.e("BATTERY_VOLTAGE", "" + BATTERY_VOLTAGE);

            // Engine speed is two bytes, high byte first, divided by 4: 0x1A 0xF8 gives 6656 + 248
            // = 6904, then 1726.
            ENGINE_SPEED = (int) (Integer.parseInt(outputString.substring(64, 66), 16) * 256.0 + Integer.parseInt(outputString.substring(66, 68), 16));
            ENGINE_SPEED = ENGINE_SPEED / 4;
            INSTANTANEOUS_FUEL_CONSUMPTION = Integer.parseInt(outputString.substring(94, 96), 16);
            INSTANTANEOUS_FUEL_CONSUMPTION = (int) (INSTANTANEOUS_FUEL_CONSUMPTION * 256.0 + Integer.parseInt(outputString.substring(96, 98), 16));
            INSTANTANEOUS_FUEL_CONSUMPTION = (int) (INSTANTANEOUS_FUEL_CONSUMPTION * 0.1);
            // The furthest read: a payload under 126 hex characters throws here, after the fields
            // above are set but before any chart update. An eight-digit value above 7FFFFFFF also
            // throws, because Integer.parseInt cannot hold it.
            FUEL_CONSUMPTION = Integer.parseInt(outputString.substring(118, 126), 16);
            // Load byte scaled to a percentage in integer arithmetic: 0x80 = 128 gives 12800 / 255
            // = 50.
            ENGINE_LOAD = Integer.parseInt(outputString.substring(60, 62), 16);
            ENGINE_LOAD = (ENGINE_LOAD * 100) / 255;


            fuel_consumption_litres = INSTANTANEOUS_FUEL_CONSUMPTION;
            // Truncated conversion for the non-metric display: 50 gives 13.
            fuel_consumption_gallons = (int) (fuel_consumption_litres * 0.264172);

            coolant_temp_celcius = COOLANT_TEMP;
            // Only the copy used for Fahrenheit is clamped at zero, so that value never drops
            // below 32; the metric chart gets COOLANT_TEMP unclamped. For example, 50 °C gives
            // 122.
            if (coolant_temp_celcius < 0)
                coolant_temp_celcius = 0;
            coolant_temp_farahnite = (int) ((coolant_temp_celcius * 1.8) + 32);

            Log.d("VEHICLE_SPEED", ">>" + VEHICLE_SPEED);
            Log.d("COOLANT_TEMP", ">>" + COOLANT_TEMP);
            Log.d("ENGINE_SPEED", ">>" + ENGINE_SPEED);
            Log.d("ENGINE_LOAD", ">>" + ENGINE_LOAD);
            Log.d("BATTERY_VOLTAGE", ">>" + BATTERY_VOLTAGE);
            Log.d("FUEL_CONSUMPTION", ">>" + INSTANTANEOUS_FUEL_CONSUMPTION);

            // The RPM and load chart gets the same values whatever unit is chosen.
            UpdateRPMGraph(ENGINE_SPEED, ENGINE_LOAD);
            SharedPreferences mPref = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            String Unit;
            // "Metric" is the default when no unit is stored, and any other stored value selects
            // the non-metric branch.
            Unit = mPref.getString("Unit", "Metric");
            if (Unit.equals("Metric")) {

                updateCoolentTempGraph(COOLANT_TEMP);
                updateSpeedGraph(VEHICLE_SPEED);
                // In metric mode the second fuel series gets 0; the other branch puts
                // BATTERY_VOLTAGE there.
                UpdateGraph(INSTANTANEOUS_FUEL_CONSUMPTION, 0);
            } else {


                UpdateGraph(fuel_consumption_gallons, BATTERY_VOLTAGE);
                updateCoolentTempGraph(coolant_temp_farahnite);
                updateSpeedGraph(speedMph);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one point per call, so the coolant lists grow with every frame and each rebuilt
     * chart draws the whole history.
     */
    private void updateCoolentTempGraph(int yValues) {

        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorPink);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        // A fresh renderer per update; the field must hold it before setRendererCool runs
        // defaultRender.
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererCool(renderer, colors, styles);


        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }


        coolentvalue.add(yValues);
        // Pre-increment gives a new x one past the last: after the seed 1 to 7, the first update
        // adds 8.
        coolx.add(++coolx_count);

        Log.e("x_count", "" + coolx_count);
        // The dataset is built again from the full lists and bound to a new view, so the old view
        // keeps its old objects.
        dataset = buildDatasetSpeed(titlecool, coolx, coolentvalue);
        addXYSeriesSpeed(dataset, new String[]{" "}, coolx, coolentvalue);
        mChart3 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer4.removeAllViews();
        chartContainer4.addView(mChart3);
    }

    /**
     * Works like the coolant update: one point appended per call, with the lists and chart rebuilt
     * from all points.
     */
    private void updateSpeedGraph(int yValues) {

        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorLemonYellow);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererSpeed(renderer, colors, styles);

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }


        speedvalue.add(yValues);
        speedx.add(++speedx_count);

        Log.e("x_count", "" + speedx_count);
        dataset = buildDatasetSpeed(titlesspeed, speedx, speedvalue);
        addXYSeriesSpeed(dataset, new String[]{"Speed"}, speedx, speedvalue);
        mChart2 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer3.removeAllViews();
        chartContainer3.addView(mChart2);
    }

    /**
     * Appends one RPM and one load point per call, both sharing the same new x value.
     */
    private void UpdateRPMGraph(int rpm, int load) {
        Log.d("val", ">>" + rpm);

        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorSkyBlue);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorGray);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        renderer = new XYMultipleSeriesRenderer(2);

        setRendererRPM(renderer, colors, styles);


        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }

        // rpmvalues and loadvalues must grow together with rpmx, because both series index into
        // rpmx.
        rpmvalues.add(rpm);
        loadvalues.add(load);
        rpmx.add(++rpmx_count);

        Log.e("x_count", "" + rpmx_count);
        dataset = buildDatasetRPM(titlesRpm, rpmx, rpmvalues);

        // Scale 1 places load on the right-hand axis, which setRendererRPM limits to 0 to 80.
        addXYSeriesRPM(dataset, new String[]{"RPM"}, rpmx, loadvalues, 1);
        mChart1 = ChartFactory.getLineChartView(getActivity(), dataset, renderer);

        chartContainer2.removeAllViews();
        chartContainer2.addView(mChart1);
    }

    /**
     * Unlike the other updates this keeps a fixed window: each call drops the oldest point and
     * adds one, so the ten seeded points stay ten.
     */
    private void UpdateGraph(int fuelRate, int fuelLevel) {
        Log.d("val", ">>" + fuelRate);


        int instantaneousFuelColor = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorRGreen);
        int fuelLevelColour = FacebookSdk.getApplicationContext().getResources().getColor(R.color.colorYellow2);
        int[] colors = new int[]{instantaneousFuelColor, fuelLevelColour};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.DIAMOND};
        renderer = new XYMultipleSeriesRenderer(2);

        setRenderer(renderer, colors, styles);


        // With an int argument, List.remove drops by index, so these drop the first element rather
        // than a value.
        x.remove(0);
        values.remove(0);
        values1.remove(0);
        x.add(++x_count);
        values.add(fuelRate);
        values1.add(fuelLevel);
        // Moves the right edge of the x axis to the newest point.
        renderer.setXAxisMax(x_count);
        Log.e("x values", x.size() + " " + x);
        Log.e("values", values.size() + " " + values);
        Log.e("values1", x.size() + " " + values1);
        Log.e("x_count", "" + x_count);
        Log.e("values1afteralter", "" + values1);
        // A new dataset: clearing the field would empty the one another chart's view still draws.
        dataset = new XYMultipleSeriesDataset();
        // The first series uses y scale 0 (0 to 10) and the second uses scale 1 (0 to 25,
        // right-hand axis).
        addXYSeries(dataset, new String[]{"Fuel Rate"}, x, values, 0);
        addXYSeries(dataset, new String[]{"Fuel Level"}, x, values1, 1);

        chartContainer1.removeAllViews();
        mChart = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
        chartContainer1.addView(mChart);
    }

    /**
     * Sends one extra command at once whenever the host changes this fragment's menu visibility,
     * shown or hidden, outside the 2000 ms timer.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        sendCommand();

    }

    /**
     * Makes one series per title, each holding every point from the two lists. buildDatasetRPM and
     * buildDatasetSpeed perform the same steps.
     */
    public XYMultipleSeriesDataset buildDataset(String[] titles, List<Integer> valuesX, List<Integer> list) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            int seriesLength = valuesX.size();
            for (int k = 0; k < seriesLength; k++) {
                series.add(valuesX.get(k), list.get(k));

            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    public XYMultipleSeriesDataset buildDatasetRPM(String[] titles, List<Integer> valuesX, List<Integer> list) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            int seriesLength = valuesX.size();
            for (int k = 0; k < seriesLength; k++) {
                series.add(valuesX.get(k), list.get(k));

            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    public XYMultipleSeriesDataset buildDatasetSpeed(String[] titles, List<Integer> valuesX, List<Integer> list) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            int seriesLength = valuesX.size();
            for (int k = 0; k < seriesLength; k++) {
                series.add(valuesX.get(k), list.get(k));

            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * Configures two y scales for the fuel chart. Any setting that defaultRender also makes, such
     * as margins, text sizes and the x axis minimum, ends with defaultRender's value because it
     * runs later.
     */
    protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(false);
        renderer.setLabelsColor(Color.GRAY);
        renderer.setXLabelsColor(Color.GRAY);
        renderer.setYLabelsColor(0, colors[0]);
        renderer.setYLabelsColor(1, colors[1]);
        renderer.setYTitle("Fuel Level", 1);
        renderer.setYTitle("Instantaneous Fuel Rate", 0);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setMargins(new int[]{0, 50, 0, 50});
        renderer.setYLabelsPadding(5);
        // Scale 1 gets its axis and labels on the right so the two ranges do not overlap.
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        renderer.setLabelsTextSize(24);

        renderer.setYAxisMin(0, 0);
        renderer.setYAxisMax(10, 0);

        renderer.setYAxisMin(0, 1);
        renderer.setYAxisMax(25, 1);


        // defaultRender below sets the x minimum to 1 on the same object, so the final minimum is
        // 1.
        renderer.setXAxisMin(3);

        defaultRender();


        renderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        renderer.setAxisTitleTextSize(25);
        renderer.setChartTitleTextSize(25);
        renderer.setLabelsTextSize(25);
        renderer.setLegendTextSize(25);
        renderer.setMargins(new int[]{30, 60, 30, 60});


        // One series renderer per color, with styles read at the same index, so styles needs at
        // least as many entries as colors.
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Engine speed on scale 0 from 0 to 1800 and load on scale 1 from 0 to 80. The showGrid false
     * set here is later overridden by defaultRender.
     */
    protected void setRendererRPM(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowGrid(false);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(false);
        renderer.setLabelsColor(Color.GRAY);
        renderer.setXLabelsColor(Color.GRAY);
        renderer.setYLabelsColor(0, colors[0]);
        renderer.setYLabelsColor(1, colors[1]);
        renderer.setYTitle("Engine Load", 1);
        renderer.setYTitle("Engine RPM", 0);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setMargins(new int[]{0, 50, 0, 40});
        renderer.setYLabelsPadding(5);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        renderer.setLabelsTextSize(24);
        renderer.setYAxisMin(0, 0);
        renderer.setYAxisMax(1800, 0);

        renderer.setYAxisMin(0, 1);
        renderer.setYAxisMax(80, 1);


        defaultRender();

        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Sets only scale 0, from 0 to 80. Both speed series use that scale because addXYSeriesSpeed
     * creates series without a scale number.
     */
    protected void setRendererSpeed(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowGrid(false);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(false);
        renderer.setLabelsColor(Color.GRAY);
        renderer.setXLabelsColor(Color.GRAY);
        renderer.setYLabelsColor(0, colors[0]);
        renderer.setYLabelsColor(1, colors[1]);
        renderer.setYTitle("Speed", 0);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setMargins(new int[]{0, 50, 0, 40});
        renderer.setYLabelsPadding(5);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        renderer.setLabelsTextSize(24);
        renderer.setYAxisMin(0, 0);
        renderer.setYAxisMax(80, 0);


        defaultRender();

        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * The coolant axis is fixed from 30 to 100, so the zero seed points and any clamped or cold
     * readings lie below the visible range.
     */
    protected void setRendererCool(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setShowGrid(false);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(false);
        renderer.setLabelsColor(Color.GRAY);
        renderer.setXLabelsColor(Color.GRAY);
        renderer.setYLabelsColor(0, colors[0]);
        renderer.setYLabelsColor(1, colors[1]);
        renderer.setYTitle("Engine Coolent Temperature", 0);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setMargins(new int[]{0, 50, 0, 40});
        renderer.setYLabelsPadding(5);
        renderer.setYAxisAlign(Paint.Align.RIGHT, 1);
        renderer.setYLabelsAlign(Paint.Align.LEFT, 1);
        renderer.setLabelsTextSize(24);
        renderer.setYAxisMin(30, 0);
        renderer.setYAxisMax(100, 0);


        defaultRender();

        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
    }

    /**
     * Works on the renderer field, not on a parameter; each caller has just assigned the renderer
     * it is configuring to that field, so the settings land on it.
     */
    private void defaultRender() {

        renderer.setXAxisMin(1);
        renderer.setZoomButtonsVisible(false);

        // Panning is off on both axes while zoom stays on.
        renderer.setPanEnabled(false, false);

        renderer.setClickEnabled(true);

        renderer.setZoomEnabled(true, true);

        renderer.setShowGridY(true);

        renderer.setShowGridX(true);

        renderer.setFitLegend(true);

        renderer.setShowGrid(true);

        renderer.setGridLineWidth(3);


        renderer.setZoomEnabled(true);
        renderer.setExternalZoomEnabled(true);
        renderer.setAntialiasing(true);
        renderer.setInScroll(true);


        renderer.setLegendHeight(-55);
        renderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        renderer.setAxisTitleTextSize(25);
        renderer.setChartTitleTextSize(25);
        renderer.setLabelsTextSize(25);
        renderer.setLegendTextSize(25);
        renderer.setMargins(new int[]{30, 60, 30, 60});


    }

    /**
     * Only the first title is used, and scale chooses which y axis the series follows. The point
     * count comes from xValues, so yValues needs at least as many entries.
     */
    private void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<Integer> xValues, List<Integer> yValues,
                             int scale) {
        XYSeries series = new XYSeries(titles[0], scale);
        int seriesLength = xValues.size();
        for (int k = 0; k < seriesLength; k++) {
            series.add(xValues.get(k), yValues.get(k));

        }
        dataset.addSeries(series);
    }

    /**
     * Without a scale argument the series goes on y scale 0.
     */
    private void addXYSeriesSpeed(XYMultipleSeriesDataset dataset, String[] titles, List<Integer> xValues, List<Integer> yValues) {
        XYSeries series = new XYSeries(titles[0]);
        int seriesLength = xValues.size();
        for (int k = 0; k < seriesLength; k++) {

            series.add(xValues.get(k), yValues.get(k));

        }
        dataset.addSeries(series);

    }

    /**
     * Same steps as addXYSeries; used for the load series on scale 1.
     */
    private void addXYSeriesRPM(XYMultipleSeriesDataset dataset, String[] titles, List<Integer> xValues, List<Integer> yValues,
                                int scale) {
        XYSeries series = new XYSeries(titles[0], scale);
        int seriesLength = xValues.size();
        for (int k = 0; k < seriesLength; k++) {
            series.add(xValues.get(k), yValues.get(k));

        }
        dataset.addSeries(series);
    }

}
