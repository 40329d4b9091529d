/*
 * Converts the user's symbol groups to and from a JSON document of the form
 * {"groups":[{groupId,name,symbols,default?}]}. getContents serializes buildGroupsMap.
 * loadContents parses incoming JSON and, if it differs from the current groups, replaces every
 * group inside one database transaction while holding the database lock. It also adds any unknown
 * symbols to the watchlist with their feeds, then reloads the groups on the UI thread and
 * publishes a reload notification. handleChange handles nothing.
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
import app.text.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SymbolGroupsHandler implements Document{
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
            // Data equal to what buildGroupsMap would produce is skipped, so writing back the same
            // document changes nothing.
            if (data != null && !data.equals(buildGroupsMap())) {
                List groupList = (List)data.get("groups");
                // All groups are deleted before the new ones are saved. setTransactionSuccessful
                // is reached only if every save completes without throwing, and endTransaction
                // runs in the finally block either way.
                synchronized (DatabaseHolder.getDatabase()) {
                    try {
                        DatabaseProvider.getInstance().getDatabase().beginTransaction();
                        SymbolGroup.deleteGroups(SymbolGroupManager.getInstance().getGroups());
                        // Templates are loaded once and reused to find feeds for every new symbol.
                        List templates = FeedTemplate.loadTemplates();
                        Iterator groupIterator = groupList.iterator();
                        SymbolGroup defaultGroup = null;
                        int index = 0;
                        while (groupIterator.hasNext()) {
                            Map groupData = (Map)groupIterator.next();
                            SymbolGroup group = new SymbolGroup();
                            // seqNo follows list position: three groups get 0, 1 and 2. groupId,
                            // by contrast, is taken from the data.
                            int nextIndex = index + 1;
                            group.setSeqNo(index);
                            group.setGroupId(NumberUtils.toInt((Number)groupData.get("groupId")));
                            group.setName((String)groupData.get("name"));
                            List symbolNames = (List)groupData.get("symbols");
                            group.addSymbols(symbolNames);
                            // If several groups are flagged default, the last one wins. If none is
                            // flagged, null is passed to setCurrentGroup.
                            Boolean isDefault = (Boolean)groupData.get("default");
                            if (isDefault != null && isDefault.booleanValue())
                                defaultGroup = group;
                            group.save();
                            for (String symbolName : (List<String>)symbolNames) {
                                // Symbols already in the watchlist are skipped; new ones are
                                // stored under their normalized code.
                                if (WatchlistStore.getInstance().containsKey(symbolName))
                                    continue;
                                Symbol symbol = new Symbol();
                                symbol.setSymbolCode(StringUtil.normalizeSymbol(symbolName));
                                ArrayList trades = new ArrayList<>(10);
                                List feeds = FeedTemplate.getFeedsForSymbolIn(symbol, templates);
                                if (feeds != null)
                                    trades.addAll(feeds);
                                symbol.setListeners(trades);
                                WatchlistStore.getInstance().addFirst(symbol);
                            }
                            index=nextIndex;
                        }
                        SymbolGroupManager.getInstance().setCurrentGroup(defaultGroup);
                        DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful();
                    } finally {
                        DatabaseProvider.getInstance().getDatabase().endTransaction();
                    }
                }
                // The reload is posted to the UI thread after the lock is released and the
                // transaction has ended.
                ActivityHolder.getActivity().runOnUiThread(() -> refreshAfterReload());
            }
        }
        return true;
    }

    @Override
    public boolean handleChange(HashMap map) {
        // Reports false for every map.
        return false;
    }

    /**
     * "default" is added only for the active group and is never written as false. Because of this,
     * incoming data carrying "default": false does not compare equal in loadContents.
     */
    public Map buildGroupsMap() {
        HashMap groupsMap = new HashMap(10);
        ArrayList groups = new ArrayList(SymbolGroupManager.getInstance().getGroups().size());
        groupsMap.put("groups", groups);
        for (SymbolGroup group : (ArrayList<SymbolGroup>)SymbolGroupManager.getInstance().getGroups()) {
            HashMap groupMap = new HashMap();
            groupMap.put("groupId", Integer.valueOf(group.getGroupId()));
            groupMap.put("name", group.getName());
            groupMap.put("symbols", group.getSymbols());
            if (group.isActiveGroup())
                groupMap.put("default", Boolean.TRUE);
            groups.add(groupMap);
        }
        return groupsMap;
    }

    /**
     * Rereads the groups into the manager, then announces the reload with this handler as the
     * sender.
     */
    public void reloadGroups() {
        SymbolGroupManager.getInstance().loadGroups();
        EventBus.getInstance().publish("SymbolGroupsDocumentReloadedNotification", this);
    }
}
