/*
 * A mutable group of assets with an id and a name. Its asset list starts empty and grows through
 * addAsset, or setAssets can replace it as a whole.
 */
package com.tracking.app.model;

import java.util.ArrayList;

public class AssetGroup {

    private String groupId;
    private String groupName;
    private ArrayList<Asset> assets = new ArrayList<Asset>();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this group.
     */
    public ArrayList<Asset> getAssets() {
        return assets;
    }

    /**
     * Keeps the given list by reference, so later addAsset calls append to that same list.
     */
    public void setAssets(ArrayList<Asset> assets) {
        this.assets = assets;
    }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }
}
