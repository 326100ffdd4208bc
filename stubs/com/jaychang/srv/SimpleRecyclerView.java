/*
 * Stand-in for SimpleRecyclerView (no registry here serves it): a RecyclerView that shows
 * SimpleCell rows in a vertical list. With a SectionHeaderProvider it shows the provider's header
 * before the first cell of each section, a cell that is not isSameSection with the one before it.
 * A sticky header scrolls with the list here.
 */
package com.jaychang.srv;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaychang.srv.decoration.SectionHeaderProvider;

import java.util.ArrayList;
import java.util.List;

public class SimpleRecyclerView extends RecyclerView {

    private static final int HEADER = -1;

    private final List<SimpleCell> cells = new ArrayList<SimpleCell>();
    /** Each row: its view type (HEADER or the cell's layout), its cell and the cell's position. */
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private SectionHeaderProvider sectionHeaderProvider;

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list is always linear and vertical here, and layout attributes set in XML are
        // ignored, unlike the library, which can read a grid mode and other settings from them.
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new CellAdapter());
    }

    public void setSectionHeader(SectionHeaderProvider provider) {
        sectionHeaderProvider = provider;
        rebuildRows();
    }

    public void removeAllCells() {
        cells.clear();
        rebuildRows();
    }

    public void addCells(List<? extends SimpleCell> newCells) {
        cells.addAll(newCells);
        rebuildRows();
    }

    private void rebuildRows() {
        rows.clear();
        for (int i = 0; i < cells.size(); i++) {
            SimpleCell cell = cells.get(i);
            if (sectionHeaderProvider != null && (i == 0
                    || !sectionHeaderProvider.isSameSection(cells.get(i - 1).getItem(), cell.getItem()))) {
                rows.add(new Object[]{HEADER, cell, i});
            }
            rows.add(new Object[]{cell.getLayoutRes(), cell, i});
        }
        getAdapter().notifyDataSetChanged();
    }

    private class CellAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return (Integer) rows.get(position)[0];
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == HEADER) {
                return new SimpleViewHolder(new FrameLayout(parent.getContext()));
            }
            for (SimpleCell cell : cells) {
                if (cell.getLayoutRes() == viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                    return cell.onCreateViewHolder(parent, view);
                }
            }
            throw new IllegalStateException("no cell with layout " + viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final SimpleCell cell = (SimpleCell) rows.get(position)[1];
            int cellPosition = (Integer) rows.get(position)[2];
            if (getItemViewType(position) == HEADER) {
                FrameLayout frame = (FrameLayout) holder.itemView;
                frame.removeAllViews();
                frame.addView(sectionHeaderProvider.getSectionHeaderView(cell.getItem(), cellPosition));
                return;
            }
            // Each cell is bound here with a null payload, even for a partial update that carries
            // one, where the library passes that payload on to the cell.
            cell.onBindViewHolder((SimpleViewHolder) holder, cellPosition, holder.itemView.getContext(), null);
            holder.itemView.setOnClickListener(cell.onCellClickListener == null ? null : new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cell.onCellClickListener.onCellClicked(cell, holder, cell.getItem());
                }
            });
            holder.itemView.setOnLongClickListener(cell.onCellLongClickListener == null ? null : new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    cell.onCellLongClickListener.onCellLongClicked(cell, holder, cell.getItem());
                    return true;
                }
            });
        }
    }
}
