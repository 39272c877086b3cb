/*
 * Mutable holder for one shop's values, filled through setters and read through getters, with no
 * checks or derived state.
 */
package com.prilaria.couponland.db;

/**
 * A shop row of t_shop.
 */
public class ShopDto {
	private String shopName;
	private String address;
	/**
	 * Coordinates default to 0.0 until set. The tests' shop has 35.6895 and 139.6917, which the
	 * map route sends as lat,lng.
	 */
	private double lat;
	private double lng;
	private String appVersion;
	private String downloadUrl;
	private String reserveUrl;
	/**
	 * A shop without a tracking id sends no analytics hits, as MainScreenTest checks.
	 */
	private String trackingId;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setReserveUrl(String reserveUrl) {
		this.reserveUrl = reserveUrl;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}
}
