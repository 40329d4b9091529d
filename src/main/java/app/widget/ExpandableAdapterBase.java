package app.widget;

import android.widget.BaseExpandableListAdapter;

/**
 * Base of the app's expandable list adapters; each adapter implements the list methods itself.
 */
public abstract class ExpandableAdapterBase extends BaseExpandableListAdapter {
}
