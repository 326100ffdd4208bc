/*
 * A mutable bean for one asset: its id and name each have a getter and a setter, and a device id
 * can also be set.
 */
package com.tracking.app.model;

public class Asset {

    private String assetId;
    private String name;
    private String deviceId;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
