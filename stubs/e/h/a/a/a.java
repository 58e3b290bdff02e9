package e.h.a.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the multi-type RecyclerView adapter library's adapter: each item type is an item
 * provider (e.h.a.a.b.a), and row clicks go to one listener. Positions given to the providers and
 * the listener are those of the adapter the RecyclerView holds, so a header wrapper's rows count.
 */
public class a<T> extends RecyclerView.Adapter<e.h.a.a.b.c_2> {

    public interface c_2 {
        void m(View view, RecyclerView.ViewHolder holder, int position);

        boolean q(View view, RecyclerView.ViewHolder holder, int position);
    }

    private final Context context;
    private final List<T> items;
    private final List<e.h.a.a.b.a<T>> providers = new ArrayList<>();
    private c_2 listener;

    public a(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Adds an item type; its view type is the order it was added in.
     */
    public void u(e.h.a.a.b.a<T> provider) {
        providers.add(provider);
    }

    public void B(c_2 listener) {
        this.listener = listener;
    }

    /**
     * Redraws every row.
     */
    public void h() {
        notifyDataSetChanged();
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
            if (providers.get(i).a(items.get(position), position)) {
                return i;
            }
        }
        throw new IllegalStateException("No item provider for position " + position);
    }

    @Override
    public e.h.a.a.b.c_2 onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(providers.get(viewType).b(), parent, false);
        e.h.a.a.b.c_2 holder = new e.h.a.a.b.c_2(view);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.m(v, holder, holder.getAdapterPosition());
            }
        });
        view.setOnLongClickListener(v -> listener != null && listener.q(v, holder, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(e.h.a.a.b.c_2 holder, int position) {
        providers.get(getItemViewType(position)).c(holder, items.get(position), holder.getAdapterPosition());
    }
}
