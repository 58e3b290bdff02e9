package com.zhy.adapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the multi-type RecyclerView adapter library's adapter: each item type is an item
 * view delegate, and row clicks go to one listener. Positions given to the providers and
 * the listener are those of the adapter the RecyclerView holds, so a header wrapper's rows count.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position);
    }

    private final Context context;
    private final List<T> items;
    private final List<ItemViewDelegate<T>> providers = new ArrayList<>();
    private OnItemClickListener listener;

    public MultiItemTypeAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Adds an item type; its view type is the order it was added in.
     */
    public void addItemViewDelegate(ItemViewDelegate<T> provider) {
        providers.add(provider);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The first provider that takes the item.
     */
    @Override
    public int getItemViewType(int position) {
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).isForViewType(items.get(position), position)) {
                return i;
            }
        }
        throw new IllegalStateException("No item provider for position " + position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(providers.get(viewType).getItemViewLayoutId(), parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, holder, holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(v -> listener != null && listener.onItemLongClick(v, holder, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        providers.get(getItemViewType(position)).convert(holder, items.get(position), holder.getAdapterPosition());
    }
}
