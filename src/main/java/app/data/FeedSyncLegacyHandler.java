/*
 * Serializes the feed templates and every grouped watched symbol's feeds into one JSON document
 * and applies an incoming one by diffing it against a local snapshot. Templates are compared as
 * whole serialized FeedTemplate objects, and symbol feeds as the maps from buildSymbolFeeds, which
 * also supplies the outgoing symbol-feed part. loadContents holds the database object's lock and
 * runs all deletes and inserts in one transaction, then, only if something changed, posts
 * reloadFeeds to the UI thread to reload groups and publish the reload event.
 */
package app.data;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.JsonConverter;
import app.feed.DatabaseHolder;
import app.feed.DatabaseProvider;
import app.feed.Feed;
import app.feed.FeedTemplate;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.feed.SymbolGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs the feed templates and the feeds of each symbol as a JSON document, in the legacy format.
 */
public class FeedSyncLegacyHandler implements Document {

    /**
     * Event name that reloadFeeds publishes, with this handler as the payload, after a loaded
     * document changed local data.
     */
    private static final String FEEDS_DOCUMENT_RELOADED_NOTIFICATION = "FeedsDocumentReloadedNotification";


    //--------------------------------------------------------------------------------
    // Document

    @Override
    public String getContents(String key)
    {
        // The document has a "templates" list and a "symbolfeeds" map from symbol code to a list
        // of feed maps; the key argument is not used.
        HashMap outData = new HashMap( 10 );

        // add global templates
        outData.put("templates", FeedTemplate.loadTemplates());

        // add symbol feeds
        outData.put("symbolfeeds", buildSymbolFeeds() );

        return JsonConverter.serialize( outData );
    }

    /**
     * Applies an incoming document; empty content or a null parse result changes nothing, and
     * every call that does not throw returns true.
     */
    @Override
    public boolean loadContents(String content, String key)
    {
        String curContent = content.toString();
        if (curContent.toString().length() > 0)
        {

            // The casts below assume "templates" holds a list and "symbolfeeds" holds a map.
            Map data = (Map)JsonConverter.deserialize(curContent);

            if (data != null)
            {
                boolean updated = false;

                // Code that also synchronizes on this database object is held off while the
                // snapshot is read, diffed and rewritten.
                synchronized( DatabaseHolder.getDatabase() )
                {
                    try {

                    // Every delete and insert below joins this transaction; if a step throws, the
                    // finally block ends it without it being marked successful, so the work is
                    // discarded.
                    DatabaseProvider.getInstance().getDatabase().beginTransaction();

                        // load the latest template data
                        {
                            List templatesData = (List)data.get("templates");
                            List localData = FeedTemplate.loadTemplates();

                            // Local templates are serialized as whole objects, so they match
                            // server entries only when all their serialized fields are equal.
                            String localDataJson = JsonConverter.serialize(localData);

                            // Both sides are round-tripped through JSON so equal data ends up in
                            // the same parsed types before equals runs.
                            if (JsonConverter.deserialize( JsonConverter.serialize(templatesData) ).equals(JsonConverter.deserialize( localDataJson )) == false)
                            {

                                // This gets the original template data, which is a list of dictionaries
                                List originalTemplateData = (List)JsonConverter.deserialize( localDataJson );

                                // Make a copy so we don't destroy original data
                                ArrayList deletedTemplateData = new ArrayList<Map>(originalTemplateData);

                                // Remove all the new data so all that is left over in deletedTemplateData is the data that was removed
                                CollectionUtils.removeAll(deletedTemplateData, templatesData);

                                // Build a template list to delete
                                HashMap mapToTemplates = new HashMap();
                                for (Object templateObj: localData)
                                {
                                    FeedTemplate template = (FeedTemplate) templateObj;

                                    // Keys come from the same serialize and deserialize round trip
                                    // as deletedTemplateData, so a leftover map finds its template
                                    // by equality.
                                    mapToTemplates.put((Map)JsonConverter.deserialize( JsonConverter.serialize(template) ), template);
                                }


                                ArrayList templatesToDelete = new ArrayList();
                                // Leftover maps with no matching local template are skipped, so
                                // only known local templates are deleted.
                                for (Map map: (ArrayList<Map>)deletedTemplateData)
                                {
                                    FeedTemplate template = (FeedTemplate) mapToTemplates.get(map);
                                    if (template != null)
                                    {
                                        templatesToDelete.add(template);
                                    }
                                }

                                FeedTemplate.deleteTemplates(templatesToDelete);

                                // Adding new items
                                ArrayList newTemplateData = new ArrayList( templatesData );

                                // Remove to see what's left over
                                CollectionUtils.removeAll(newTemplateData, originalTemplateData);

                                // New templates are the server maps absent locally. Example: local
                                // [A, B] and server [B, C] delete A, insert C and leave B
                                // untouched.
                                List newTemplates = FeedTemplate.parseTemplates( JsonConverter.serialize(newTemplateData) );
                                FeedTemplate.insertTemplates(newTemplates);

                                updated = true;
                            }
                        }


                        Map symbolFeeds = (Map)data.get("symbolfeeds");
                        Map localFeeds = buildSymbolFeeds();
                        // Equality of the whole symbol-to-feeds map skips all feed work when
                        // nothing differs.
                        if (!symbolFeeds.equals( localFeeds ))
                        {
                            ArrayList localSymbols = new ArrayList(localFeeds.keySet());
                            List serverSymbols = new ArrayList(symbolFeeds.keySet());

                            // Delete feeds for symbols that the server does not have
                            ArrayList removedSymbols = new ArrayList(localSymbols);
                            // Symbols holding feeds locally but missing from the server document
                            // lose every feed.
                            CollectionUtils.removeAll(removedSymbols, serverSymbols);

                            for (String removedSymbol: (ArrayList<String>)removedSymbols)
                            {
                                Symbol symbol = WatchlistStore.getInstance().findSymbol(removedSymbol);
                                // Each feed in the trade list is deleted from the database, then
                                // the in-memory list is cleared.
                                ArrayList trades = symbol.getTradeList();
                                for (Feed feed: (ArrayList<Feed>)trades)
                                {
                                    feed.deleteFromDatabase(symbol);
                                }
                                symbol.clearTrades();
                            }

                            // Add and remove feeds for the rest on servers symbols list
                            for (String serverSymbol: (List<String>)serverSymbols)
                            {
                                Symbol symbol = WatchlistStore.getInstance().findSymbol(serverSymbol);
                                List localSymFeeds = (List)localFeeds.get(serverSymbol);
                                if (localSymFeeds == null)
                                {
                                    // An empty list keeps both diffs below valid for a symbol that
                                    // has no local feeds: nothing is deleted and every server feed
                                    // is saved.
                                    localSymFeeds = new ArrayList();
                                }
                                List serverSymFeeds = (List)symbolFeeds.get(serverSymbol);

                                // Deleting Feeds
                                ArrayList removedFeeds = new ArrayList( localSymFeeds );
                                // Local feed maps missing from the server are the ones to delete
                                // for this symbol.
                                CollectionUtils.removeAll(removedFeeds, serverSymFeeds);
                                {
                                    List pendingFeeds = symbol.getPendingListeners();
                                    if (pendingFeeds == null)
                                    {
                                        // With no pending listeners the url index stays empty.
                                        pendingFeeds = new ArrayList();
                                    }
                                    HashMap mapToFeeds = new HashMap( 10 );
                                    for (Feed feed: (List<Feed>)pendingFeeds)
                                    {
                                        // Feeds are keyed by url so a removed map leads back to
                                        // its Feed object through the "url" entry; feeds sharing a
                                        // url keep only the later one.
                                        mapToFeeds.put(feed.getUrl(), feed);
                                    }

                                    for (Map map: (ArrayList<Map>)removedFeeds)
                                    {
                                        Feed feed = (Feed)mapToFeeds.get(map.get("url"));
                                        feed.deleteFromDatabase(symbol);
                                    }
                                }

                                // Adding feeds
                                ArrayList newFeeds = new ArrayList( serverSymFeeds );
                                // A feed with the same url but other changed fields is in both
                                // lists, so it is deleted above and saved again here from the
                                // server map.
                                CollectionUtils.removeAll(newFeeds, localSymFeeds);
                                for (Map map: (ArrayList<Map>)newFeeds)
                                {
                                    Feed feed = Feed.fromDict(map);
                                    feed.save(symbol);
                                }
                                symbol.clearTrades();

                            }

                            updated = true;
                        }

                        // Reached only after every step finished, marking the transaction to be
                        // committed.
                        DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful();

                     } finally {
                        // Runs even when an exception escapes, committing only if marked
                        // successful.
                        DatabaseProvider.getInstance().getDatabase().endTransaction();

                    }
                }

                // Checked after the lock is released, so the UI reload never runs while the
                // database is held.
                if (updated)
                {
                    // Need to call reloadFeeds from the UI thread
                    ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadFeeds();
                        }
                    });
                }

            }
        }

        return true;
    }

    @Override
    public boolean handleChange(HashMap change)
    {
        // Incremental changes are not handled; documents are applied whole through loadContents.
        return false;
    }

    //--------------------------------------------------------------------------------
    // instance methods

    public void reloadFeeds()
    {
        // Groups are reloaded before publishing, so subscribers read the updated groups.
        SymbolGroupManager.getInstance().loadGroups();
        EventBus.getInstance().publish(FEEDS_DOCUMENT_RELOADED_NOTIFICATION, this);
    }

    /**
     * Maps each grouped watched symbol's code to its feeds as maps. A null pending-listener list
     * leaves the symbol out; an empty list still gives an entry.
     */
    public HashMap buildSymbolFeeds()
    {
        // Gather up all watched symbols
        SymbolGroupManager groupManager = SymbolGroupManager.getInstance();
        List watchedSymbols = WatchlistStore.getInstance().getAll();
        HashMap symbolFeeds = new HashMap(10);
        for (Symbol symbol: (List<Symbol>)watchedSymbols)
        {
            if (groupManager.containsSymbol( symbol ))
            {
                List feeds = symbol.getPendingListeners();
                if (feeds != null)
                {
                    ArrayList feedData = new ArrayList(10);
                    for (Feed feed: (List<Feed>)feeds)
                    {
                        feedData.add(feed.toMap());
                    }

                    symbolFeeds.put(symbol.getSymbolCode(), feedData );
                }
            }
        }

        return symbolFeeds;
    }

}
