/*
 * Converts symbol groups to and from JSON without group ids, in the form
 * {"groups":[{name,symbols,default?}]}. loadContents skips data equal to the current groups.
 * Otherwise, inside one database transaction under the database lock, it deletes every group and
 * recreates them with seqNo and groupId taken from list position. It adds unknown symbols,
 * upper-cased, to the watchlist with their template feeds, then reloads groups on the UI thread.
 * handleChange reports whether a second-format group entry is present.
 */
package app.data;

import app.core.ActivityHolder;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.feed.DatabaseHolder;
import app.feed.FeedTemplate;
import app.feed.DatabaseProvider;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.feed.WatchlistStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SymbolGroupsV1Handler implements Document {
    private void refreshAfterReload() {
        reloadGroups();
    }

    @Override
    public String getContents(String key) {
        return JsonConverter.serialize(buildGroupsMap());
    }

    @Override
    public boolean loadContents(String json, String source) {
        // An empty string is accepted as a no-op and still reports true.
        if (json.length() > 0) {
            Map data = (Map)JsonConverter.deserialize(json);
            // Because buildGroupsMap emits no groupId, equality here compares only names, symbols
            // and default flags.
            if (data != null && !data.equals(buildGroupsMap())) {
                List groupList = (List)data.get("groups");
                synchronized (DatabaseHolder.getDatabase()) {
                    try {
                        DatabaseProvider.getInstance().getDatabase().beginTransaction();
                        // Every existing group is deleted before the new ones are saved.
                        // setTransactionSuccessful is reached only if all saves succeed, and
                        // endTransaction always runs.
                        SymbolGroup.deleteGroups(SymbolGroupManager.getInstance().getGroups());
                        List templates = FeedTemplate.loadTemplates();
                        Iterator groupIterator = groupList.iterator();
                        SymbolGroup defaultGroup = null;
                        int index = 0;
                        // Ids are assigned by position rather than read from the data: the first
                        // group gets 1, the next 2, and so on, while seqNo runs 0, 1, 2.
                        int groupId = 1;
                        while (groupIterator.hasNext()) {
                            Map groupData = (Map)groupIterator.next();
                            SymbolGroup group = new SymbolGroup();
                            int nextIndex = index + 1;
                            group.setSeqNo(index);
                            group.setGroupId(groupId++);
                            group.setName((String)groupData.get("name"));
                            List symbolNames = (List)groupData.get("symbols");
                            group.addSymbols(symbolNames);
                            // The last group flagged default wins. With no flagged group, the
                            // current group is set to null.
                            Boolean isDefault = (Boolean)groupData.get("default");
                            if (isDefault != null && isDefault.booleanValue())
                                defaultGroup = group;
                            group.save();
                            for (String symbolName : (List<String>)symbolNames) {
                                // Only symbols not yet in the watchlist are created; their code is
                                // the upper-cased name.
                                if (!WatchlistStore.getInstance().containsKey(symbolName)) {
                                    Symbol symbol = new Symbol();
                                    symbol.setSymbolCode(symbolName.toUpperCase());
                                    ArrayList trades = new ArrayList<>(10);
                                    List feeds = FeedTemplate.getFeedsForSymbolIn(symbol, templates);
                                    if (feeds != null)
                                        trades.addAll(feeds);
                                    symbol.setListeners(trades);
                                    WatchlistStore.getInstance().addFirst(symbol);
                                }
                            }
                            index=nextIndex;
                        }
                        SymbolGroupManager.getInstance().setCurrentGroup(defaultGroup);
                        DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful();
                    } finally {
                        DatabaseProvider.getInstance().getDatabase().endTransaction();
                    }
                }
                // The reload runs on the UI thread once the lock and transaction are finished.
                ActivityHolder.getActivity().runOnUiThread(() -> refreshAfterReload());
            }
        }
        return true;
    }


    @Override
    public boolean handleChange(HashMap map) {
        // Returns true when the map holds a "symbolgroups2" entry whose version parses to 0 or
        // more. For example, version "3" gives true, "-1" gives false, and a missing entry gives
        // false.
        boolean result = false;
        Map v2Data = (Map)map.get("symbolgroups2");
        if (v2Data != null)
            result = NumberUtils.parseInt(v2Data.get("version").toString()) > -1;
        return result;
    }



    /**
     * "default" is written only for the active group, and groupId is omitted.
     */
    public Map buildGroupsMap() {
        HashMap groupsMap = new HashMap(10);
        ArrayList groups = new ArrayList(SymbolGroupManager.getInstance().getGroups().size());
        groupsMap.put("groups", groups);
        for (SymbolGroup group : (ArrayList<SymbolGroup>)SymbolGroupManager.getInstance().getGroups()) {
            HashMap groupMap = new HashMap();
            groupMap.put("name", group.getName());
            groupMap.put("symbols", group.getSymbols());
            if (group.isActiveGroup())
                groupMap.put("default", Boolean.TRUE);
            groups.add(groupMap);
        }
        return groupsMap;
    }

    /**
     * Rereads the groups into the manager and publishes the same reload notification as the other
     * group handler, with this handler as the sender.
     */
    public void reloadGroups() {
        SymbolGroupManager.getInstance().loadGroups();
        EventBus.getInstance().publish("SymbolGroupsDocumentReloadedNotification", this);
    }
}
