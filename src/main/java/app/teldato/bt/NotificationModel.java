/*
 * Holds one alert as nine strings, filled once through the package-private constructor and read
 * back through getters by the list screens.
 */
package app.teldato.bt;

public class NotificationModel {

    /**
     * Each field starts empty, but the constructor overwrites all nine with whatever is passed, so
     * a null argument stays null.
     */
    String VehicleNickname = "";
    String VehicleRegistration = "";
    String Alertreason = "";
    String Speed = "";
    String Time = "";
    String ImageURL = "";
    String Latitude = "";
    String Longitude = "";
    String Type = "";

    /**
     * Parameters follow the order in which the list parser passes the JSON keys; lat, longi and
     * type fill Latitude, Longitude and Type.
     */
    NotificationModel(String VehicleNickname, String VehicleRegistration, String Alertreason, String Speed, String Time, String ImageURL, String lat, String longi, String type) {

        this.VehicleNickname = VehicleNickname;
        this.VehicleRegistration = VehicleRegistration;
        this.Alertreason = Alertreason;
        this.Speed = Speed;
        this.Time = Time;
        this.ImageURL = ImageURL;
        this.Latitude = lat;
        this.Longitude = longi;
        this.Type = type;
    }

    public String getVehicleNickname() {
        return VehicleNickname;
    }

    public String getVehicleRegistration() {
        return VehicleRegistration;
    }

    public String getAlertreason() {
        return Alertreason;
    }

    public String getSpeed() {
        return Speed;
    }

    public String getTime() {
        return Time;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public String getType() {
        return Type;
    }

}
