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
         * Reads DatabaseProvider.getInstance().sqlDb on every call, so lock and wrapper are the same
         * object.
         */
        @JvmStatic
        fun getDatabaseWrapper(): SqliteWrapper {
            return DatabaseProvider.getInstance().sqlDb
        }

        /** The lock, as Kotlin callers name it. */
        val database: Any
            @JvmName("lock") get() = getDatabase()

        fun openDatabase(): SqliteWrapper = getDatabaseWrapper()
    }
}
