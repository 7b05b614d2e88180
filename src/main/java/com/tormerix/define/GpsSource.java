/*
 * Keeps one location fix as five text values, set and read through plain accessor pairs with no
 * parsing, checks or conversion. Each value stays null until its setter is called.
 */
package com.tormerix.define;

/**
 * One location fix as the location service broadcasts it.
 */
public class GpsSource {
	/**
	 * All values are kept as the strings given, so callers must parse latitude, time or radius
	 * themselves before doing any arithmetic with them.
	 */
	private String latitude;
	private String lontitude;
	private String time;
	private String radius;
	private String msg;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLontitude() {
		return lontitude;
	}

	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
