package app.data;

import android.util.Log;

import app.cloudsync.CloudSync;
import app.core.Event;
import app.core.EventBus;
import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.WatchlistStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//Keeps the notes of each symbol in sync with a cloud document
public abstract class NotesCloudHelper {



    //when you log in, start polling all your previously cached notes directly
    private static void startPolling()
    {
        //For every symbol that has a non-blank note
        //make a documentkey and a document binding
        //poll that, adding a symbol to a polling document

        List symbolCodes  = Symbol.symbolsWithNotes();
        // Maps each note document key to the binding that reads and writes that symbol's notes.
        HashMap docMap = new HashMap();

        Iterator it=symbolCodes.iterator();
        while (it.hasNext()){
            String symbolCode = (String)it.next();
            Symbol symbol = WatchlistStore.getInstance().findSymbol(symbolCode);
            // A symbol with notes that WatchlistStore cannot find is logged and left out of polling.
            if (symbol == null)
            {
                Log.e("NotesCloudHelper","Couldn't find symbol "+symbolCode);
                continue;
            }
            String docKey = notesDocKey(symbol);
            NoteDocumentBinding binding = new NoteDocumentBinding(symbol);
            docMap.put(docKey, binding);
        }
        // Polling starts only when at least one binding was built.
        if (docMap.size()>0){
            try
            {
                CloudSync.getInstance().pollDocumentChangesWith(false, docMap);
            } catch (IOException e)

            {
                e.printStackTrace();
                Log.e("NotesCloudHelper", "Failed polling in NotesCloudHelper.startMonitoring", e);
            }

        }

    }


    private static void onLoginPoll(Event e)
    {

        // Runs on a new thread so the login event handler returns without waiting for polling.
        new Thread(()->startPolling()).start();

    }

    private static void clearNotesData()
    {

        //clear any polling settings
        List symbolCodes  = Symbol.symbolsWithNotes();
        Iterator it=symbolCodes.iterator();
        while (it.hasNext()){
            String symbolCode = (String)it.next();
            Symbol symbol = WatchlistStore.getInstance().findSymbol(symbolCode);
            if (symbol == null)
            {
                Log.e("NotesCloudHelper","Couldn't find symbol "+symbolCode);
                continue;
            }
            String docKey = notesDocKey(symbol);
            // Drops the stored version and pending-changes properties of each note document.
            AppProperties.removeProperty(CloudSync.getInstance().versionKey(docKey));
            AppProperties.removeProperty(CloudSync.getInstance().changesPendingKey(docKey));
        }

    }

    private static void onLoginClear(Event e)
    {

        new Thread(()->clearNotesData()).start();

    }

    /**
     * Example: symbol code "ABC" gives the key "notes.ABC".
     */
    public static String notesDocKey(Symbol symbol)
    {
        if (symbol == null)
            Log.i("NotesCloudHelper","makeNotesDocKey: missing symbol");
        return NOTES_FILE_PATH+"."+symbol.getSymbolCode();
    }

    public final static String NOTES_FILE_PATH="notes";

        //did a login, so try to poll the notes documents
        public static void registerLoginListeners()
        {
            // Both subscriptions fire on the same event and each starts its own thread, so nothing
            // orders the polling against the clearing.
            EventBus.getInstance().subscribe((e)->onLoginPoll(e), "SSCloudBootstrap.loginComplete", null);
            EventBus.getInstance().subscribe((e)->onLoginClear(e), "SSCloudBootstrap.loginComplete", null);

        }


}
