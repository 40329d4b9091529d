package app.data2;

/**
 * Sort settings: the sort order and whether it is ready.
 */
public interface SortSettings {

    SortOrder getSortOrder();

    boolean isReady();
}
