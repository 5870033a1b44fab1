/*
 * Holds one fault code reported for a vehicle, with where, how fast, which way and when it was
 * reported, and the vehicle's name, plate, make and model. It is a plain bean that implements
 * Serializable, so an instance can travel whole through Java serialization. Several fields have
 * setters but no getters, so only code in the same package can read them back.
 */
package app.teldato.bt.model;

import java.io.Serializable;

public class ErrorCodeModel implements Serializable {

	/**
	 * The fields have no access modifier, so they are package-private. Until they are set, the
	 * Strings are null and the numbers are zero.
	 */
	String Id;
	String VehicleId;
	String Serialnumber;
	String Code;
	String Description;
	/**
	 * Latitide keeps its spelling in both the field and its setter. Along with Longitude, it stays
	 * 0.0 when no setter is called.
	 */
	double Latitide;
	double Longitude;
	int Speed;
	int Direction;
	String DateTime;
	String Vehiclename;
	String Platenumber;
	String Make;
	String Model;

	public void setId(String id) {
		Id = id;
	}
	public void setVehicleId(String vehicleId) {
		VehicleId = vehicleId;
	}
	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}
	public String getCode() {
		return Code;
	}
	public void setCode(String code) {
		Code = code;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public void setLatitide(double latitide) {
		Latitide = latitide;
	}
	public void setLongitude(double longitude) {
		Longitude = longitude;
	}
	public void setSpeed(int speed) {
		Speed = speed;
	}
	public void setDirection(int direction) {
		Direction = direction;
	}
	public String getDateTime() {
		return DateTime;
	}
	public void setDateTime(String dateTime) {
		DateTime = dateTime;
	}
	public String getVehiclename() {
		return Vehiclename;
	}
	public void setVehiclename(String vehiclename) {
		Vehiclename = vehiclename;
	}
	public String getPlatenumber() {
		return Platenumber;
	}
	public void setPlatenumber(String platenumber) {
		Platenumber = platenumber;
	}
	public String getMake() {
		return Make;
	}
	public void setMake(String make) {
		Make = make;
	}
	public String getModel() {
		return Model;
	}
	public void setModel(String model) {
		Model = model;
	}
}
