package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;

/**
 * Entidad que refleja la informaci√≥n de las locations asignadas a un device.
 *
 */

public class DeviceAirportLocation{

	/**
	 * Filled only by Gson through these exact, case-sensitive keys. "AlfaNumOrderIndex" and
	 * "IsScanable" must keep their spelling to match the JSON.
	 */
	@SerializedName("Id")
	private int id;
	
	@SerializedName("AirportId")
	private int airportId;
	
	@SerializedName("AlfaNumOrderIndex")
	private int alfaNumOrderIndex;

	/**
	 * autoShare and isScanable default to false when their keys are absent.
	 */
	@SerializedName("AutoShare")
	private boolean autoShare;
	
	/**
	 * A missing coordinate stays 0.0, which cannot be told apart from a real zero.
	 */
	@SerializedName("Latitude")
	private double latitude;
	
	@SerializedName("Longitude")
	private double longitude;	
	
	@SerializedName("Identifier")
	private String identifier;
	
	@SerializedName("IsScanable")
	private boolean isScanable;
	
	@SerializedName("Name")
	private String name;
	
	@SerializedName("QrCode")
	private String qrCode;
	
	@SerializedName("Terminal")
	private String terminal;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the airportId
	 */
	public int getAirportId() {
		return airportId;
	}

	/**
	 * @return the alfaNumOrderIndex
	 */
	public int getAlfaNumOrderIndex() {
		return alfaNumOrderIndex;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

    /**
     * @return the autoShare
     */
    public boolean isAutoShare() {
        return autoShare;
    }

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the isScanable
	 */
	public boolean isScanable() {
		return isScanable;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the qrCode
	 */
	public String getQrCode() {
		return qrCode;
	}

	/**
	 * @return the terminal
	 */
	public String getTerminal() {
		return terminal;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @param airportId the airportId to set
	 */
	public void setAirportId(int airportId) {
		this.airportId = airportId;
	}

	/**
	 * @param alfaNumOrderIndex the alfaNumOrderIndex to set
	 */
	public void setAlfaNumOrderIndex(int alfaNumOrderIndex) {
		this.alfaNumOrderIndex = alfaNumOrderIndex;
	}

    public void setAutoShare(boolean autoShare) {
        this.autoShare = autoShare;
    }

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param identifier the identifier to set
	 */
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @param isScanable the isScanable to set
	 */
	public void setScanable(boolean isScanable) {
		this.isScanable = isScanable;
	}



	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param qrCode the qrCode to set
	 */
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	/**
	 * @param terminal the terminal to set
	 */
	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	@Override
	public String toString() {
		// Leaves out identifier, alfaNumOrderIndex, autoShare and isScanable.
		return DeviceAirportLocation.class.getName() + " ( Id: " +this.getId() + 
				", airportID: " + this.getAirportId() + ", name: " + this.getName() +
				", terminal: " + this.getTerminal() + ", QrCode: " + this.getQrCode() +
				", latitude: " + this.getLatitude() + ", longitude: " + this.getLongitude() + ")";
	}
	
	





}
