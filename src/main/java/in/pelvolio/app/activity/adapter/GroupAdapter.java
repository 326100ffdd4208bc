/*
 * Lists group labels in a RecyclerView with a text filter and forwards a tapped group to whoever
 * hosts the list. The full list and the shown list start as the same object. The Filter builds a
 * narrowed list on a worker thread, and publishResults swaps it in and redraws. A tap turns the
 * shown row back into that group's index in the full list, then calls the host activity or one of
 * three fragment types. Labels come from each item's toString.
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
import in.pelvolio.app.activity.fragment.ExpenseFragment;
import in.pelvolio.app.activity.fragment.HomeMapFragment;
import in.pelvolio.app.activity.fragment.TripsFragment;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> implements Filterable {

    /**
     * allItems is not altered in this class; filteredItems is whatever the last filter published,
     * or allItems itself.
     */
    private ArrayList filteredItems, allItems;
    private Context context;
    private Fragment listener;

    public GroupAdapter(Context context, ArrayList groups, Fragment listener) {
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
    public void onBindViewHolder(GroupViewHolder holder, int index) {
        final String group = filteredItems.get(index).toString();
        holder.labelView.setText(group);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index into the full list, not the shown position: with groups North, South, East
                // filtered by "st", only East shows, at position 0, and indexOf returns 2. Equal
                // labels resolve to the first match.
                final int selectedGroupIndex = allItems.indexOf(group);
                // A HomeActivity host gets the pick itself; under MainActivity the listener does.
                if (context instanceof HomeActivity) {
                    ((HomeActivity) context).onGroupSelected(selectedGroupIndex);
                } else if (listener instanceof HomeMapFragment) {
                    ((HomeMapFragment) listener).onGroupSelected(selectedGroupIndex);
                } else if (listener instanceof TripsFragment) {
                    ((TripsFragment) listener).selectGroup(selectedGroupIndex);
                } else if (listener instanceof ExpenseFragment) {
                    ((ExpenseFragment) listener).onGroupSelected(selectedGroupIndex);
                }
            }
        });
    }

    @Override
    public GroupAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View v = layoutInflater.inflate(R.layout.item_groups_and_vehicles, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterString = constraint.toString();
                // This runs on a worker thread, so the shown list changes only in publishResults.
                ArrayList found;
                // An empty query returns the full list object itself, undoing any earlier
                // narrowing.
                if (filterString.isEmpty()) {
                    found = allItems;
                } else {
                    ArrayList temp = new ArrayList();
                    for (Object item : allItems) {
                        // Case-insensitive substring match on the label text, kept in full-list
                        // order.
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
                // Runs on the UI thread and replaces the shown list reference, so positions change
                // and the whole list is redrawn.
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        RelativeLayout itemLayout;

        public GroupViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.data);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
        }
    }
}
