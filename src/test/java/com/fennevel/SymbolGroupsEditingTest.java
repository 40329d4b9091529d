package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.ui.AlertResIds;
import app.ui.GroupEditorFragment;
import server.StandInServer;

/**
 * The groups screen from the watchlist's Groups button: add, rename (long press), move up, delete,
 * each kept in the database; while not pro (the billing stand-in answers unpaid) a sixth group is
 * refused with the pro sales dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolGroupsEditingTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private MainActivity activity;
    private SymbolGroupsFragment groups;
    private ListView list;

    @Test
    public void addRenameMoveUpDeleteAreKeptAndASixthGroupIsRefusedWhileNotPro() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.forMillis(1000);
        activity.findViewById(AlertResIds.symbolGroupsButton).performClick();
        Idle.forMillis(300);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof SymbolGroupsFragment);
        groups = (SymbolGroupsFragment) shown;
        list = groups.getView().findViewById(AlertResIds.group_list);
        assertEquals(List.of("Index ETFs", "Default Group"), stored());

        // Add two groups: each new one goes to the top
        add("Chips");
        add("Banks");
        assertEquals(List.of("Banks", "Chips", "Index ETFs", "Default Group (Default)"), shownNames());
        assertEquals(shownNames(), shown(stored()));

        // Rename: a long press opens the editor on the group, Save keeps it in place
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        EditText name = editorView().findViewById(AlertResIds.group_name_input);
        assertEquals("Chips", name.getText().toString());
        name.setText("Semis");
        editorView().findViewById(AlertResIds.group_save_button).performClick();
        Idle.forMillis(200);
        assertEquals(List.of("Banks", "Semis", "Index ETFs", "Default Group (Default)"), shownNames());
        assertEquals(shownNames(), shown(stored()));

        // Edit mode: check Semis and move it up
        groups.getView().findViewById(AlertResIds.edit_button).performClick();
        View up = groups.getView().findViewById(AlertResIds.move_up_button);
        assertFalse("nothing checked yet", up.isEnabled());
        check(1);
        assertTrue(up.isEnabled());
        up.performClick();
        assertEquals(List.of("Semis", "Banks", "Index ETFs", "Default Group (Default)"), shownNames());
        assertEquals(shownNames(), shown(stored()));

        // Delete Banks; the active (default) group is not deleted
        check(1);
        groups.getView().findViewById(AlertResIds.delete_button).performClick();
        // The row that moved into the deleted one's place is not left checked for the next delete.
        assertFalse("nothing checked after the delete", up.isEnabled());
        check(2);
        groups.getView().findViewById(AlertResIds.delete_button).performClick();
        assertEquals(List.of("Semis", "Index ETFs", "Default Group (Default)"), shownNames());
        assertEquals(shownNames(), shown(stored()));
        groups.getView().findViewById(AlertResIds.done_button).performClick();

        // An empty name is saved as it is, a group named ""
        add("");
        add("Oil");
        assertEquals(List.of("Oil", "", "Semis", "Index ETFs", "Default Group"), stored());

        // With 5 groups and no pro, Add opens the pro sales dialog instead of the editor
        groups.getView().findViewById(AlertResIds.add_group_button).performClick();
        Idle.until(() -> activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment") != null);
        assertNotNull("the pro dialog shows",
                activity.getSupportFragmentManager().findFragmentByTag("ProSalesDialogFragment"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
        assertEquals(5, SymbolGroupManager.getInstance().getGroups().size());
        assertEquals(5, stored().size());

        // Back on the watchlist its sections are the groups in their new order
        activity.getSupportFragmentManager().popBackStack();
        Idle.until(() -> watchlistGroups().equals(stored()));
        assertEquals(stored(), watchlistGroups());
    }

    private List<String> watchlistGroups() {
        List<String> names = new ArrayList<>();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(AlertResIds.masterContainer);
        if (!(f instanceof SymbolListFragment) || f.getView() == null) return names;
        ExpandableListView listView = f.getView().findViewById(AlertResIds.symbolList);
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) names.add(((SymbolGroup) adapter.getGroup(g)).getName());
        return names;
    }

    private void add(String name) throws InterruptedException {
        groups.getView().findViewById(AlertResIds.add_group_button).performClick();
        ((EditText) editorView().findViewById(AlertResIds.group_name_input)).setText(name);
        editorView().findViewById(AlertResIds.group_save_button).performClick();
        Idle.forMillis(200);
        assertNull("the editor closes", activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
    }

    private View editorView() throws InterruptedException {
        Idle.forMillis(200);
        GroupEditorFragment editor = (GroupEditorFragment)
                activity.getSupportFragmentManager().findFragmentByTag("groupdetails");
        assertNotNull("the group editor opens", editor);
        return editor.getView();
    }

    private void check(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    private static List<String> shown(List<String> stored) {
        List<String> names = new ArrayList<>(stored);
        names.set(names.indexOf("Default Group"), "Default Group (Default)");
        return names;
    }

    /** The groups as a reload from the database finds them, in their stored order. */
    private static List<String> stored() {
        SymbolGroupManager reloaded = new SymbolGroupManager();
        reloaded.loadGroups();
        List<String> names = new ArrayList<>();
        for (Object g : reloaded.getGroups()) names.add(((SymbolGroup) g).getName());
        return names;
    }
}
