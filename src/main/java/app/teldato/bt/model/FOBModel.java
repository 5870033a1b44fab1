/*
 * Plain Serializable bean of String fields, each with a getter and setter that store and return
 * the value unchanged, so a field stays null until it is set.
 */
package app.teldato.bt.model;

import java.io.Serializable;

/**
 * Java serialization applies the default serialVersionUID computed from the class shape, since
 * none is declared.
 */
public class FOBModel implements Serializable {

	/**
	 * Field names mix capitalised and lower-case forms; callers go through the accessors.
	 */
	String VehicleID;
	String vehicleName;
	String DallasKeyId;
	String PlateNumber;
	String SerialNumber;
	String DallasKeyMode;
	String DriverId;
	String DriverName;
	
	public String getVehicleID() {
		return VehicleID;
	}
	public void setVehicleID(String vehicleID) {
		VehicleID = vehicleID;
	}
	public String getVehicleName() {
		return vehicleName;
	}
	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}
	public String getPlateNumber() {
		return PlateNumber;
	}
	public void setPlateNumber(String plateNumber) {
		PlateNumber = plateNumber;
	}
	public String getDallasKeyId() {
		return DallasKeyId;
	}
	public void setDallasKeyId(String dallasKeyId) {
		DallasKeyId = dallasKeyId;
	}
	public String getSerialNumber() {
		return SerialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}
	public String getDallasKeyMode() {
		return DallasKeyMode;
	}
	public void setDallasKeyMode(String dallasKeyMode) {
		DallasKeyMode = dallasKeyMode;
	}

	public String getDriverId() {
		return DriverId;
	}

	public void setDriverId(String driverId) {
		DriverId = driverId;
	}

	public String getDriverName() {
		return DriverName;
	}

	public void setDriverName(String driverName) {
		DriverName = driverName;
	}
}
