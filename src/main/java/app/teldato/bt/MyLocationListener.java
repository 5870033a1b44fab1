/*
 * Tracks the device position in static fields shared by every instance, and derives a distance
 * figure and a compass angle from it. getLocation registers this listener for updates and seeds
 * latitude and longitude from a last known fix; onLocationChanged then keeps them current.
 * UpdateLoc copies the current point into latitude1 and longitude1 as the reference.
 * getDistanceBetweenPoints and angleFromCoordinate compare against that reference, so UpdateLoc
 * must be called first, or both report zero.
 */
package app.teldato.bt;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class MyLocationListener implements LocationListener {
    Location location;
    LocationManager mLocationManager;
    /**
     * Static, so readings and the reference point are shared across all instances; a reference of
     * 0,0 counts as no reference set.
     */
    public static double latitude = 0,longitude = 0,latitude1 = 0,longitude1 = 0;
    Context con;

    public MyLocationListener(Context context) {
        con = context;
    }

    public Location getLocation() {
        try {
            mLocationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = mLocationManager.isProviderEnabled("gps");
            boolean isNetworkEnabled = mLocationManager.isProviderEnabled("network");
            if (isGPSEnabled || isNetworkEnabled) {
                // The network provider is tried first; GPS is queried only while location is still
                // null.
                if (isNetworkEnabled) {
                    // Zero minimum time and distance ask for every update, and each one arrives in
                    // onLocationChanged.
                    mLocationManager.requestLocationUpdates("network", 0, 0, this);
                    Log.d("Network", "Network");
                    if (mLocationManager != null) {
                        location = mLocationManager.getLastKnownLocation("network");
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                if (isGPSEnabled) {
                    if (location == null) {
                        mLocationManager.requestLocationUpdates("gps", 0, 0, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (mLocationManager != null) {
                            location = mLocationManager.getLastKnownLocation("gps");
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Marks the current position as the reference for the two comparisons below.
     */
    public void UpdateLoc()
    {
        latitude1 = latitude;
        longitude1 = longitude;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returns 0 with no reference. Otherwise it takes the distance in meters from the reference to
     * the current point, divides it by 300, multiplies by 3.6 and truncates: 600 m gives
     * 600/300*3.6 = 7.2, returned as 7.
     */
    public long getDistanceBetweenPoints() {
        if(latitude1 == 0 && longitude1 == 0)
            return 0L;
        Location locA = new Location("loc");
        locA.setLatitude(latitude1);
        locA.setLongitude(longitude1);
        Location locB = new Location("loc");
        locB.setLatitude(latitude);
        locB.setLongitude(longitude);
        long distance = (long)(((double) locA.distanceTo(locB) / 300) * 3.6);
        return distance;
    }

    /**
     * Returns one of eight fixed angle strings, chosen by the compass sector of the move from the
     * reference to the current point, or "0" when no reference is set.
     */
    public String angleFromCoordinate(){

        if(latitude1 == 0 && longitude1 == 0)
            return "0";

        float angle = 0;
        String direction = null;

        double longitudeSegment = longitude - longitude1;

        // atan2 of the longitude change over the latitude change gives an angle from north,
        // positive toward east, in -π..π, treating the coordinates as a flat grid.
        double x = getAtan2(longitudeSegment, latitude - latitude1);

        double bearing = x * (180 / Math.PI);

        final String[] sectors = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};

        // Dividing by 45 and rounding gives -4..4, and negatives get 8 added. For example, Δlon -1
        // with Δlat 0 gives -90°, sector -2, index 6, "W", angle 260.44; Δlon 1 with Δlat 1 gives
        // 45°, sector 1, "NE", angle 40.44.
        int sectorNum = (int) Math.round(bearing / 45);

        if(sectorNum < 0)
            sectorNum = sectorNum + 8;
        direction = sectors[sectorNum];

        if (direction.equals("N")) {
            angle = (float) 340.44;

        }else if(direction.equals("NE")) {
            angle = (float) 40.44;
        }else if(direction.equals("E")) {
            angle = (float) 70.44;
        }else if(direction.equals("SE")) {
            angle = (float) 140.44;
        }else if(direction.equals("S")) {
            angle = (float) 190.44;
        }else if(direction.equals("SW")) {
            angle = (float) 215.44;
        }else if(direction.equals("W")) {
            angle = (float) 260.44;
        }else if(direction.equals("NW")) {
            angle = (float) 300.44;
        }

        Log.e("direction",direction);
        // The float is returned as text, for example "40.44".
        return angle + "";
    }

    private double getAtan2(double x, double y) {
        return Math.atan2(x, y);
    }

}
