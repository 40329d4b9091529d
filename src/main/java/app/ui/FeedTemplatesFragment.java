/*
 * Lets the user review and edit the RSS feeds of the currently selected symbol and the feed
 * templates, shown as two groups of an expandable list that each end in an add row. onCreateView
 * calls loadFeedLists first to build working lists, colour generators and an empty selection set,
 * then wires the buttons, the list adapter and two event-bus listeners. The adapter, the child
 * click listener and the delete path all read the same feeds and templates lists, and they share
 * one mutable currentPosition. Deleting only moves items into the deleted lists, and nothing
 * reaches storage until the save button calls saveChanges. URL imports run on a background thread
 * and post every dialog and list change back to the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.IndexPath;
import app.core.JsonConverter;
import app.core.Listener;
import app.core.StringLoader;
import app.feed.Feed;
import app.feed.FeedTemplate;
import app.feed.Symbol;
import app.util.FragmentUtils;
import app.util.ColorGenerator;
import app.widget.ListViewUtils;

import com.fennevel.MainActivity;
import com.fennevel.custom.SimpleFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedTemplatesFragment extends SimpleFragment {
    private View rootView;

    // MARK: - Lists
    private ArrayList templates;
    /**
     * Templates flagged secondary are kept here instead of in templates, so they never appear in
     * the list. saveChanges appends them again so that the inserted set covers every loaded
     * template.
     */
    private ArrayList builtInTemplates;
    /**
     * A new list built from the symbol's pending listeners. Adding or removing rows changes this
     * list only, and storage is updated in saveChanges.
     */
    private ArrayList feeds;

    /**
     * Items removed during this session wait in these lists until saveChanges passes them to the
     * delete calls.
     */
    private ArrayList deletedTemplates;
    private ArrayList deletedFeeds;

    /**
     * loadFeedLists seeds each generator with the colour of the last item in its list, so next()
     * hands new items the colours that follow on from it.
     */
    private ColorGenerator templateStyle;
    private ColorGenerator feedStyle;

    // MARK: - View
    protected ProgressDialog progressDialog;

    // MARK: - View Controller Members
    private Listener importListener;
    private Listener addListener;
    private BaseExpandableListAdapter listAdapter;
    /**
     * One IndexPath that getChild, getChildView and the click listener overwrite before they read
     * it. Its value only holds until the next of those calls sets it again.
     */
    private IndexPath currentPosition;
    private Button deleteButton;
    /**
     * Holds the selected rows as (item, section) IndexPath values, which are positions and not the
     * feeds or templates themselves. Lookups with freshly built IndexPaths depend on IndexPath
     * equality.
     */
    private Set selectedItems;
    /**
     * Section index of the feeds group. Every other section is treated as templates, and
     * getGroupView also hard-codes 0 as the feeds header.
     */
    private static int feedGroup = 0;



    /**
     * Shows the settings dialog in address mode. The add listener later reads isAddressMode from
     * the event's FeedSettingsFragment to decide which list receives the result.
     */
    private void openFeedEditor() {
        FragmentTransaction fm = getParentFragmentManager().beginTransaction();

        FeedSettingsFragment frag = new FeedSettingsFragment();
        frag.setAddressMode(true);
        frag.show(fm, "templateEditor");
    }

    /**
     * Same dialog and tag as the feed editor, but with address mode off, so a result from it is
     * routed to addTemplate.
     */
    private void openTemplateEditor() {
        FragmentTransaction fm = getParentFragmentManager().beginTransaction();

        FeedSettingsFragment frag = new FeedSettingsFragment();
        frag.setAddressMode(false);
        frag.show(fm, "templateEditor");
    }

    /**
     * Kept in a field so that onDestroy unsubscribes the same instance. The event object must be a
     * FeedSettingsFragment, otherwise the cast throws.
     */
    private Listener createAddListener() {
        addListener = new Listener() {
            @Override
            public void onEvent(Event event) {
                FeedSettingsFragment settings = (FeedSettingsFragment) event.getObject();
                // Results that do not need a reload are ignored, and no row is added for them.
                if (settings.isReloadNeeded()) {
                    if (settings.isAddressMode()) {
                        Feed feed = settings.buildFeedTemplate();
                        // A feed takes its colour here, while a template gets its colour inside
                        // addTemplate. Both draw on the generators that loadFeedLists seeded.
                        feed.setColor(getFeedStyle().next());
                        getFeeds().add(feed);
                    } else {
                        FeedTemplate template = settings.buildFeed();
                        addTemplate(template);
                    }
                    // Refreshes the list after either branch so the new row appears above the add
                    // row of its group.
                    listAdapter.notifyDataSetChanged();
                }
            }
        };
        return addListener;
    }

    /**
     * Closes the fragment without calling saveChanges, so every unsaved addition, deletion and
     * import is dropped.
     */
    private View.OnClickListener createHelpListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.close(FeedTemplatesFragment.this);
            }
        };
    }

    private View.OnClickListener createDeleteClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        };
    }

    /**
     * Persists first and closes afterwards, so saveChanges still runs while the fragment is
     * attached and getFeedStore can reach the activity.
     */
    private View.OnClickListener createSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();
                FragmentUtils.close(FeedTemplatesFragment.this);
            }
        };
    }

    /**
     * Stored in a field for the unsubscription in onDestroy. A settings result without a template
     * URL starts no thread and shows nothing.
     */
    private Listener createImportListener() {
        importListener = new Listener() {
            @Override
            public void onEvent(Event event) {
                final FeedSettingsFragment settings = (FeedSettingsFragment) event.getObject();

                if (settings.getTemplateUrl() != null) {
                    // The import does a blocking network load, so it runs on its own thread.
                    // importFeedTemplateFromUrl posts all of its UI work back through
                    // runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            importFeedTemplateFromUrl(settings.getTemplateUrl());
                        }

                    }, "importFeedTemplateFromJsonUrl");
                    thread.start();
                }
            }
        };

        return importListener;
    }

    /**
     * Each call resets currentPosition to (0,0) and stores the adapter in listAdapter, which the
     * listeners and the import use for notifyDataSetChanged.
     */
    private ExpandableListAdapter createListAdapter() {
        currentPosition = new IndexPath(0,0);

        listAdapter = new BaseExpandableListAdapter () {
            // The icon is only built when the holder has none, so a recycled holder keeps its
            // tinted icon. The tint is applied only on API 23 and later, because getColor(int,
            // Theme) needs that level.
            private ChildViewHolder createAddRow(View based, ViewGroup parent, CharSequence text, String reason) {
                ChildViewHolder holder = ListViewUtils.obtainSimpleHolder(based, parent, android.R.layout.simple_list_item_1, reason);

                holder.titleView.setText(text);

                if (holder.icon == null) {
                    Resources res = holder.titleView.getContext().getResources();
                    Drawable millIcon = ResourcesCompat.getDrawable(res, DividerResources.addIcon, null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && millIcon != null){
                        // mutate() gives this drawable its own state, so the tint does not spread
                        // to other users of the same resource.
                        DrawableCompat.setTint(millIcon.mutate(), getResources().getColor(ChartColors.iconTint, null));
                    }
                    holder.icon = millIcon;
                    holder.applyIcon();
                }

                return holder;
            }

            @Override
            public int getGroupCount() {
                // Two groups: section 0 holds feeds and section 1 holds templates.
                return 2;
            }

            @Override
            public int getChildrenCount(int group) {
                int groupCount;

                if (group == getFeedGroup()) {
                    groupCount = getFeeds().size();
                } else {
                    groupCount = getTemplates().size();
                }

                // The extra child is the add row. With 3 feeds, for example, the group reports 4
                // children and child 3 is the add row.
                return groupCount + 1;
            }

            @Override
            public Object getGroup(int group) {
                return group;
            }

            // Writes the shared position and then reads it back. An index equal to the list size
            // returns the add-row label string instead of a Feed or FeedTemplate.
            @Override
            public Object getChild(int group, int child) {
                getCurrentPosition(FeedTemplatesFragment.this).setItem(child);
                getCurrentPosition(FeedTemplatesFragment.this).setSection(group);
                if (getCurrentPosition(FeedTemplatesFragment.this).getSection() == getFeedGroup()) {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getFeeds().size()) {
                        return "Add Feed Address";
                    } else {
                        return getFeeds().get(getCurrentPosition(FeedTemplatesFragment.this).getItem());
                    }
                } else {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getTemplates().size()) {
                        return "Add Feed Address Template";
                    } else {
                        return getTemplates().get(getCurrentPosition(FeedTemplatesFragment.this).getItem());
                    }
                }
            }

            @Override
            public long getGroupId(int group) {
                return group;
            }

            @Override
            public long getChildId(int group, int child) {
                // Ids come from the position: group 1 child 5 gives 1005. They stay distinct only
                // while each group has fewer than 1000 children, and they change when rows are
                // removed above.
                return group * 1000 + child;
            }

            @Override
            public View getGroupView(int group, boolean isExpanded, View based, ViewGroup parent) {
                TextView row = ListViewUtils.obtainGroupView(group,isExpanded, based, parent);

                if (group == 0) {
                    // Only the feeds header names the symbol, because feeds belong to one symbol
                    // while templates apply to all symbols.
                    row.setText(String.format("RSS Feeds (%s)", getFeedStore().getSymbolCode()));
                } else {
                    row.setText("RSS Templates (All Symbols)");
                }

                return row;
            }

            @Override
            public View getChildView(int group, int child, boolean isLastChild, View based, ViewGroup parent) {
                // The shared position is set first because the branches and bindSelectionState
                // below read it, not the parameters.
                getCurrentPosition(FeedTemplatesFragment.this).setItem(child);
                getCurrentPosition(FeedTemplatesFragment.this).setSection(group);

                if (getCurrentPosition(FeedTemplatesFragment.this).getSection() == getFeedGroup()) {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getFeeds().size()) {
                        ChildViewHolder holder = createAddRow(based, parent, " Add Feed Address", "ADD");
                        return holder.row;
                    } else {
                        ChildViewHolder holder = ListViewUtils.obtainHolder(based, parent, LayoutResources.feedRow, "FEED");
                        Feed feed = (Feed) getFeeds().get(getCurrentPosition(FeedTemplatesFragment.this).getItem());
                        // A feed with an empty name shows its URL as the title. The URL is also
                        // always shown as the subtitle.
                        holder.titleView.setText(feed.getName().length() == 0 ? feed.getUrl() : feed.getName());
                        holder.subtitleView.setText(feed.getUrl());
                        holder.colorBar.setBackgroundColor(feed.getColor());
                        // Recycled rows may still carry another row's highlight, so the background
                        // is set again on every bind from the selection set.
                        bindSelectionState(FeedTemplatesFragment.this, holder, getCurrentPosition(FeedTemplatesFragment.this));
                        return holder.row;
                    }
                } else {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getTemplates().size()) {
                        ChildViewHolder holder = createAddRow(based, parent, " Add Feed Address Template", "ADD");
                        return holder.row;
                    } else {
                        ChildViewHolder holder = ListViewUtils.obtainHolder(based, parent, LayoutResources.feedRow, "FEED");
                        FeedTemplate template = (FeedTemplate) getTemplates().get(getCurrentPosition(FeedTemplatesFragment.this).getItem());
                        // As with feeds, an empty template name falls back to the template text
                        // for the title.
                        holder.titleView.setText(template.getName().length() == 0 ? template.getTemplateText() : template.getName());
                        holder.subtitleView.setText(template.getTemplateText());
                        holder.colorBar.setBackgroundColor(template.getColor());
                        bindSelectionState(FeedTemplatesFragment.this, holder, getCurrentPosition(FeedTemplatesFragment.this));
                        return holder.row;
                    }
                }
            }

            @Override
            public boolean isChildSelectable(int i, int i1) {
                return true;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };

        return listAdapter;
    }

    /**
     * A click on an add row opens the matching editor, and a click on any other row toggles its
     * selection. Returning true marks every child click as handled.
     */
    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                getCurrentPosition(FeedTemplatesFragment.this).setItem(childPosition);
                getCurrentPosition(FeedTemplatesFragment.this).setSection(groupPosition);

                // A separate IndexPath goes into the selection set. Storing the shared
                // currentPosition would let later getChildView calls change the stored entry.
                final IndexPath indexPathToToggle = new IndexPath(childPosition, groupPosition);

                if (getCurrentPosition(FeedTemplatesFragment.this).getSection() == getFeedGroup()) {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getFeeds().size()) {
                        runOpenFeedEditor(FeedTemplatesFragment.this);
                    } else {
                        runToggleSelection(FeedTemplatesFragment.this, indexPathToToggle);
                    }
                } else {
                    if (getCurrentPosition(FeedTemplatesFragment.this).getItem() >= getTemplates().size()) {
                        runOpenTemplateEditor(FeedTemplatesFragment.this);
                    } else {
                        runToggleSelection(FeedTemplatesFragment.this, indexPathToToggle);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Removal is by index, so every list entry after this position shifts down by one. The caller
     * has to order multiple removals with that in mind.
     */
    private void moveItemToDeleted(IndexPath position) {
        if (position.getSection() == feedGroup) {
            Feed feed = (Feed) getFeeds().get(position.getItem());
            getFeeds().remove(position.getItem());
            getDeletedFeeds().add(feed);
        } else {
            FeedTemplate template = (FeedTemplate) getTemplates().get(position.getItem());
            getTemplates().remove(position.getItem());
            getDeletedTemplates().add(template);
        }
    }

    /**
     * Removal is by index, so within a list higher positions must go before lower ones. With feeds
     * 1 and 3 selected, removing 3 and then 1 leaves both valid, but removing 1 first would shift
     * the old item 3 to index 2. For this the copy is sorted by IndexPath's natural ordering and
     * walked from its end.
     */
    private void deleteSelected() {

        ArrayList selectedArray = new ArrayList(selectedItems);
        // Cleared up front, because the stored positions no longer point at the same items once
        // rows are removed.
        selectedItems.clear();

        Collections.sort(selectedArray);

        for (int i = selectedArray.size()-1; i > -1; i--) {
            IndexPath indexPath = (IndexPath) selectedArray.get(i);
            moveItemToDeleted(indexPath);
        }

        listAdapter.notifyDataSetChanged();
    }

    private List getBuiltInTemplates() {
        return builtInTemplates;
    }

    /**
     * Colour 0 is fully transparent, which clears any highlight a recycled row kept from earlier.
     */
    private void updateSelectionBackground(ChildViewHolder holder, IndexPath indexPath) {
        if (selectedItems.contains(indexPath)) {
            holder.row.setBackgroundColor(ListViewUtils.selectedColor());
        } else {
            holder.row.setBackgroundColor(0);
        }
    }

    /**
     * Resets every piece of session state. Because onCreateView calls it, unsaved edits are lost
     * whenever the view is created again.
     */
    private void loadFeedLists() {
        setDeletedTemplates(new ArrayList());
        setDeletedFeeds(new ArrayList());

        selectedItems = new HashSet();

        setTemplateStyle(new ColorGenerator());
        setFeedStyle(new ColorGenerator());

        // Only the feed generator gets saturation and brightness floors. The template generator
        // keeps its defaults.
        getFeedStyle().setSaturationMin(0.45f);
        getFeedStyle().setBrightnessMin(0.25f);

        ArrayList listTemplates = new ArrayList();
        ArrayList builtInList = new ArrayList();

        for (Object item : FeedTemplate.loadTemplates()) {
            FeedTemplate template = (FeedTemplate) item;
            // Secondary templates go to builtInList and are never displayed. All others become the
            // editable template list.
            if (template.isSecondary()){
                builtInList.add(template);
            } else {
                listTemplates.add(template);
            }
        }

        setTemplates(listTemplates);

        setBuiltInTemplates(builtInList);

        List feeds = getFeedStore().getPendingListeners();

        // Without pending listeners the feed group starts empty and shows only its add row.
        if (feeds != null) {
            setFeeds(new ArrayList(feeds));
        } else {
            setFeeds(new ArrayList());
        }

        // When a list is empty its generator is left unseeded, so new items start from the
        // generator's own default.
        if (getTemplates().size() > 0) {

            FeedTemplate template = (FeedTemplate) CollectionUtils.last(getTemplates());

            getTemplateStyle().setColor(template.getColor());
        }

        if (getFeeds().size() > 0) {

            Feed feed = (Feed) CollectionUtils.last(getFeeds());

            getFeedStyle().setColor(feed.getColor());
        }
    }

    // MARK: - Utility Methods
    private void toggleItemSelected(IndexPath indexPath) {

        // Clicking a selected row removes it from the selection and clicking an unselected row
        // adds it. The delete button stays enabled only while at least one row is selected.
        if (selectedItems.contains(indexPath)) {

            selectedItems.remove(indexPath);
        } else {
            selectedItems.add(indexPath);
        }

        listAdapter.notifyDataSetChanged();

        deleteButton.setEnabled(!selectedItems.isEmpty());
    }

    /**
     * Each template takes the next generator color before it is appended. Both the add listener
     * and the URL import go through here.
     */
    public void addTemplate(FeedTemplate template) {

        // Replaces any colour the template already had, including colours of imported templates.
        template.setColor(getTemplateStyle().next());

        getTemplates().add(template);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // Must run before createListAdapter and the click listeners, which expect the lists and
        // selectedItems to exist.
        loadFeedLists();

        rootView = inflater.inflate(LayoutResources.feedTemplates, parent, false);

        TextView title = (TextView) rootView.findViewById(AlertResIds.titleText);

        title.setText(String.format("%s Feeds", getFeedStore().getSymbolCode()));

        Button save = (Button) rootView.findViewById(AlertResIds.saveButton);
        save.setOnClickListener(createSaveListener());

        Button help = (Button) rootView.findViewById(AlertResIds.helpButton);

        help.setOnClickListener(createHelpListener());

        deleteButton = (Button) rootView.findViewById(AlertResIds.deleteButton);
        deleteButton.setOnClickListener(createDeleteClickListener());

        ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(AlertResIds.listView);
        Drawable expandIcon = getActivity().getResources().getDrawable(DividerResources.groupIndicator);
        expandableListView.setGroupIndicator(expandIcon);
        expandableListView.setOnChildClickListener(createChildClickListener());

        // This local shadows the field, and createListAdapter has already stored the same adapter
        // in the field.
        ExpandableListAdapter listAdapter = createListAdapter();
        expandableListView.setAdapter(listAdapter);

        ListViewUtils.styleListView(expandableListView);

        // Both listeners stay subscribed from view creation until onDestroy, which unsubscribes
        // these same instances.
        EventBus.getInstance().subscribe(createImportListener(), "ImportFromFeedTemplatesJson", null);

        EventBus.getInstance().subscribe(createAddListener(), "AddNewFeedOrTemplate", null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unsubscribe(importListener, "ImportFromFeedTemplatesJson", null);

        EventBus.getInstance().unsubscribe(addListener, "AddNewFeedOrTemplate", null);
    }

    /**
     * Two templates count as the same when their toMapBase maps serialize to the same JSON string.
     * The import uses these keys to skip templates that are already listed.
     */
    public Set getTemplateUrlKeys() {
        Set urlKeys = new HashSet(10);

        for (FeedTemplate template: (ArrayList<FeedTemplate>) getTemplates()) {
            urlKeys.add(JsonConverter.serialize(template.toMapBase()));
        }

        return urlKeys;
    }

    public ColorGenerator getFeedStyle() {
        return feedStyle;
    }

    /**
     * These static helpers give the anonymous listener and adapter classes access to the private
     * members and methods.
     */
    static BaseExpandableListAdapter getListAdapter(FeedTemplatesFragment feedTemplatesFragment) {
        return feedTemplatesFragment.listAdapter;
    }

    static ArrayList getTemplates(FeedTemplatesFragment feedTemplatesFragment) {
        return feedTemplatesFragment.templates;
    }

    static IndexPath getCurrentPosition(FeedTemplatesFragment feedTemplatesFragment) {
        return feedTemplatesFragment.currentPosition;
    }

    static ArrayList getFeeds(FeedTemplatesFragment feedTemplatesFragment) {
        return feedTemplatesFragment.feeds;
    }

    static void runOpenFeedEditor(FeedTemplatesFragment feedTemplatesFragment) {
        feedTemplatesFragment.openFeedEditor();
    }

    static void runOpenTemplateEditor(FeedTemplatesFragment feedTemplatesFragment) {
        feedTemplatesFragment.openTemplateEditor();
    }

    static void runDeleteSelected(FeedTemplatesFragment feedTemplatesFragment) {
        feedTemplatesFragment.deleteSelected();
    }

    static void bindSelectionState(FeedTemplatesFragment feedTemplatesFragment, ChildViewHolder holder, IndexPath indexPath) {
        feedTemplatesFragment.updateSelectionBackground(holder, indexPath);
    }

    static void runToggleSelection(FeedTemplatesFragment feedTemplatesFragment, IndexPath indexPath) {
        feedTemplatesFragment.toggleItemSelected(indexPath);
    }

    public ArrayList getTemplates() {
        return templates;
    }

    public ArrayList getDeletedTemplates() {
        return deletedTemplates;
    }

    public ArrayList getDeletedFeeds() {
        return deletedFeeds;
    }

    public ArrayList getFeeds() {
        return feeds;
    }

    /**
     * Resolved on every call from the hosting activity, so it needs the fragment to be attached to
     * a MainActivity or the cast fails.
     */
    public Symbol getFeedStore() {
        return ((MainActivity) getActivity()).getSelectedSymbol();
    }

    public ColorGenerator getTemplateStyle() {
        return templateStyle;
    }

    /**
     * Runs on the caller's thread, the background import thread when started by the import
     * listener. The progress dialog, the list changes and the alerts are all posted to the UI
     * thread. A null download ends quietly, while an empty parse result or an exception shows the
     * load-failed alert.
     */
    public void importFeedTemplateFromUrl(String url) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(getActivity(), "", "Downloading & Importing...", true);
            }
        });

        try {

            String jsonString = StringLoader.loadStringWithSslDebug(url);

            if (jsonString != null) {

                List templates = FeedTemplate.parseTemplates(jsonString);

                if (templates.size() == 0) {
                    ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Feed Load Failed")
                                    .setMessage("Please check your feed address and try again.")
                                    .setPositiveButton("OK", null)
                                    .create()
                                    .show();
                        }
                    });

                } else {

                    // Duplicates are skipped instead of aborting the import, and afterwards one
                    // notice reports that some templates were not imported.
                    boolean foundDuplicateTemplate = false;

                    Set templateUrlKeys = getTemplateUrlKeys();
                    // The templates are only collected here. addTemplate runs later on the UI
                    // thread, so colouring and list changes stay on that thread.
                    final ArrayList importedTemplates = new ArrayList();

                    Iterator iterator = templates.iterator();
                    while (iterator.hasNext()) {
                        FeedTemplate template = (FeedTemplate) iterator.next();
                        String urlKey = JsonConverter.serialize(template.toMapBase());

                        if (templateUrlKeys.contains(urlKey)) {
                            foundDuplicateTemplate = true;
                        } else {
                            importedTemplates.add(template);
                        }
                    }

                    ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Object item : importedTemplates) {
                                addTemplate((FeedTemplate) item);
                            }
                            getListAdapter(FeedTemplatesFragment.this).notifyDataSetChanged();
                        }
                    });

                    if (foundDuplicateTemplate) {
                        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Import Results")
                                        .setMessage("Some of the templates already exist and were not imported.")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            }
                        });

                    }
                }
            }

        } catch (Exception exception) {

            // Any failure while loading or parsing is logged with the URL and reported through the
            // same alert as an empty result.
            Log.e("StdLog", String.format("Exception occured while loading feed templates %s", url), exception);

            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Feed Load Failed")
                            .setMessage("Please check your feed address and try again.")
                            .setPositiveButton("OK", null)
                            .create()
                            .show();
                }
            });
        } finally {
            // Runs on every path. Posts from a background thread run in order, so this dismiss
            // follows the show posted at the start of the method.
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Deletes first, then inserts the listed templates together with the hidden built-in ones,
     * then saves each remaining feed against the selected symbol. Finally it clears the symbol's
     * trades and publishes a change notice with FeedTemplate.class as its payload.
     */
    public void saveChanges() {
        Feed.deleteFeeds(getDeletedFeeds(), getFeedStore());

        FeedTemplate.deleteTemplates(getDeletedTemplates());

        ArrayList allTemplates = new ArrayList();
        allTemplates.addAll(getTemplates());
        allTemplates.addAll(getBuiltInTemplates());

        FeedTemplate.insertTemplates(allTemplates);

        Iterator iterator = getFeeds().iterator();
        while (iterator.hasNext()) {
            Feed feed = (Feed) iterator.next();
            feed.save(getFeedStore());
        }

        getFeedStore().clearTrades();

        EventBus.getInstance().publish("FeedTemplatesChangedNotification", FeedTemplate.class);
    }

    public void setFeedStyle(ColorGenerator feedStyle) {
        this.feedStyle = feedStyle;
    }

    /**
     * These setters replace the stored reference directly. loadFeedLists uses them to install the
     * new lists and generators.
     */
    public void setTemplates(ArrayList templates) {
        this.templates = templates;
    }

    public void setBuiltInTemplates(ArrayList templates) {
        this.builtInTemplates = templates;
    }

    public void setDeletedTemplates(ArrayList deletedTemplates) {
        this.deletedTemplates = deletedTemplates;
    }

    public void setDeletedFeeds(ArrayList deletedFeeds) {
        this.deletedFeeds = deletedFeeds;
    }

    public void setFeeds(ArrayList feeds) {
        this.feeds = feeds;
    }

    public void setTemplateStyle(ColorGenerator templateStyle) {
        this.templateStyle = templateStyle;
    }

    /**
     * Static, so the adapter and click listener can compare sections without going through a
     * fragment instance.
     */
    static int getFeedGroup() {
        return feedGroup;
    }
}
