package e.h.a.a.b;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stands in for the multi-type RecyclerView adapter library's view holder: P finds a view in the
 * row.
 */
public class c_2 extends RecyclerView.ViewHolder {

    public c_2(View itemView) {
        super(itemView);
    }

    public View P(int id) {
        return itemView.findViewById(id);
    }
}
