package com.zhy.adapter.recyclerview.base;

/**
 * Stands in for the multi-type RecyclerView adapter library's item type: its layout, how it binds
 * an item, and which items it takes.
 */
public interface ItemViewDelegate<T> {

    boolean isForViewType(T item, int position);

    int getItemViewLayoutId();

    void convert(ViewHolder holder, T item, int position);
}
