/*
 * Gson fills every field as a string by its SerializedName key. BusUtils.formatArrival turns
 * EstimatedArrival into minutes, and setLoadColor matches Load ignoring case. Readers of the
 * coordinates must parse them themselves.
 */
package com.mileria.sinbus.model;

import com.google.gson.annotations.SerializedName;

/**
 * One coming bus. EstimatedArrival is an ISO-8601 time with offset, empty when none; the
 * position is empty or "0" when unknown; Load is "Seats Available", "Standing Available" or
 * "Limited Standing"; Feature is "WAB" for wheelchair access.
 */
public class SinNexBusSourceModel {
    @SerializedName("EstimatedArrival")
    private String estimatedArrival;
    @SerializedName("Latitude")
    private String latitude;
    @SerializedName("Longitude")
    private String longitude;
    @SerializedName("Load")
    private String load;
    @SerializedName("Feature")
    private String feature;

    public String getEstimatedArrival() {
        return estimatedArrival;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLoad() {
        return load;
    }

    public String getFeature() {
        return feature;
    }
}
