/*
 * Rows come straight from the list passed in, which is kept as given, and a null list counts as
 * empty. createView and createViewHolder run only when no recycled row is offered, while bindView
 * runs on every call, so bindView must set every part of the row that varies.
 */
package com.jaldanex.faceanimator.tttd_ui.listitems.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over data: the subclass creates a row and its holder once, the holder is kept in
 * the row's tag, and rows are reused and bound again.
 */
public abstract class BaseListAdapter<T, VH> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> data;

    public BaseListAdapter(Context context, List<T> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    public abstract View createView(LayoutInflater inflater, T item, int position);

    public abstract VH createViewHolder(View view, T item, int position);

    public abstract void bindView(VH holder, T item, int position);

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow its item when the list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (convertView == null) {
            convertView = createView(inflater, item, position);
            convertView.setTag(createViewHolder(convertView, item, position));
        }
        // The unchecked cast holds while every recycled row was made here, since such rows always
        // carry their holder as the tag.
        bindView((VH) convertView.getTag(), item, position);
        return convertView;
    }
}
