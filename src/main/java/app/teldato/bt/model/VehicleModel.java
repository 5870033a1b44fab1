/*
 * Serializable bean holding one vehicle record as Strings, each with a getter and setter that
 * store and return the value unchanged. VehicleListPanic fills most fields from the matching keys
 * of its JSON vehicle list, for example "GVIMEI" into SerialNo and "UserNick" into vehicleName,
 * and reads the name, serial number, id and panic state back.
 */
package app.teldato.bt.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization uses the default one computed from the
 * class shape.
 */
public class VehicleModel implements Serializable {

	String VehicleID;
	/**
	 * Filled from "UserNick" and shown as the first label of a list row.
	 */
	String vehicleName;
	String PlateNumber;
	String TypeId;
	/**
	 * Filled from "GVIMEI" and shown as the second label of a list row.
	 */
	String SerialNo;
	String Model;
	String Year;
	String Make;
	String Colors;
	String VIN;
	String BtAddress;
	String Timezone;
	/**
	 * Spelled to match the JSON key "staterrelay".
	 */
	String staterrelay;
	String SVR;
	String InstallationType;
	String overspeed;
	/**
	 * VibrationLevel, AutoArm and ArmDisarm are not set by the vehicle list parser in
	 * VehicleListPanic, so they stay null on those instances.
	 */
	String VibrationLevel;
	String AutoArm;
	String ArmDisarm;
	/**
	 * Compared exactly with "Enable" by VehicleListPanic: that value selects the stop prompt and
	 * stop endpoint, and any other value selects start.
	 */
	String Ispanic;

	public String getIspanic() {
		return Ispanic;
	}

	public void setIspanic(String ispanic) {
		Ispanic = ispanic;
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
	public String getVehicleID() {
		return VehicleID;
	}
	public void setVehicleID(String vehicleID) {
		VehicleID = vehicleID;
	}
	public String getTypeId() {
		return TypeId;
	}
	public void setTypeId(String typeId) {
		TypeId = typeId;
	}
	public String getSerialNo() {
		return SerialNo;
	}
	public void setSerialNo(String serialNo) {
		SerialNo = serialNo;
	}
	public String getModel() {
		return Model;
	}
	public void setModel(String model) {
		Model = model;
	}
	public String getYear() {
		return Year;
	}
	public void setYear(String year) {
		Year = year;
	}
	public String getMake() {
		return Make;
	}
	public void setMake(String make) {
		Make = make;
	}
	public String getColors() {
		return Colors;
	}
	public void setColors(String colors) {
		Colors = colors;
	}
	public String getVIN() {
		return VIN;
	}
	public void setVIN(String vIN) {
		VIN = vIN;
	}
	public String getBtAddress() {
		return BtAddress;
	}
	public void setBtAddress(String btAddress) {
		BtAddress = btAddress;
	}
	public String getTimezone() {
		return Timezone;
	}
	public void setTimezone(String timezone) {
		Timezone = timezone;
	}
	public String getStaterrelay() {
		return staterrelay;
	}
	public void setStaterrelay(String staterrelay) {
		this.staterrelay = staterrelay;
	}
	public String getSVR() {
		return SVR;
	}
	public void setSVR(String sVR) {
		SVR = sVR;
	}
	public String getInstallationType() {
		return InstallationType;
	}
	public void setInstallationType(String installationType) {
		InstallationType = installationType;
	}
	public String getOverspeed() {
		return overspeed;
	}
	public void setOverspeed(String overspeed) {
		this.overspeed = overspeed;
	}

	public String getVibrationLevel() {
		return VibrationLevel;
	}

	public void setVibrationLevel(String vibrationLevel) {
		VibrationLevel = vibrationLevel;
	}

	public String getAutoArm() {
		return AutoArm;
	}

	public void setAutoArm(String autoArm) {
		AutoArm = autoArm;
	}

	public String getArmDisarm() {
		return ArmDisarm;
	}

	public void setArmDisarm(String armDisarm) {
		ArmDisarm = armDisarm;
	}
}
