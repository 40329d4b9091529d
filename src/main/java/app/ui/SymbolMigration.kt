/*
 * Renames ticker symbols across the watchlist and its groups, at most once per mapping version. It
 * reads the mapping from `AppProperties`, or builds a built-in one, then compares the mapping's
 * version key with the stored applied version. For each old-to-new pair whose old ticker exists,
 * it rewrites every group that contains it and renames the ticker. It then saves the touched
 * groups and records the version. It returns true only when some group changed.
 */
package app.ui

import android.util.Log
import app.feed.AppProperties
import app.feed.SymbolGroup
import app.feed.SymbolGroupManager
import app.feed.WatchlistStore

object SymbolMigration {

    @JvmStatic
    fun migrateSymbols(): Boolean {
        // The built-in mapping is used when none has been configured.
        var migrationMap = AppProperties.getObject("Symbol.migrationMap")
        if (migrationMap == null) {
            migrationMap = HashMap<String, String>()
            migrationMap["Symbol.migrationMap.version"] = "1"
            migrationMap["BTCUSD=X"] = "BTC-USD"
            migrationMap["ETHUSD=X"] = "ETH-USD"
            migrationMap["LTCUSD=X"] = "LTC-USD"
            migrationMap["DOGEUSD=X"] = "DOGE-USD"
            migrationMap["FB"] = "META"
        }
        if (migrationMap !is Map<*, *>) {
            return false
        }
        val version = migrationMap["Symbol.migrationMap.version"] ?: run {
            Log.e("TickerMigration", "Missing Symbol.migrationMap.version")
            return false
        }
        val appliedVersion = AppProperties.getStringOrDefault("migrateSymbols.appliedVersion", "0")!!
        // Both versions are parsed as integers. With applied "0" and version "1" the migration
        // runs, and afterwards "1" is stored, so a second call returns false here.
        if (appliedVersion.toInt() >= version.toString().toInt()) {
            Log.i("TickerMigration", "migrateSymbols.appliedVersion is up to date")
            return false
        }
        // for each item in dictionary
        // for each ticker in all groups, replace
        val keys = migrationMap.keys
        val modifiedGroups = HashSet<SymbolGroup>()
        for (key in keys) {
            val newSym = migrationMap[key]
            // Skips the version entry and any pair that is not a string-to-string mapping.
            if ("Symbol.migrationMap.version" == key || newSym !is String || key !is String) {
                continue
            }
            val oldSym = key
            // Old symbols that are not in the watchlist are ignored.
            val oldTicker = WatchlistStore.getInstance().findSymbol(oldSym) ?: continue
            val groups = SymbolGroupManager.getInstance().getGroupsContaining(oldTicker) as List<SymbolGroup>
            for (group in groups) {
                group.replaceSymbol(oldSym, newSym as String)
                modifiedGroups.add(group)
            }
            oldTicker.renameSymbol(newSym)
            WatchlistStore.getInstance().renameSymbol(oldTicker, oldSym)
        }
        if (!modifiedGroups.isEmpty()) {
            // The set means each group is saved once, even if several renames touched it.
            for (group in modifiedGroups) {
                group.save()
            }
        }
        // The version is recorded even when nothing matched, so the same mapping is not retried.
        AppProperties.setString("migrateSymbols.appliedVersion", version.toString())
        return !modifiedGroups.isEmpty()
    }
}
