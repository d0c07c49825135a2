/*
 * Gson fills it from the download through the SerializedName keys, and BookmarkParser.toModel
 * fills it from a table row through the setters. It has no equals or hashCode, so two objects for
 * one stop are separate keys, as in the map of findNearbyBusStops. Coordinates read from the table
 * come back in Java's double form through Double.toString.
 */
package com.mileria.sinbus.model;

import com.google.gson.annotations.SerializedName;

/**
 * One bus stop, as the server's stop download sends it and as the local table stores it.
 * Coordinates are kept as strings; callers parse them with Double.parseDouble.
 */
public class TrafficBusStopModel {
    @SerializedName("BusStopCode")
    private String busStopCode;
    @SerializedName("RoadName")
    private String roadName;
    @SerializedName("Description")
    private String description;
    @SerializedName("Latitude")
    private String latitude;
    @SerializedName("Longitude")
    private String longitude;

    public String getBusStopCode() {
        return busStopCode;
    }

    public void setBusStopCode(String busStopCode) {
        this.busStopCode = busStopCode;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
