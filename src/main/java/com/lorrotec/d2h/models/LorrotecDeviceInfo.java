/*
 * Holds a user's device details (activation date, mobile number, first name, address, last device
 * id, device model and a user id), with one getter and setter per field and no checks on any
 * value.
 */
package com.lorrotec.d2h.models;

public class LorrotecDeviceInfo  {
		
    private String activedate;
    private String mobileNo;
    private String first_name;
	private String address;
    private String last_device_id;
	/**
	 * This field is public, unlike the others, so it can be read or written directly. getUserId
	 * and setUserId also read and write it, under a user-id name.
	 */
	public String oid;
    private String device_model;

    public String getUserId()
    {
        return oid;
    }

    public void setUserId(String oid)
    {
        this.oid=oid;
    }
    public String getMobileNo() {
        return mobileNo;
    }



    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }


    public String getLast_device_id() {
        return last_device_id;
    }

    public void setLast_device_id(String last_device_id) {
        this.last_device_id = last_device_id;
    }



    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getActivedate () {
        return activedate;
    }

    public void setActivedate (String activedate ) {
        this.activedate  = activedate ;
    }

    public String getDevice_model () {
        return device_model;
    }

    public void setDevice_model (String device_model ) {
        this.device_model  = device_model ;
    }

}
