/*
 * Shows an editable notes box with clickable links for the current symbol and keeps it in step
 * with local storage and the cloud. Edits feed two debounced watchers: the shorter one publishes a
 * Symbol.hasNotes event, and the longer one saves the trimmed text locally and posts the note
 * document to the cloud on a new thread. Another thread polls the cloud for changes to that
 * document every 60 seconds, and a NotesDocument.loadedNotes subscription pushes loaded text back
 * into the field. onViewInflated starts all of this and onRelease stops it.
 */
package app.ui;

import kotlin.Unit;

import android.content.Context;
import android.os.Process;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.cloudsync.CloudSync;
import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.data.Document;
import app.data.NoteDocumentBinding;
import app.data.NotesCloudHelper;
import app.data.NotesDocument;
import app.feed.AppProperties;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.format.LogText;

import com.fennevel.MainActivity;
import com.fennevel.SymbolDetailsFragment;

import watchers.DebouncedTextWatcher;

import java.io.IOException;
import java.util.HashMap;

public class NotesTabProvider extends InflatableView
{
    private String logTag = "NotesTabProv";
    private EditText notesField;

    public NotesTabProvider(MainActivity activity, SymbolDetailsFragment symbolDetailsFragment)
    {
        super(activity, LayoutResources.notesTab);
        this.mainActivity = activity;
        // The binding is built once from the symbol that is selected at construction. Every save
        // posts this same final document, and every poll queries it. (The chart source gets its
        // symbol only once the chart has loaded, after the tabs are built, so the selection is read.)
        noteValue = new NoteDocumentBinding(SelectionHolder.getInstance().getSelectedSymbol());
    }

    /**
     * Guards against text arriving from polling or the loaded-notes event before onViewInflated
     * has found the field.
     */
    private void setNotesText(String text)
    {
        if (notesField != null) {
            notesField.setText(text);
        }
        else
            Log.i(logTag, "updateUiWithText: notesField wasn't initialized yet");
    }

    private String getNotesText()
    {
        // Reads the notes of the chart source's symbol, which can differ from the symbol bound in
        // noteValue.
        return getSymbol().loadNotes();
    }

    private static void postHasNotesEvent( Symbol symbol, boolean hasNotes )
    {

        // The payload is a raw map with the keys symbol and hasNotes, the latter a boxed Boolean,
        // published with a null sender.
        HashMap hm = new HashMap();
        hm.put( "symbol", symbol );
        hm.put( "hasNotes", hasNotes );
        EventBus.getInstance().publish( "Symbol.hasNotes", null, hm );
    }

    private DebouncedTextWatcher saveWatcher;
    private DebouncedTextWatcher emptyCheckWatcher;

    private void saveInBackground(final CharSequence seq) {

        Log.i(logTag, "saveAndPublishToCloud");
        // Each call starts its own thread, so saves that overlap are not ordered against each
        // other here.
        new Thread(()->{
            this.saveNotesToServer(seq);
        }).start();
    }

    private void saveNotesLocally( String text )
    {
        boolean hasNotes = !LogText.isEmpty(text);
        //First post the event.
        NotesTabProvider.postHasNotesEvent( this.getSymbol(), hasNotes );
        //Then save the notes on the symbol.
        this.getSymbol().saveNotes( text );
    }

    private void updateUi(String text) {
        // Posted to the UI thread because the polling thread also calls this.
        ActivityHolder.getActivity().runOnUiThread(()->{
            setNotesText(text);
        });
    }


    /**
     * Written on the calling thread and read by the polling thread, hence volatile.
     */
    private volatile boolean pollingActive = false;
    private volatile Thread pollingThread;

    private boolean pendingSave = false;
    private TextWatcher notesTextWatcher = new TextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
            Log.i(logTag, "afterTextChanged");
            // Re-runs link detection after every edit, so typed URLs become clickable spans.
            Linkify.addLinks(s, Linkify.WEB_URLS);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i( logTag, "Before Text Changed" );
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Log.i( logTag, "Text Changed" );
            pendingSave = true;
        }
    };

    private Unit saveNotes(CharSequence seq)
    {
        saveInBackground( seq );
        return null;
    }

    private Unit updateHasNotes( CharSequence seq)
    {
        // Tests the untrimmed text. For example, "  " has length 2 and counts as having notes
        // here, while the later save trims it to empty and removes the symbol from NotesDocument.
        boolean hasNotes = seq != null && seq.length() > 0;
        postHasNotesEvent( getSymbol(), hasNotes );
        return null;
    }

    private void pollNotes(HashMap docs, String activeSymbolKey) {
        // Pushes the locally stored text into the field once, before the first cloud poll.
        String text = getNotesText();
        if( text != null )
            updateUi( text );

        // Ends when onRelease clears the flag or when a newer thread has replaced pollingThread.
        // The check runs only between polls, so a thread can stay alive up to 60 seconds after
        // release. Caught exceptions, including interrupts, do not end the loop.
        while( pollingActive && pollingThread == Thread.currentThread() ) {
            Log.i( logTag, "startNotesRefreshLoop:" );

            try {
                CloudSync.getInstance().pollDocumentChangesWith( false, docs );
                Thread.sleep( 60 * 1000);   //60 seconds delay between polls.
            } catch( IOException | InterruptedException e ) {
                e.printStackTrace();
                Log.e(logTag, "Error polling for notes", e);
            }
        }
        Log.i(logTag, "Done polling for notes updates for "+activeSymbolKey);
    }

    private void onNotesLoaded(Event e)
    {
        Object data = e.getData();
        // Loads notes from whatever Symbol the event carries and ignores any other payload.
        if( data instanceof Symbol) {
            String text = ((Symbol)data).loadNotes();
            updateUi( text );
        }
    }

    private void saveNotesToServer(CharSequence seq)
    {
        // Lowers the priority of the thread started by saveInBackground.
        Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );
        String noteText = seq.toString().trim();

        saveNotesLocally( noteText );
        // Posts the shared noteValue binding under the key derived from the chart source's symbol.
        CloudSync.getInstance().postDocumentWithValueAsync( NotesCloudHelper.notesDocKey(this.getSymbol() ) , this.noteValue);
        // Text that is empty after trimming removes the symbol code from NotesDocument; any other
        // text adds it.
        if ( noteText.length() > 0 ) {
            NotesDocument.getInstance().addSymbol( this.getSymbol().getSymbolCode() );
        } else {
            NotesDocument.getInstance().removeSymbol( this.getSymbol().getSymbolCode() );
        }

        //Done saving.
        pendingSave = false;
    }

    /**
     * Starts polling the cloud for note changes on a background thread, unless polling is already active.
     */

    public void startCloudPolling() {
        // While polling is active a second call does nothing. After onRelease a new call starts a
        // fresh thread that takes over pollingThread, so the old loop exits.
        if( pollingActive ) {
            Log.i(logTag, "loadSavedTextAndStartCloudPolling: already active. Done.");
            return;
        }
        pollingActive = true;
        HashMap queryMap = new HashMap();
        // The key is fixed from the current symbol when polling starts, so a later symbol change
        // does not redirect this poll.
        String activeSymbolKey = NotesCloudHelper.notesDocKey(this.getSymbol());
        queryMap.put(activeSymbolKey, noteValue);
        pollingThread = new Thread(() -> {
            pollNotes(queryMap, activeSymbolKey);
        });
        pollingThread.start();
    }

    @Override
    public void onRelease()
    {
        pollingActive = false;
        // notesField is used without a check, so onViewInflated must have run first.
        this.notesField.removeTextChangedListener(notesTextWatcher);
        this.notesField.removeTextChangedListener(this.emptyCheckWatcher);
        this.notesField.removeTextChangedListener(this.saveWatcher);
        EventBus.getInstance().unsubscribeAll( this.notesLoadedListener );
    }

    private Listener notesLoadedListener = (Event evt )-> onNotesLoaded( evt );


    private final Document noteValue;
    private MainActivity mainActivity;

    @Override
    protected void onViewInflated( LayoutInflater inflater, View view )
    {
        EventBus.getInstance().subscribe( this.notesLoadedListener, "NotesDocument.loadedNotes", null );

        notesField = (EditText) view.findViewById(AlertResIds.notesInput);
        // Caps the text length at the notes.maxLength property, or 1000 when it is unset.
        notesField.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(
                AppProperties.getInt("notes.maxLength",
                1000))});
        Linkify.addLinks(notesField,  Linkify.WEB_URLS);
        notesField.setMovementMethod(LinkMovementMethod.getInstance());
        notesField.addTextChangedListener(notesTextWatcher);
        // The two debounced watchers differ in their number, 5000 versus 500, and in their
        // callback: the longer one saves, and the shorter one only publishes the has-notes state.
        saveWatcher = new DebouncedTextWatcher(notesField,5000, (CharSequence p) -> saveNotes(p));
        notesField.addTextChangedListener( saveWatcher );
        emptyCheckWatcher = new DebouncedTextWatcher(notesField,500, (p) -> updateHasNotes(p));
        notesField.addTextChangedListener( emptyCheckWatcher );
        // Started after the field is found, so the first updateUi in pollNotes has a field to
        // fill.
        startCloudPolling();
    }

    @Override
    public void onShow()
    {
        super.onShow();
        // Clears focus and hides the keyboard each time the tab is shown, so it never opens ready
        // for typing.
        notesField.clearFocus();
        InputMethodManager imm = (InputMethodManager)ActivityHolder.getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(notesField.getWindowToken(), 0);
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    protected Symbol getSymbol() {
        return mainActivity.getSymbolSource().getSymbol();
    }
}
