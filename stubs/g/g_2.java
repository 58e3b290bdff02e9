package g;

/**
 * Stands in for an outside callback type that declares no members (cache.FetchCallback
 * implements it).
 */
public interface g_2 {
}
