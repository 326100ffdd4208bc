package com.tracking.app.model;

/**
 * The ids of an asset found by name; both stay null when nothing matched.
 */
public class AssetDetails {

    private String assetId;
    private String groupId;

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
