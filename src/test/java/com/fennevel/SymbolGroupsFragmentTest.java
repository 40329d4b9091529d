package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
public class SymbolGroupsFragmentTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    @Test
    public void groupsButtonListsGroupsAndAGroupAddedInTheEditorIsSavedAndListed() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        Intent intent = LaunchIntents.withServer(server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Gives the activity time to finish its startup work before the Groups button is clicked.
        Idle.forMillis(2000);

        // The watchlist's Groups button opens the groups screen
        activity.findViewById(AlertResIds.symbolGroupsButton).performClick();
        Idle.forMillis(300);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer);
        assertTrue(String.valueOf(shown), shown instanceof SymbolGroupsFragment);
        ListView list = shown.getView().findViewById(AlertResIds.group_list);
        int before = SymbolGroupManager.getInstance().getGroups().size();
        // Keeps the starting count under 5, because with 5 groups and no pro, Add opens the pro
        // sales dialog instead of the editor; for example, 2 groups become 3 here.
        assertTrue("within the non-Pro limit", before > 0 && before < 5);
        assertEquals(before, list.getAdapter().getCount());
        // The list and the manager must show the same groups in the same order before anything is
        // added.
        assertEquals(names(list), namesOfManager());

        // Add a group through the group editor
        shown.getView().findViewById(AlertResIds.add_group_button).performClick();
        Idle.forMillis(300);
        // The editor is looked up by its fragment tag, not by container id, since the groups
        // screen keeps the container.
        GroupEditorFragment editor = (GroupEditorFragment)
                activity.getSupportFragmentManager().findFragmentByTag("groupdetails");
        assertNotNull("the group editor opens", editor);
        ((EditText) editor.getView().findViewById(AlertResIds.group_name_input)).setText("Chips");
        editor.getView().findViewById(AlertResIds.group_save_button).performClick();
        Idle.forMillis(300);

        // The editor closes and the groups screen stays
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("groupdetails"));
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(AlertResIds.fragmentContainer));

        // It is saved (has a database id), listed by the manager and shown in the list
        List<String> managerNames = namesOfManager();
        assertEquals(before + 1, managerNames.size());
        assertTrue(managerNames.toString(), managerNames.contains("Chips"));
        SymbolGroup chips = null;
        for (Object g : SymbolGroupManager.getInstance().getGroups())
            if ("Chips".equals(((SymbolGroup) g).getName())) chips = (SymbolGroup) g;
        // A database id above zero is the sign that the group was written and not only held in
        // memory.
        assertTrue(chips.getGroupId() > 0);
        assertEquals(before + 1, list.getAdapter().getCount());
        assertTrue(names(list).contains("Chips"));

        // and it persists: a reload from the database finds it
        SymbolGroupManager reloaded = new SymbolGroupManager();
        reloaded.loadGroups();
        assertNotNull(reloaded.findGroupById(chips.getGroupId()));
        assertEquals("Chips", reloaded.findGroupById(chips.getGroupId()).getName());
    }

    private static List<String> namesOfManager() {
        List<String> names = new ArrayList<>();
        for (Object g : SymbolGroupManager.getInstance().getGroups()) names.add(((SymbolGroup) g).getName());
        return names;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            // Rows show the default group with " (Default)" appended; removing it lets row names
            // equal manager names.
            names.add(t.getText().toString().replace(" (Default)", ""));
        }
        return names;
    }
}
