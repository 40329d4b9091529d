package app.data2;

/**
 * A data source that reports its sort order and whether it is ready.
 */
public interface DataSource2 {

    SortOrder getSource();

    boolean isReady();
}
