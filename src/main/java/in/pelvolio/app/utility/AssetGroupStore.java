/*
 * Keeps, in static fields shared across the app, the user and enterprise ids, the asset groups
 * parsed from a JSON object, which group and asset are selected, and two list filters.
 * loadFromJson fills the groups, and selectGroupById and selectAssetById turn ids into list
 * positions. getGroupNamesSorted, getGroupNames and getAssetNames return names for display and
 * move the selected entry to the front, setting its index to 0. getSelectedGroupId and
 * getSelectedAssetId read back through the indexes. Select the group before the asset, since asset
 * lookups search only the selected group.
 */
package in.pelvolio.app.utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tracking.app.model.Asset;
import com.tracking.app.model.AssetDetails;
import com.tracking.app.model.AssetGroup;

public class AssetGroupStore {

    /**
     * Order matters: the selection indexes are positions in this list and in each group's asset
     * list. loadFromJson only appends, so loading twice without reset() lists every group twice.
     */
    private static ArrayList<AssetGroup> groups = new ArrayList<AssetGroup>();
    private static String userId;
    private static String enterpriseId;
    /**
     * Both indexes are positions in the current lists, not ids; a reorder moves the selected entry
     * to the front and resets its index to 0.
     */
    private static int selectedGroupIndex = 0;
    private static int selectedAssetIndex = 0;
    /**
     * These defaults are restored by reset(); alertFilter holds a number in text form, which
     * getAlertFilterValue reads as an int.
     */
    private static String dateFilter = "Today";
    private static String alertFilter = "0";
    public static String selectedAssetName = "";
    public static String tripsVehicleName = "";
    public static String tripsAssetId = "";
    public static String expenseVehicleName = "";
    public static String expenseAssetId = "";
    public static String reportTitle = "";
    public static String reportName = "";
    public static int assetCount;

    public static void setUserId(String userId) {
        AssetGroupStore.userId = userId;
    }

    public static void setEnterpriseId(String enterpriseId) {
        AssetGroupStore.enterpriseId = enterpriseId;
    }

    public static void setSelectedAssetIndex(int selectedAssetIndex) {
        AssetGroupStore.selectedAssetIndex = selectedAssetIndex;
    }

    public static void setSelectedGroupIndex(int selectedGroupIndex) {
        AssetGroupStore.selectedGroupIndex = selectedGroupIndex;
    }

    /**
     * Reads user_id and enterprise_id, then one AssetGroup per entry of group_assets, taking
     * asset_id, name and device_id from each asset. A missing key or a wrong type ends the parse
     * at that point: the exception is printed, not thrown, and the ids and groups set before it
     * are kept.
     */
    public static void loadFromJson(JSONObject data) {

        try {
            setUserId(data.getString("user_id"));
            setEnterpriseId(data.getString("enterprise_id"));

            JSONArray groupAssets = data.getJSONArray("group_assets");
            for(int i = 0; i < groupAssets.length(); i++) {
                JSONObject groupAsset = groupAssets.getJSONObject(i);
                AssetGroup group = new AssetGroup();

                group.setGroupId(groupAsset.getString("group_id"));
                group.setGroupName(groupAsset.getString("group_name"));

                JSONArray assetsArray = groupAsset.getJSONArray("assets");

                for(int j = 0; j < assetsArray.length(); j++) {
                    Asset asset = new Asset();
                    asset.setAssetId(assetsArray.getJSONObject(j).getString("asset_id"));
                    asset.setName(assetsArray.getJSONObject(j).getString("name"));
                    asset.setDeviceId(assetsArray.getJSONObject(j).getString("device_id"));
                    group.addAsset(asset);
                }

                // Groups without assets are dropped, so every stored group has an asset at index 0
                // for getSelectedAssetId.
                if(assetsArray.length() > 0) {
                    groups.add(group);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Searches only the currently selected group, so call selectGroupById first. With no match the
     * index is left as it was; with no groups loaded, get throws IndexOutOfBoundsException.
     */
    public static void selectAssetById(String assetId) {
        ArrayList<Asset> assets = groups.get(selectedGroupIndex).getAssets();
        for(int i = 0; i < assets.size(); i++) {
            if(assets.get(i).getAssetId().equals(assetId)) {
                AssetGroupStore.setSelectedAssetIndex(i);
                break;
            }
        }
    }

    /**
     * Ids are compared exactly; with no match the group index stays unchanged.
     */
    public static void selectGroupById(String groupId) {
        for(int i = 0; i < groups.size(); i++) {
            if(groups.get(i).getGroupId().equals(groupId)) {
                AssetGroupStore.setSelectedGroupIndex(i);
                break;
            }
        }
    }

    /**
     * Matches the name ignoring case, so "truck 7" finds "Truck 7", and returns the id of the
     * first match in group order together with its group's id. With no match, the AssetDetails
     * comes back as newly constructed, with no ids set.
     */
    public static AssetDetails findAssetMatch(String assetName) {
        AssetDetails assetDetails = new AssetDetails();
        // The outer loop stops only once the found id is non-empty.
        String vehicleId = "";
        for(int i = 0; i < groups.size(); i++) {
            ArrayList<Asset> assets = groups.get(i).getAssets();
            for(int j = 0; j < assets.size(); j++) {
                if(assets.get(j).getName().equalsIgnoreCase(assetName)) {
                    vehicleId = assets.get(j).getAssetId();
                    assetDetails.setAssetId(vehicleId);
                    assetDetails.setGroupId(groups.get(i).getGroupId());
                    break;
                }
            }
            if(!vehicleId.equals("")) {
                break;
            }
        }

        return assetDetails;
    }

    public static void setTracking(boolean tracking) {
    }

    // Does nothing.
    public static void setFilterValue(String value) {
    }

    public static String[] getGroupNamesSorted() {

        String[] groupNames = new String[groups.size()];
        // Throws IndexOutOfBoundsException when no groups are loaded, since it reads the group at
        // selectedGroupIndex.
        String selectedGroupID = getSelectedGroupId();

        // Group id "0" skips reordering. Otherwise the selected group moves to the front and the
        // new order is stored, e.g. [A,B,C] with B selected becomes [B,A,C] with index 0.
        if(!selectedGroupID.equals("0")) {

            ArrayList<AssetGroup> sortedGroups = new ArrayList<AssetGroup>();

            for(int i = 0; i < groups.size(); i++) {
                if(groups.get(i).getGroupId().equals(selectedGroupID)) {
                    sortedGroups.add(groups.get(i));
                    break;
                }
            }

            for(int i = 0; i < groups.size(); i++) {
                if(!groups.get(i).getGroupId().equals(selectedGroupID)) {
                    sortedGroups.add(groups.get(i));
                }
            }

            groups = sortedGroups;
            // The selected group is now first, so the index follows it there.
            selectedGroupIndex = 0;
            groupNames = new String[groups.size()];

            for(int i = 0; i < groups.size(); i++) {
                groupNames[i] = groups.get(i).getGroupName();
            }

        } else {
            for(int i = 0; i < groups.size(); i++) {
                groupNames[i] = groups.get(i).getGroupName();
            }
        }

        return groupNames;
    }

    /**
     * Same reordering as getGroupNamesSorted, but returns a list.
     */
    public static ArrayList getGroupNames() {
        ArrayList<String> groupNames = new ArrayList<String>();
        String selectedGroupID = getSelectedGroupId();
        if(!selectedGroupID.equals("0")) {
            ArrayList<AssetGroup> sortedGroups = new ArrayList<AssetGroup>();
            for(int i = 0; i < groups.size(); i++) {
                if(groups.get(i).getGroupId().equals(selectedGroupID)) {
                    sortedGroups.add(groups.get(i));
                    break;
                }
            }
            for(int i = 0; i < groups.size(); i++) {
                if(!groups.get(i).getGroupId().equals(selectedGroupID)) {
                    sortedGroups.add(groups.get(i));
                }
            }
            groups = sortedGroups;
            selectedGroupIndex = 0;
            for(int i = 0; i < groups.size(); i++) {
                groupNames.add(groups.get(i).getGroupName());
            }
        } else {
            for(int i = 0; i < groups.size(); i++) {
                groupNames.add(groups.get(i).getGroupName());
            }
        }
        return groupNames;
    }

    /**
     * Returns the selected group's asset names. When selectedAssetIndex is not 0, the selected
     * asset moves to the front and the reordered list is stored back into the group: assets
     * [X,Y,Z] with index 2 become [Z,X,Y]. An IndexOutOfBoundsException, such as with no groups
     * loaded, is printed and an empty array is returned.
     */
    public static String[] getAssetNames() {
        String[] assetNames = new String[0];

        try {
            ArrayList<Asset> assets = groups.get(selectedGroupIndex).getAssets();
            assetNames = new String[assets.size()];
            // Index 0 means the selected asset is already first, so the order is kept.
            if(selectedAssetIndex != 0) {

                System.out.println("selectedAssetPosition1: " + selectedAssetIndex);

                ArrayList<Asset> sortedAssets = new ArrayList<Asset>();

                String selectedAssetID = getSelectedAssetId();
                System.out.println("selectedAssetID: " + selectedAssetID);

                for(int i = 0; i < assets.size(); i++) {
                    if(assets.get(i).getAssetId().equals(selectedAssetID)) {
                        sortedAssets.add(assets.get(i));
                        break;
                    }
                }

                for(int i = 0; i < assets.size(); i++) {
                    if(!assets.get(i).getAssetId().equals(selectedAssetID)) {
                        sortedAssets.add(assets.get(i));
                    }
                }

                // The list is stored back so that later lookups by index see the new order.
                groups.get(selectedGroupIndex).setAssets(sortedAssets);

                for(int i = 0; i < sortedAssets.size(); i++) {
                    assetNames[i] = sortedAssets.get(i).getName();
                }

            } else {

                System.out.println("selectedAssetPosition0: " + selectedAssetIndex);

                for(int i = 0; i < assets.size(); i++) {
                    assetNames[i] = assets.get(i).getName();
                }
            }
        } catch(IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

        // The index is reset on every path, also after a caught exception; after a reorder, index
        // 0 is where the selected asset now sits.
        selectedAssetIndex = 0;

        return assetNames;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getEnterpriseId() {
        return enterpriseId;
    }

    public static String getSelectedGroupId() {
        return groups.get(selectedGroupIndex).getGroupId();
    }

    /**
     * Both indexes must be in range for the current lists, or get throws
     * IndexOutOfBoundsException.
     */
    public static String getSelectedAssetId() {
        return groups.get(selectedGroupIndex).getAssets().get(selectedAssetIndex).getAssetId();
    }

    public static void setAlertFilter(String alertFilter) {
        AssetGroupStore.alertFilter = alertFilter;
    }

    public static void setDateFilter(String dateFilter) {
        AssetGroupStore.dateFilter = dateFilter;
    }

    public static String getAlertFilter() {
        return alertFilter;
    }

    public static String getDateFilter() {
        return dateFilter;
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored filter is not a whole number;
     * the default "0" gives 0.
     */
    public static int getAlertFilterValue() {
        return Integer.parseInt(AssetGroupStore.alertFilter);
    }

    /**
     * reportTitle, reportName and assetCount are left as they are.
     */
    public static void reset() {
        // Afterwards groups is empty, so the selection getters throw until loadFromJson runs
        // again.
        groups.clear();
        userId = null;
        enterpriseId = null;
        selectedGroupIndex = 0;
        selectedAssetIndex = 0;
        dateFilter = "Today";
        alertFilter = "0";
        selectedAssetName = "";
        tripsVehicleName = "";
        tripsAssetId = "";
        expenseVehicleName = "";
        expenseAssetId = "";
    }
}
