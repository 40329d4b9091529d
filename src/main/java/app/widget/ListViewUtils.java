package app.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.ui.ChildViewHolder;

/**
 * Row and header helpers for the app's expandable lists. Child rows keep a ChildViewHolder in
 * their tag; a recycled row is reused only when its holder was made for the same kind of row.
 */
public final class ListViewUtils {

    /** Background of a selected row: a translucent blue. */
    private static final int SELECTION_COLOR = 0x6633b5e5;

    private ListViewUtils() {
    }

    /**
     * Returns the holder of convertView when it was made with the same tag, else inflates layout
     * and makes a new holder: row is the inflated view, titleView and subtitleView are
     * android.R.id.text1 and text2 (null when the layout lacks them), colorBar is the view with
     * id "colorBar" if there is one.
     */
    public static ChildViewHolder getChildViewHolder(View convertView, ViewGroup parent, int layout, String tag) {
        if (convertView != null && convertView.getTag() instanceof ChildViewHolder) {
            ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
            if (tag == null ? holder.label == null : tag.equals(holder.label)) {
                return holder;
            }
        }
        View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ChildViewHolder holder = new ChildViewHolder();
        holder.label = tag;
        holder.row = row;
        holder.titleView = (TextView) row.findViewById(android.R.id.text1);
        holder.subtitleView = (TextView) row.findViewById(android.R.id.text2);
        int colorBarId = row.getResources().getIdentifier("colorBar", "id", row.getContext().getPackageName());
        if (colorBarId != 0) {
            holder.colorBar = row.findViewById(colorBarId);
        }
        row.setTag(holder);
        return holder;
    }

    public static ChildViewHolder obtainViewHolder(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    public static ChildViewHolder obtainTwoLineViewHolder(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    public static ChildViewHolder obtainSimpleHolder(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    public static ChildViewHolder obtainHolder(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    public static ChildViewHolder getOneLineCell(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    public static ChildViewHolder getTwoLineTextColorMarkerCell(View convertView, ViewGroup parent, int layout, String tag) {
        return getChildViewHolder(convertView, parent, layout, tag);
    }

    /** The header of a group: convertView when it is one, else a new platform group row. */
    public static TextView getGroupHeaderView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView instanceof TextView) {
            return (TextView) convertView;
        }
        return (TextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
    }

    public static TextView getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getGroupHeaderView(groupPosition, isExpanded, convertView, parent);
    }

    public static TextView obtainGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getGroupHeaderView(groupPosition, isExpanded, convertView, parent);
    }

    public static TextView getGroupTextView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getGroupHeaderView(groupPosition, isExpanded, convertView, parent);
    }

    /** A checkable row is checked; any other row shows the selection colour instead. */
    public static void setChecked(View row, boolean checked) {
        if (row instanceof Checkable) {
            ((Checkable) row).setChecked(checked);
        } else {
            row.setBackgroundColor(checked ? SELECTION_COLOR : 0);
        }
    }

    public static int getSelectionColor() {
        return SELECTION_COLOR;
    }

    public static int selectedColor() {
        return SELECTION_COLOR;
    }

    public static int getSelectedRowColor() {
        return SELECTION_COLOR;
    }

    /** Expands every group, so the lists show all their rows. */
    public static void refresh(ExpandableListView listView) {
        if (listView == null) return;
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    public static void update(ExpandableListView listView) {
        refresh(listView);
    }

    public static void updateListView(ExpandableListView listView) {
        refresh(listView);
    }

    /** Sets up a list after its adapter is set: every group starts expanded. */
    public static void configureList(ExpandableListView listView) {
        refresh(listView);
    }

    public static void configure(ExpandableListView listView) {
        refresh(listView);
    }

    public static void styleListView(ExpandableListView listView) {
        refresh(listView);
    }

    public static void configureListView(ExpandableListView listView) {
        refresh(listView);
    }

    /** Scrolls back to the first row. */
    public static void resetScroll(ExpandableListView listView) {
        listView.setSelection(0);
    }
}
