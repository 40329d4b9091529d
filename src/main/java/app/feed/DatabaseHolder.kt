package app.feed

import db.sqlite.SqliteWrapper

abstract class DatabaseHolder {
    companion object {

        // the database wrapper also serves as the lock for database access
        @JvmStatic
        fun getDatabase(): Any {
            return getDatabaseWrapper()
        }

        /**
         * Reads StockDatabase.getInstance().fmdb on every call, so lock and wrapper are the same
         * object.
         */
        @JvmStatic
        fun getDatabaseWrapper(): SqliteWrapper {
            return StockDatabase.getInstance().fmdb
        }
    }
}
