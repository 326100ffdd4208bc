/*
 * Adapter that always reports zero items, so a RecyclerView given it shows an empty list and has
 * no rows to create or bind.
 */
package in.pelvolio.app.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

public class EmptyAdapter extends RecyclerView.Adapter implements Filterable {

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
