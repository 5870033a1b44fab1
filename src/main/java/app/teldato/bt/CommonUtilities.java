/*
 * Holds the backend base URL and the preference file and key names that other screens use to store
 * login, partner, device and vehicle data, plus two helpers: a check for whether a given service
 * class is running, and an ignition confirmation dialog that opens a chosen activity.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class CommonUtilities {
    // base url of the backend
    static final String BASE_URL          = "http://apps.obdbackend.example/obdservice/";

    static final String MSG_KEY 	  	  = "message";

    
    static final String GOOGLE_PROJ_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Name of the SharedPreferences file; Alerts reads userShared and partnerId from it to build
     * its request.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String rememberShared = "remember_me";
    public static final String userShared = "user";
    public static final String passShared = "pass";
    public static final String IS_LOGIN = "IS_LOGIN";
    public static final String partnerId = "partnerId";
    public static final String companyId = "companyId";
    public static final String DEVICE_PREF = "DeviceData";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_ADDRESS = "deviceAddress";
    public static final String ADMIN_EMAIL = "admin_email";
    public static final String MAKE = "make";
    public static final String MODEL = "model";
    public static final String PLATE_NO = "plate_no";
    public static final String SERIAL_NO = "serial_no";
    public static final String VEHICLE_NAME = "vehicle_name";
    public static final String VEHICLE_ID = "vehicle_id";
    boolean status = false;
    public static final String GCM_REGID = "gcm_registration_id";

    /**
     * Compares class names against the services ActivityManager reports, returning true on the
     * first match and false when none match.
     */
    boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts activitytoBeStart only when Yes is pressed; No only sets this instance's status field
     * to false and starts nothing.
     */
    void CheckIgnition(final Activity activity, final Class activitytoBeStart) {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.sekurus_obd)
                .setTitle("Confirmation")
                .setMessage("Please Confirm Ignition is On ?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.startActivity(new Intent(activity, activitytoBeStart));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        status = false;

                    }
                })
                .show();
    }
}
