/*
 * Stand-in for SimpleRecyclerView (no registry here serves it): see SimpleRecyclerView.
 */
package com.jaychang.srv.decoration;

import android.view.View;

public interface SectionHeaderProvider<T> {

    View getSectionHeaderView(T item, int position);

    boolean isSticky();

    boolean isSameSection(T item, T nextItem);
}
