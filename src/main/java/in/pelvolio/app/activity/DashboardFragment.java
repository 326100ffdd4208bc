/*
 * Shows a list of vehicles in a RecyclerView, one row each with name, state, speed, location and
 * an immobiliser indicator. setData or addVehicles turns JSON arrays of vehicle objects into
 * five-string rows kept in vehicles. The fragment's VehicleAdapter wraps that same list object, so
 * changes appear after notifyDataSetChanged. Data may arrive before onCreateView: the rows wait in
 * the list and are shown once the adapter is built. The fragment also clears the host's options
 * menu while it is shown.
 */
package in.pelvolio.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.pelvolio.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DashboardFragment extends Fragment {

    VehicleAdapter adapter;
    /**
     * Shared row store; the adapter holds this same reference, so it must be changed in place with
     * clear, add and sort, not reassigned, or the adapter would keep showing the old list.
     */
    List<ArrayList<String>> vehicles = new ArrayList<>();
    /**
     * Last row built by addVehicles; used while building a row and for logging.
     */
    ArrayList<String> currentRow;

    /**
     * Rebuilds the list from five state arrays. Each addVehicles call here passes false, so none
     * clears and each re-sorts the whole list by name; the result is every vehicle sorted by name,
     * not grouped by state.
     */
    public void setData(JSONArray movingVehicles, JSONArray idleVehicles, JSONArray parkedVehicles, JSONArray
            disconnectedVehicles, JSONArray unreachableVehicles) {
        if (vehicles != null && !vehicles.isEmpty()) {
            vehicles.clear();
        }
        addVehicles(movingVehicles, false);
        addVehicles(idleVehicles, false);
        addVehicles(parkedVehicles, false);
        addVehicles(disconnectedVehicles, false);
        addVehicles(unreachableVehicles, false);
    }

    public void addVehicles(JSONArray vehicleList, boolean sortNeeded) {
        try {
            Log.d("Array", String.valueOf(vehicleList));
            // With sortNeeded true the list is replaced by this array alone and the sort below is
            // skipped, keeping the array's own order; with false the rows are appended.
            if (!vehicles.isEmpty() && sortNeeded) {
                vehicles.clear();
            }
            // Each row holds name, state, speed, location and the last immobiliser command.
            for (int i = 0; i < vehicleList.length(); i++) {
                // A new list per vehicle is needed, since reusing one object would make every row
                // alias the last vehicle. A missing key makes getString throw JSONException, which
                // ends this array's loop early and leaves the rows already added.
                currentRow = new ArrayList<>();
                currentRow.add(0, vehicleList.getJSONObject(i).getString("name"));
                currentRow.add(1, vehicleList.getJSONObject(i).getString("state"));
                currentRow.add(2, vehicleList.getJSONObject(i).getString("speed_in_km_hr"));
                currentRow.add(3, vehicleList.getJSONObject(i).getString("location"));
                currentRow.add(4, vehicleList.getJSONObject(i).getString("last_immobiliser_cmd"));
                Log.d("list", String.valueOf(currentRow));
                vehicles.add(currentRow);
                Log.d("map", String.valueOf(vehicles));
            }
            if (!sortNeeded) {
                // Case-insensitive name order; Collections.sort is stable, so names equal ignoring
                // case keep insertion order. Example: bus, Auto, car sort to Auto, bus, car.
                Collections.sort(vehicles, new Comparator<ArrayList<String>>() {
                    @Override
                    public int compare(ArrayList<String> o1, ArrayList<String> o2) {
                        return o1.get(0).compareToIgnoreCase(o2.get(0));
                    }
                });
            }
            Log.d("Inside", "setData");
            // The adapter exists only after onCreateView; before that the rows just wait in the
            // list.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items the host put in the menu while this fragment is shown; this runs only
        // because onCreateView calls setHasOptionsMenu(true).
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        Log.d("Inside", "onCreateView");
        setHasOptionsMenu(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Log.d("listData", String.valueOf(currentRow));
        // Passes the field list itself, so later setData and addVehicles edits reach the adapter.
        adapter = new VehicleAdapter(vehicles);
        recyclerView.setAdapter(adapter);
        Log.d("Recycler", "created");
        return view;
    }

    private class VehicleAdapter extends RecyclerView.Adapter<VehicleViewHolder> {

        private List<ArrayList<String>> items = new ArrayList<>();

        /**
         * Keeps the caller's list reference, which is what lets the fragment update rows through
         * the shared list.
         */
        private VehicleAdapter(List<ArrayList<String>> item_list) {
            items = item_list;
        }

        @Override
        public int getItemCount() {
            Log.d("vehicleName", String.valueOf(items));
            return items.size();
        }

        @Override
        public void onBindViewHolder(VehicleViewHolder holder, int position) {
            holder.nameView.setText(items.get(position).get(0));
            holder.stateView.setText(items.get(position).get(1));
            holder.speedView.setText(items.get(position).get(2));
            holder.locationView.setText(items.get(position).get(3));
            // org.json's getString gives the text "null" for a JSON null, so the immobiliser view
            // shows only when a last command is present. Both branches set visibility because
            // recycled holders keep their previous state.
            if (!items.get(position).get(4).equals("null")) {
                holder.immobiliserLayout.setVisibility(View.VISIBLE);
            } else {
                holder.immobiliserLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item, parent, false);
            return new VehicleViewHolder(view);
        }
    }

    private class VehicleViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, stateView, speedView, locationView;
        LinearLayout immobiliserLayout;

        private VehicleViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            stateView = (TextView) itemView.findViewById(R.id.state);
            speedView = (TextView) itemView.findViewById(R.id.speed);
            locationView = (TextView) itemView.findViewById(R.id.location);
            immobiliserLayout = (LinearLayout) itemView.findViewById(R.id.immobiliser);
            // Hidden until onBindViewHolder finds a last immobiliser command.
            immobiliserLayout.setVisibility(View.GONE);
        }
    }
}
