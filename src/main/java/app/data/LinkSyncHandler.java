package app.data;

import app.core.ActivityHolder;
import app.core.CollectionUtils;
import app.core.EventBus;
import app.core.JsonConverter;
import app.feed.DatabaseHolder;
import app.feed.DatabaseProvider;
import app.feed.Link;
import app.feed.LinkTemplate;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.feed.SymbolGroupManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Supports sync of the Log Link Templates and Link data
public class LinkSyncHandler implements Document {


    //--------------------------------------------------------------------------------
    // Document

    private void reloadLinksOnUi() {
        // Target of the runOnUiThread lambda posted at the end of loadContents.
        reloadLinks();
    }

    @Override
    public String getContents(String key)
    {
        // The document is a map with the keys "linktemplates" and "symbollinks". loadContents
        // reads back the same keys.
        HashMap outData = new HashMap( 10 );

        // add global templates
        outData.put("linktemplates", LinkTemplate.loadAllActive());

        // add symbol links
        outData.put("symbollinks", buildSymbolLinks() );

        return JsonConverter.serialize( outData );
    }

    @Override
    public boolean loadContents(String content, String key)
    {
        String curContent = content.toString();
        if (curContent.toString().length() > 0)
        {

            Map data = (Map)JsonConverter.deserialize(curContent);

            if (data != null)
            {
                boolean updated = false;

                // The server templates are read before the database lock is taken; the local
                // snapshot is read under the lock. Both are compared inside the transaction.
                List templatesData = (List)data.get("linktemplates");

                synchronized( DatabaseHolder.getDatabase() )
                {
                    List localData = LinkTemplate.loadAllActive();

                    String localDataJson = JsonConverter.serialize(localData);

                    try {

                        DatabaseProvider.getInstance().getDatabase().beginTransaction();

                        // load the latest template data
                        {
                            // The JSON round trip on both sides makes equals compare list and map
                            // content rather than object identity.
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
                                    LinkTemplate template = (LinkTemplate) templateObj;
                                    // Keys use the same round-tripped form as the server maps, so
                                    // a server entry equal to a local template finds that template
                                    // object.
                                    mapToTemplates.put( ((Map)JsonConverter.deserialize(JsonConverter.serialize(template) )), template);
                                }


                                ArrayList templatesToDelete = new ArrayList();
                                for (Map map: (ArrayList<Map>)deletedTemplateData)
                                {
                                    LinkTemplate template = (LinkTemplate) mapToTemplates.get(map);
                                    if (template != null)
                                    {
                                        templatesToDelete.add(template);
                                    }
                                }

                                // Deletes local templates whose maps are absent from the server
                                // list.
                                LinkTemplate.deleteTemplates(templatesToDelete);

                                // Adding new items
                                ArrayList newTemplateData = new ArrayList( templatesData );
                                // Remove to see what's left over
                                CollectionUtils.removeAll(newTemplateData, originalTemplateData);

                                ArrayList newTemplates = new ArrayList(10);

                                // Every server template is saved in server order, reusing the
                                // local object when its map matches. saveTemplates therefore gets
                                // the full server list, not only the additions.
                                for (Map serverMap: (List<Map>)templatesData) {
                                    // Reuse the matching local template, or create one from the server data
                                    LinkTemplate template = (LinkTemplate)mapToTemplates.get( serverMap );
                                    if (template == null)
                                    {
                                        // Couldn't find a matching template so just create one
                                        template = LinkTemplate.fromDict(serverMap);
                                    }

                                    newTemplates.add(template);
                                }

                                LinkTemplate.saveTemplates(newTemplates);


                                updated = true;
                            }
                        }


                        // Maps each symbol code to the list of link maps for that symbol.
                        HashMap symbolLinks = (HashMap)data.get("symbollinks");
                        HashMap localLinks = buildSymbolLinks();
                        if (!symbolLinks.equals( localLinks ))
                        {
                            ArrayList localSymbols = new ArrayList(localLinks.keySet());
                            List serverSymbols = new ArrayList(symbolLinks.keySet());

                            // Delete links for symbols that the server does not have
                            ArrayList removedSymbols = new ArrayList(localSymbols);
                            CollectionUtils.removeAll(removedSymbols, serverSymbols);

                            for (String removedSymbol: (ArrayList<String>)removedSymbols)
                            {
                                Symbol symbol = WatchlistStore.getInstance().findSymbol(removedSymbol);
                                // A symbol the server no longer lists loses all its stored links.
                                List deletedLinks = Link.loadForSymbol(symbol);
                                Link.deleteAll(deletedLinks);
                            }

                            // Add and remove links for the rest on servers symbols list
                            for (String serverSymbol: (List<String>)serverSymbols)
                            {
                                Symbol symbol = WatchlistStore.getInstance().findSymbol(serverSymbol);
                                // A server symbol that WatchlistStore does not know is skipped.
                                if (symbol == null)
                                    continue;

                                List localSymLinks = (List)localLinks.get(serverSymbol);
                                List serverSymLinks = (List)symbolLinks.get(serverSymbol);

                                // Deleting links
                                ArrayList removedLinks = localSymLinks == null ? new ArrayList() : new ArrayList( localSymLinks );
                                CollectionUtils.removeAll(removedLinks, serverSymLinks);

                                List pendingLinks = Link.loadForSymbol(symbol);
                                HashMap mapToLinks = new HashMap( 10 );
                                for (Link link: (List<Link>)pendingLinks)
                                {
                                    // Links are matched by url. With duplicate urls, only the last
                                    // link is kept in the map.
                                    mapToLinks.put(link.getUrl(), link);
                                }

                                ArrayList linksToDelete = new ArrayList(10);
                                for (Map map: (ArrayList<Map>)removedLinks)
                                {
                                    Link link = (Link)mapToLinks.get(map.get("url"));
                                    linksToDelete.add(link);
                                }

                                Link.deleteAll( linksToDelete );

                                // Save the server's links in the server's order, reusing the local link with the same url
                                int index = 0;
                                for (Map map: (List<Map>) serverSymLinks) {
                                    // A local link with the same url is reused only when its other
                                    // fields match the server map.
                                    Link link = (Link) mapToLinks.get((String) map.get("url"));
                                    if (link == null || !link.toMap().equals(map)) {
                                        // Couldn't find a matching link so just create one
                                        link = Link.fromDict(map);
                                    }

                                    link.saveForSymbol(symbol, index++);
                                }

                            }

                            updated = true;
                        }

                         DatabaseProvider.getInstance().getDatabase().setTransactionSuccessful();


                     } finally {
                         DatabaseProvider.getInstance().getDatabase().endTransaction();

                    }
                }

                // Set only when templates or links differed. The reload is posted after the
                // transaction has ended.
                if (updated)
                {
                    // Need to call reloadLinks from the UI thread
                    ActivityHolder.getActivity().runOnUiThread(() -> reloadLinksOnUi());
                }

            }
        }

        // Always returns true, including for empty or unparsable content.
        return true;
    }

    @Override
    public boolean handleChange(HashMap change)
    {
        return false;
    }

    //--------------------------------------------------------------------------------
    // instance methods

    public void reloadLinks()
    {
        SymbolGroupManager.getInstance().loadGroups();
        // Links use their own notification name, separate from the feeds event.
        EventBus.getInstance().publish("LinksDocumentReloadedNotification", LinkSyncHandler.class);
    }

    /**
     * Keyed by symbol code. Only symbols in a group that have at least one link are included, so
     * empty link lists never appear.
     */
    public HashMap buildSymbolLinks()
    {
        // Gather up all watched symbols
        SymbolGroupManager groupManager = SymbolGroupManager.getInstance();
        List watchedSymbols = WatchlistStore.getInstance().getAll();
        HashMap symbolLinks = new HashMap(10);
        for (Symbol symbol: (List<Symbol>)watchedSymbols)
        {
            if (groupManager.containsSymbol( symbol ))
            {
                ArrayList links = Link.loadForSymbol(symbol);
                if (links != null && links.size() > 0)
                {
                    ArrayList linkData = new ArrayList(10);
                    Iterator it = links.iterator();
                    while( it.hasNext() ) {
                        Link link = (Link)it.next();
                        linkData.add( link.toMap() );
                    }

                    symbolLinks.put( symbol.getSymbolCode(), linkData );
                }
            }
        }

        return symbolLinks;
    }

}
