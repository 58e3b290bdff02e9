package e.h.a.a.b;

/**
 * Stands in for the multi-type RecyclerView adapter library's item type: its layout, how it binds
 * an item, and which items it takes.
 */
public interface a<T> {

    boolean a(T item, int position);

    int b();

    void c(c_2 holder, T item, int position);
}
