/*
 * Lists group or vehicle labels with a text filter and sends a tapped label's full-list index to
 * the screen that hosts the list. The full list and the shown list start as one object; the Filter
 * narrows on a worker thread and publishResults swaps the shown list. Routing depends on the
 * Context: HomeActivity handles picks itself. Under MainActivity either the listener fragment or,
 * in direct mode, MainActivity itself receives them. Items are cast to String when bound.
 */
package in.pelvolio.app.activity.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.pelvolio.app.R;
import in.pelvolio.app.activity.HomeActivity;
import in.pelvolio.app.activity.MainActivity;
import in.pelvolio.app.activity.fragment.ExpenseFragment;
import in.pelvolio.app.activity.fragment.HomeMapFragment;
import in.pelvolio.app.activity.fragment.TripsFragment;

import java.util.ArrayList;

public class GroupsAndVehiclesAdapter extends RecyclerView.Adapter<GroupsAndVehiclesAdapter.ItemViewHolder> implements
        Filterable {

    /**
     * allItems is not altered in this class; filteredItems is the last published filter result, or
     * allItems itself.
     */
    private ArrayList filteredItems, allItems;
    private Context context;
    private Fragment listener;
    /**
     * When true, taps under MainActivity go to MainActivity.selectVehicle instead of the listener
     * fragment.
     */
    private boolean directMode = false;

    public GroupsAndVehiclesAdapter(Context context, ArrayList groups, Fragment listener) {
        this.allItems = groups;
        this.context = context;
        this.filteredItems = groups;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int index) {
        // The cast means the list must hold Strings; any other element type fails here with
        // ClassCastException.
        final String label = (String) filteredItems.get(index);
        holder.labelView.setText(label);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the shown row back to its index in the full list, so the receiver sees
                // full-list positions even while filtered; duplicate labels resolve to the first
                // match. Example: Truck 1, Van 2, Truck 3 filtered by "truck" shows two rows, and
                // tapping the second gives 2.
                final int selectedLabelIndex = allItems.indexOf(label);
                // A HomeActivity host gets the pick itself; under MainActivity the listener does.
                if (context instanceof HomeActivity)
                    ((HomeActivity) context).onVehicleSelected(selectedLabelIndex);
                else if (context instanceof MainActivity)
                    if (!directMode) {
                        // A listener of none of these three types, or a Context that is neither
                        // HomeActivity nor MainActivity, makes the tap do nothing.
                        if (listener instanceof HomeMapFragment) {
                            ((HomeMapFragment) listener).onVehicleSelected(selectedLabelIndex);
                        } else if (listener instanceof TripsFragment) {
                            ((TripsFragment) listener).selectVehicle(selectedLabelIndex);
                        } else if (listener instanceof ExpenseFragment) {
                            ((ExpenseFragment) listener).onVehicleSelected(selectedLabelIndex);
                        }
                    } else {
                        ((MainActivity) context).selectVehicle(selectedLabelIndex);
                    }
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.item_groups_and_vehicles, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString();
                // This runs on a worker thread, so the shown list changes only in publishResults.
                ArrayList found;
                // An empty query hands back the full list object, restoring every label.
                if (filterString.isEmpty()) {
                    found = allItems;
                } else {
                    ArrayList temp = new ArrayList();
                    for (Object item : allItems) {
                        // Compares lower-cased toString text, so the query works as a
                        // case-insensitive substring.
                        if (item.toString().toLowerCase().contains(filterString.toLowerCase())) {
                            temp.add(item);
                        }
                    }
                    found = temp;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = found;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the shown list on the UI thread, then redraws the whole list.
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Looks up the label and the clickable row container once for each inflated item view.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        RelativeLayout itemLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.data);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        }
    }
}
