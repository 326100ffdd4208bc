/*
 * Stand-in for SimpleRecyclerView (no registry here serves it): one row of a SimpleRecyclerView,
 * with its item, layout, view holder and click listeners.
 */
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    public interface OnCellClickListener<CELL, VH, T> {
        void onCellClicked(CELL cell, VH viewHolder, T item);
    }

    public interface OnCellLongClickListener<CELL, VH, T> {
        void onCellLongClicked(CELL cell, VH viewHolder, T item);
    }

    private final T item;
    OnCellClickListener onCellClickListener;
    OnCellLongClickListener onCellLongClickListener;

    public SimpleCell(T item) {
        this.item = item;
    }

    protected abstract int getLayoutRes();

    protected abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    protected abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);

    public T getItem() {
        return item;
    }

    public <CELL extends SimpleCell<T, VH>> void setOnCellClickListener(OnCellClickListener<CELL, VH, T> listener) {
        onCellClickListener = listener;
    }

    public <CELL extends SimpleCell<T, VH>> void setOnCellLongClickListener(OnCellLongClickListener<CELL, VH, T> listener) {
        onCellLongClickListener = listener;
    }
}
