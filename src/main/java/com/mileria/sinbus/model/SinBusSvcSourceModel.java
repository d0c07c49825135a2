/*
 * Gson fills these fields by their SerializedName keys, and there are no setters. A key missing
 * from the answer leaves its field null. Callers such as BusUtils.showBusNotification therefore
 * need NextBus to be present.
 */
package com.mileria.sinbus.model;

import com.google.gson.annotations.SerializedName;

/**
 * One service at a stop, from the arrivals answer: its number, "In Operation" or
 * "Not In Operation", and the next three buses.
 */
public class SinBusSvcSourceModel {
    @SerializedName("ServiceNo")
    private String serviceNo;
    @SerializedName("Status")
    private String status;
    @SerializedName("NextBus")
    private SinNexBusSourceModel nextBus;
    @SerializedName("SubsequentBus")
    private SinNexBusSourceModel subsequentBus;
    @SerializedName("SubsequentBus3")
    private SinNexBusSourceModel subsequentBus3;

    public String getServiceNo() {
        return serviceNo;
    }

    public String getStatus() {
        return status;
    }

    public SinNexBusSourceModel getNextBus() {
        return nextBus;
    }

    public SinNexBusSourceModel getSubsequentBus() {
        return subsequentBus;
    }

    public SinNexBusSourceModel getSubsequentBus3() {
        return subsequentBus3;
    }
}
