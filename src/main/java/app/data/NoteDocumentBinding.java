package app.data;

import app.core.EventBus;
import app.feed.Symbol;

import java.util.HashMap;

//have a doc/poll binding for every note
    public class NoteDocumentBinding implements Document {
        /**
         * The symbol whose notes this document reads and writes.
         */
        private Symbol symbol;

        public NoteDocumentBinding(Symbol symbol)
        {
            this.symbol = symbol;
        }

        //--------------------------------------------------------------------------------
        // Document

        /**
         * Return the notes of the symbol as the document content, or an empty string when there are none
         */
        @Override
        public String getContents(String key) {
            String data = symbol.loadNotes();
            // Blank or whitespace-only notes are sent as an empty string.
            if ( data == null || data.trim().length() == 0 )
                return "";
            return data;
        }

        /**
         * Save the document content as the notes of the symbol and announce that the notes were loaded
         */
        @Override
        public boolean loadContents(String content, String key) {
            // Null content is ignored. An empty string is still saved and announced.
            if (content != null) {
                symbol.saveNotes(content);
                // The symbol is passed as event info so listeners know whose notes were loaded.
                EventBus.getInstance().publishWithInfo("NotesDocument.loadedNotes", null, symbol);
            }
            return true;

        }

        /**
         * Changes are not handled incrementally
         */
        @Override
        public boolean handleChange(HashMap change) {
            return false;
        }


    }
