/*
 * Shows live vehicle readings on six digital tiles and lets the user upload them. While the
 * fragment is resumed, a Timer posts sendCommand to the main thread every two seconds, which
 * writes a fixed command through the shared Home.mService. The local broadcast receiver collects
 * hex reply chunks until one ends in 29. ParseResponse then unescapes the frame, decodes fixed
 * offsets into the int fields, rebuilds Uploaddata and animates the tiles. The upload button hands
 * Uploaddata to an AsyncTask that sends it over HTTP as a query parameter.
 */
package app.teldato.bt;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ObdDataDigital extends Fragment {
    public static final String TAG = "";
    Timer timer;
    TimerTask timertask;
    /**
     * Readings decoded from the last parsed frame, before any unit conversion. They feed both the
     * tiles and Uploaddata, and keep their previous values when a frame fails to parse.
     */
    int COOLANT_TEMP = 0, ENGINE_SPEED = 0, VEHICLE_SPEED = 0, BATTERY_VOLTAGE = 0, ENGINE_LOAD = 0,
            FUEL_CONSUMPTION = 0, INSTANTANEOUS_FUEL_CONSUMPTION = 0, MILEAGE = 0;
    /**
     * Hex text gathered from notification chunks until a chunk ending in 29 completes a frame; it
     * is reset to empty after each parse attempt.
     */
    String rowdata = "";
    /**
     * Stays empty until the first frame parses far enough to rebuild it, which is the condition
     * the upload button checks.
     */
    String Uploaddata = "";
    String command = "";
    String DrivingData = "";
    /**
     * Unit-converted copies of the readings used for display, each truncated to int.
     */
    int Vehicles_speed_kmph =0,Vehicles_speed_mph = 0,fuel_consumption_litres =0,fuel_consumption_gallons=0,coolant_temp_celcius=0,
            coolant_temp_farahnite=0;
    boolean uploadFlag = false;
    /**
     * animateText on these views is always given the value currently shown as its first argument,
     * so their text must stay a plain integer for ParseResponse to read it back.
     */
    countingTextView coolant_temperature, engine_speed, vehicle_speed, battery_volt, engine_load, fuel_consumption;
    LinearLayout ignition_no_layout, coolant_temperature_layout, engine_speed_layout, vehicle_speed_layout,
            battery_volt_layout, engine_load_layout, fuel_consumption_layout, top_layout;
    ProgressDialog pdlg;
    TextView coolant_temperature_unit,fuel_consumption_unit,vehicle_speed_unit;
    /**
     * The layouts must be looked up before service_init, because setDimensions resizes them. The
     * timer is started here and again in onResume; TimerTask cancels any earlier timer first, so
     * only one runs at a time.
     */
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View v = inflate.inflate(R.layout.dashboard, null);

        coolant_temperature = (countingTextView) v.findViewById(R.id.coolant_temperature);
        engine_speed = (countingTextView) v.findViewById(R.id.engine_speed);
        vehicle_speed = (countingTextView) v.findViewById(R.id.vehicle_speed);
        battery_volt = (countingTextView) v.findViewById(R.id.battery_volt);
        engine_load = (countingTextView) v.findViewById(R.id.engine_load);
        fuel_consumption = (countingTextView) v.findViewById(R.id.fuel_consumption);

        coolant_temperature_unit= (TextView) v.findViewById(R.id.coolant_temperature_unit);
        fuel_consumption_unit= (TextView) v.findViewById(R.id.fuel_consumption_unit);
        vehicle_speed_unit = (TextView) v.findViewById(R.id.vehicle_speed_unit);
        // Any stored value other than "Metric" selects the imperial labels. The labels are set
        // only when the view is created, while ParseResponse re-reads the preference on every
        // frame.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
        String unit = sharedPreferences.getString("Unit","Metric");
        if(unit.equals("Metric")) {
            coolant_temperature_unit.setText("°C");
            fuel_consumption_unit.setText("Litres");
            vehicle_speed_unit.setText("KMh");
        }
        else {
            coolant_temperature_unit.setText("°F");
            fuel_consumption_unit.setText("Gallon");
            vehicle_speed_unit.setText("MPH");

        }
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "digital-7.regular.ttf");
        coolant_temperature.setTypeface(font);
        engine_speed.setTypeface(font);
        vehicle_speed.setTypeface(font);
        battery_volt.setTypeface(font);
        engine_load.setTypeface(font);
        fuel_consumption.setTypeface(font);

        coolant_temperature_layout = (LinearLayout) v.findViewById(R.id.coolant_temperature_layout);
        engine_speed_layout = (LinearLayout) v.findViewById(R.id.engine_speed_layout);
        vehicle_speed_layout = (LinearLayout) v.findViewById(R.id.vehicle_speed_layout);
        battery_volt_layout = (LinearLayout) v.findViewById(R.id.battery_volt_layout);
        engine_load_layout = (LinearLayout) v.findViewById(R.id.engine_load_layout);
        fuel_consumption_layout = (LinearLayout) v.findViewById(R.id.fuel_consumption_layout);

        service_init();
        v.findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uploads whatever the last successfully rebuilt frame produced; before any frame
                // has parsed, the user gets a toast instead.
                if (!Uploaddata.equals("")) {
                    Log.d("Uploaddata1", "" + Uploaddata);
                    new UploadVehicleDataTask().execute(Uploaddata);
                } else {
                    Toast.makeText(getActivity(),
                            "No data to upload!\nplease connect to device or try again", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
        TimerTask();
        return v;
    }

    /**
     * Sends one fixed command string per call through the shared service; the replies come back
     * through the broadcast receiver, not as a return value.
     */
    public void sendCommand() {
        String cmd = "28 88 88 88 88 88 88 20 04 00 01 00 25 29";
        try {
            cmd.getBytes("UTF-8");
            Home.mService.writeRXCharacteristic(cmd);
            Log.d("" + DateFormat.getTimeInstance().format(new Date()),
                    "" + cmd + " transmitted  ");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
    }

    public void TimerTask() {
        // The Handler binds to the calling thread's looper. Since onCreateView and onResume call
        // this on the main thread, sendCommand runs there rather than on the Timer's own thread.
        final Handler handler = new Handler();
        try {
            // On the first call both fields are still null; the resulting NullPointerException is
            // swallowed on purpose so a fresh timer can be made.
            timer.cancel();
            timertask.cancel();
        } catch (Exception e) {
        }
        timer = new Timer();
        timertask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        sendCommand();

                    }
                });
            }
        };
        // First send is immediate, then every 2000 ms, until onPause cancels it; onResume starts
        // it again.
        timer.schedule(timertask, 0, 2000);
    }

  /*Broadcast Receiver to handle Actions*/
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The connect event only logs; the timer keeps sending whether or not a link exists.
            if (action.equals("app.sekur.it.ACTION_GATT_CONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
                        Log.d(TAG, "UART_CONNECT_MSG");
                    }
                });
            }

            // On disconnect the service is restarted and reconnected to the address saved under
            // "deviceAddress" in "DeviceData". If initialisation fails, the activity is finished
            // and the service closed.
            if (action.equals("app.sekur.it.ACTION_GATT_DISCONNECTED")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.d(TAG, "UART_DISCONNECT_MSG");
                        getActivity().stopService(new Intent(getActivity(), TeldaToUartService.class));
                        getActivity().startService(new Intent(getActivity(), TeldaToUartService.class));
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("DeviceData",Context.MODE_PRIVATE);
                        Log.d("deviceAddress",sharedPreferences.getString("deviceAddress",""));
                        if (!Home.mService.initialize(getActivity())) {
                            Log.e(TAG, "Unable to initialize Bluetooth");
                            getActivity().finish();
                            Home.mService.close();

                        }else Home.mService.connect(sharedPreferences.getString("deviceAddress",""));
                    }
                });
            }

            if (action.equals("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Notifications are switched on as soon as the services are discovered.
                Home.mService.enableTXNotification();
            }
            if (action.equals("app.sekur.it.ACTION_DATA_AVAILABLE")) {
                final String datareceiveString = intent.getStringExtra("app.sekur.it.EXTRA_DATA");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // If the chunk is shorter than two characters, substring throws and
                            // the catch logs it. That chunk is then dropped while earlier chunks
                            // stay in rowdata.
                            String text = ProcessData.StringToByte(datareceiveString);
                            // a frame is complete once its closing 0x29 byte arrives
                            if(text.substring(text.length()-2,text.length()).equals("29")) {
                                rowdata += text;
                                Log.d("text", ""+rowdata);
                                // rowdata now holds every chunk of the frame, including this final
                                // one, so ParseResponse sees the whole frame.
                                ParseResponse(rowdata);
                                rowdata = "";
                            }else
                                rowdata += text;

                        } catch (final Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        // The receiver is registered before the timer restarts, so replies to the immediate first
        // send are not missed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(UARTStatusChangeReceiver,
                makeGattUpdateIntentFilter());
        TimerTask();
        super.onResume();
    }

    @Override
    public void onPause() {
        try {
            // Unregistering here pairs with the registration in onResume, so no broadcasts are
            // handled while paused.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
            // The timer is cancelled here and scheduled again in onResume.
            timer.cancel();
            timertask.cancel();
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        super.onPause();
    }

    /**
     * Only sizes the tiles; it needs the layout fields already set.
     */
    private void service_init() {
        setDimensions();
    }

    /**
     * Lists the five actions the receiver listens for. An intent carrying the unsupported-UART
     * action reaches onReceive but matches none of its branches.
     */
    protected static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("app.sekur.it.ACTION_GATT_CONNECTED");
        intentFilter.addAction("app.sekur.it.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("app.sekur.it.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("app.sekur.it.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("app.sekur.it.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    public void setDimensions() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen size in dp. Example: 1080 px wide at density 3.0 gives dpWidth 360.
        int dpHeight = (int) (metrics.heightPixels / metrics.density);
        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        Log.d("Height", "" + dpHeight);
        Log.d("Width  ", "" + dpWidth);
        Log.d("Width/2 ", "" + (dpWidth / 2));
        Log.d("size ", "" + (int) ((((dpWidth / 2) - 30)) * metrics.density));
        Log.d("density", "" + metrics.density);

        // Each tile is a square half the screen width less 30 dp, converted back to px. Example:
        // 360 dp at density 3.0 gives (180-30)*3 = 450 px per side, with 15 px side margins. The
        // same params object is shared by all six layouts.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(((dpWidth / 2) - 30)*metrics.density),
                (int)(((dpWidth / 2) - 30)*metrics.density));
		param.setMargins((int)(5*metrics.density), 0, (int)(5*metrics.density), 0);
		coolant_temperature_layout.setLayoutParams(param);
		engine_speed_layout.setLayoutParams(param);
		vehicle_speed_layout.setLayoutParams(param);
		battery_volt_layout.setLayoutParams(param);
		engine_load_layout.setLayoutParams(param);
		fuel_consumption_layout.setLayoutParams(param);

    }

    private void ParseResponse(String result) {
        try {
            // Drops the first 22 hex characters (11 bytes) and the last 4 (2 bytes, ending in the
            // 29 delimiter). The offsets below therefore count from byte 12 of the frame, after
            // unescaping.
            result = result.substring(22, result.length() - 4);

            // undo the 0x3D escaping of the frame delimiter bytes, on byte boundaries only: \G((..)*?)
            // steps over whole bytes from the last match, and $1 puts them back
            String string = result.replaceAll("\\G((..)*?)3D15", "$128")
                    .replaceAll("\\G((..)*?)3D14", "$129")
                    .replaceAll("\\G((..)*?)3D00", "$13D");
            Log.d("VEHICLE_SPEED", ">>" + string.substring(68,70));
            Log.d("COOLANT_TEMP", ">>" + string.substring(62,64));
            Log.d("ENGINE_SPEED", ">>" + string.substring(64,68));
            Log.d("ENGINE_LOAD", ">>" + string.substring(60,62));
            Log.d("BATTERY_VOLTAGE", ">>" + string.substring(74,76));
            Log.d("FUEL_CONSUMPTION", ">>" + string.substring(94,98));

            // Speed is one byte used as is, e.g. "3C" gives 60.
            VEHICLE_SPEED = Integer.parseInt(string.substring(68, 70), 16);
            COOLANT_TEMP =  Integer.parseInt(string.substring(62,64), 16);
            // Coolant is one byte offset by 40. Example: "5A" is 90, giving 50; any byte below
            // 0x28 gives a negative value.
            COOLANT_TEMP -= 40;
            // Two bytes, high first, divided by 4. Example: "1AF8" gives 26*256+248 = 6904, then
            // 1726.
            ENGINE_SPEED = (int) ((Integer.parseInt(string.substring(64, 66), 16) * 256.0)
                    + Integer.parseInt(string.substring(66, 68), 16))/4;
            ENGINE_LOAD = Integer.parseInt(string.substring(60, 62), 16);
            // Scales a byte to percent with integer division. Example: "80" is 128, and 12800/255
            // gives 50.
            ENGINE_LOAD = (ENGINE_LOAD * 100) / 255;
            BATTERY_VOLTAGE = Integer.parseInt(string.substring(74, 76), 16);
            // Integer division drops the tenths. Example: "8C" is 140, giving 14.
            BATTERY_VOLTAGE /= 10;
            // Two bytes times 0.1, truncated. Example: "007B" is 123, giving 12.
            INSTANTANEOUS_FUEL_CONSUMPTION = (int) (((Integer.parseInt(string.substring(94, 96), 16) * 256.0)
                    + Integer.parseInt(string.substring(96, 98), 16)) * 0.1);
            // These two fields read 8 hex characters each. A value above 7FFFFFFF makes parseInt
            // throw, and the catch at the end then leaves Uploaddata as it was for the previous
            // frame.
            FUEL_CONSUMPTION = Integer.parseInt(string.substring(118, 126), 16);
            MILEAGE = Integer.parseInt(string.substring(44, 52), 16);

            Vehicles_speed_kmph = VEHICLE_SPEED;
            // Example: 100 km/h times 0.621371 is 62.1, shown as 62.
            Vehicles_speed_mph = (int)(0.621371*Vehicles_speed_kmph);
            fuel_consumption_litres = INSTANTANEOUS_FUEL_CONSUMPTION;
            // Example: 12 litres times 0.264172 is 3.17, shown as 3.
            fuel_consumption_gallons = (int)(0.264172*fuel_consumption_litres);
            coolant_temp_celcius = COOLANT_TEMP;
           // Only the displayed value is clamped; COOLANT_TEMP, which is uploaded, keeps its sign.
           // Example: a byte of "1E" uploads -10 but shows 0 °C or 32 °F.
           if(coolant_temp_celcius < 0){
                coolant_temp_celcius = 0;
           }
           // Example: 50 °C times 1.8 plus 32 gives 122 °F.
           coolant_temp_farahnite =  (int)((coolant_temp_celcius*(1.8) + 32));


            // comma-separated values sent by the upload button
            Uploaddata = "";
            Uploaddata += BATTERY_VOLTAGE;
            Uploaddata += "," + ENGINE_SPEED;
            Uploaddata += "," + VEHICLE_SPEED;
            Uploaddata += ",0";
            Uploaddata += "," + ENGINE_LOAD;
            Uploaddata += "," + COOLANT_TEMP;
            Uploaddata += "," + INSTANTANEOUS_FUEL_CONSUMPTION;
            Uploaddata += "," + FUEL_CONSUMPTION;
            Uploaddata += "," + MILEAGE;
            Uploaddata += "," + MILEAGE;
            Uploaddata += "," + INSTANTANEOUS_FUEL_CONSUMPTION;
            Uploaddata += "," + INSTANTANEOUS_FUEL_CONSUMPTION;
            Uploaddata += ",0";
            Uploaddata += ",0";
            Uploaddata += ",0";

            // Reads back the shown number as the animation start. Non-integer text throws here and
            // skips all later animations, though Uploaddata has already been rebuilt.
            coolant_temperature.animateText(
                    Integer.valueOf(Integer.parseInt(coolant_temperature.getText().toString())),
                    Integer.valueOf(COOLANT_TEMP));
            engine_speed.animateText(
                    Integer.valueOf(Integer.parseInt(engine_speed.getText().toString())),
                    Integer.valueOf(ENGINE_SPEED));
            vehicle_speed.animateText(Integer.valueOf(Integer
                            .parseInt(vehicle_speed.getText().toString())),
                    Integer.valueOf(VEHICLE_SPEED));
            battery_volt.animateText(Integer.valueOf(Integer
                            .parseInt(battery_volt.getText().toString())),
                    Integer.valueOf(BATTERY_VOLTAGE));

            engine_load.animateText(Integer.valueOf(Integer
                            .parseInt(engine_load.getText().toString())),
                    Integer.valueOf(ENGINE_LOAD));
            fuel_consumption.animateText(Integer.valueOf(Integer
                            .parseInt(fuel_consumption.getText().toString())),
                    Integer.valueOf(INSTANTANEOUS_FUEL_CONSUMPTION));
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            String unit = sharedPreferences.getString("Unit","Metric");
            // The preference is read on every frame. These calls run after the raw ones above, so
            // the unit-converted value is the last target each of the three tiles receives.
            if(unit.equals("Metric")){
                coolant_temperature.animateText(Integer.valueOf(Integer
                                .parseInt(coolant_temperature.getText().toString())),
                        Integer.valueOf(coolant_temp_celcius));
                vehicle_speed.animateText(Integer.valueOf(Integer
                                .parseInt(vehicle_speed.getText().toString())),
                        Integer.valueOf(Vehicles_speed_kmph));
                fuel_consumption.animateText(Integer.valueOf(Integer
                                .parseInt(fuel_consumption.getText().toString())),
                        Integer.valueOf(fuel_consumption_litres));
            } else {
                coolant_temperature.animateText(Integer.valueOf(Integer
                                .parseInt(coolant_temperature.getText().toString())),
                        Integer.valueOf(coolant_temp_farahnite));
                vehicle_speed.animateText(Integer.valueOf(Integer
                                .parseInt(vehicle_speed.getText().toString())),
                        Integer.valueOf(Vehicles_speed_mph));
                fuel_consumption.animateText(Integer.valueOf(Integer
                                .parseInt(fuel_consumption.getText().toString())),
                        Integer.valueOf(fuel_consumption_gallons));
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        try {
            // Any exception from unregistering here, after onPause has already unregistered, is
            // only logged.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        super.onDestroy();
    }

    /**
     * Sends the current Uploaddata with message type 9901 while a spinner dialog is shown.
     */
    class UploadVehicleDataTask extends AsyncTask<String, String, String> {
        /**
         * The dialog is stored in the shared pdlg field, which onPostExecute here and in
         * UploadDrivingDataTask cancels.
         */
        protected void onPreExecute() {
            pdlg = new ProgressDialog(getActivity());
            pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdlg.setMessage("Loading");
            pdlg.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            // partnerId and serial_no come from "MyPrefs" and default to empty strings; the data
            // string is appended to the query as given.
            String url ="http://apps.vehicle-telemetry.example/obd/InsertOBDdata.aspx?partnerid="
                    +sharedPreferences.getString("partnerId","")
                    +"&unitid="+sharedPreferences.getString("serial_no","")+"&data="+param[0]+"&messagetype=9901";
            Log.d("URL UploadTask", url);
            // The response text, or whatever HttpManager returns, is passed to onPostExecute on
            // the main thread.
            return new HttpManager().makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                Log.d("Upload data Response", s);
                // The dialog is closed before the result is checked, so it closes whether or not
                // the upload succeeded.
                pdlg.cancel();
                if (s != null) {
                    // Only a trimmed "Data Inserted" reply produces a confirmation; any other
                    // non-null reply shows nothing, and an exception in this block shows the retry
                    // toast.
                    if (s.trim().equals("Data Inserted"))
                        Toast.makeText(getActivity(), "Vehicle data is uploaded to Server", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "please try again ", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Same request as UploadVehicleDataTask but with message type 9902. It opens no dialog of its
     * own and cancels whatever pdlg currently refers to.
     */
    class UploadDrivingDataTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {
            // Uses the same "MyPrefs" keys and empty defaults as the vehicle upload.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefs",Context.MODE_PRIVATE);
            String url ="http://apps.vehicle-telemetry.example/obd/InsertOBDdata.aspx?partnerid="
                    +sharedPreferences.getString("partnerId","")
                    +"&unitid="+sharedPreferences.getString("serial_no","")+"&data="+param[0]+"&messagetype=9902";
            Log.d("URL UploadTask", url);
            return new HttpManager().makeHttpRequest(url);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                Log.d("Upload data Response", s);
                pdlg.cancel();
                if (s != null) {
                    // As in UploadVehicleDataTask, only a trimmed "Data Inserted" reply shows the
                    // success toast.
                    if (s.trim().equals("Data Inserted"))
                        Toast.makeText(getActivity(), "Vehicle data is uploaded to Server", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "please try again ", Toast.LENGTH_SHORT).show();
            }

        }

    }

}
