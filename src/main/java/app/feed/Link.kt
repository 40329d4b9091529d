/*
 * Represents a named URL attached to a symbol and stores it in the link table. loadForSymbol reads
 * a symbol's rows in ordinal order. saveAll gives each link its list position as ordinal, and
 * saveForSymbol then updates or inserts the row. deleteAll removes rows that were already saved.
 * All database work runs while holding the lock on DatabaseHolder.database.
 */
package app.feed

import android.util.Log
import app.core.Trace2

class Link {
	private var hostCache: String? = null

	var linkId = 0
	var name: String? = null
	var url: String? = null

	val host: String?
		get() = if (hostCache != null) hostCache else {
			var host = url ?: ""
			if (host.startsWith("http://")) {
				host = host.substring("http://".length)
			} else if (host.startsWith("https://")) {
				host = host.substring("https://".length)
			}
			if (host.startsWith("www.")) {
				host = host.substring("www.".length)
			}
			hostCache = host

			hostCache
		}

	fun saveForSymbol(symbol: Symbol, ordinal: Int) {
		// A positive linkId means the row already exists, so it is updated in place; otherwise a
		// new row is inserted.
		if (linkId > 0) {
			synchronized(DatabaseHolder.database) {
				val db = DatabaseHolder.openDatabase()
				db.executeUpdate(
					"UPDATE link SET ordinal=?, symbolid=?, name=?, url=? where linkid=?",
					ordinal,
					symbol.rowId,
					name,
					url,
					linkId
				)
			}
		} else {
			synchronized(DatabaseHolder.database) {

				val stockDatabase = DatabaseProvider.getInstance()
				val newRecordId = stockDatabase.sqlDb.executeInsert(
					"insert into link (ordinal,symbolid,name,url) values (?,?,?,?)",
					ordinal,
					symbol.rowId,
					name,
					url
				)
				if (newRecordId < 0L) {
					Trace2.log(
						0,
						"Error: failed to insert feed into the database'."
					)
				}
				// The id is stored even when the insert failed, so linkId stays non-positive and
				// the next save tries to insert again.
				linkId = newRecordId.toInt()
				if (newRecordId < 0L) {
					Log.i(
						"StdLog",
						String.format(
							"Couldn't insert into symbolfeed! for symbolid/feedid: %d/%d",
							symbol.rowId,
							linkId
						)
					)
				}
			}

		}
	}


	companion object {
		@JvmStatic
		fun loadForSymbol(symbol: Symbol): ArrayList<Link> {
			val results = ArrayList<Link>(10)
			synchronized(DatabaseHolder.database) {
				val db =
					DatabaseHolder.openDatabase()
				val cursor = db.executeQuery(
					"SELECT ordinal, linkid, url, name FROM link WHERE symbolid=? ORDER BY ordinal",
					symbol.rowId
				)

				while (cursor.next()) {
					val l = Link()
					l.linkId = cursor.getInt("linkId")
					l.name = cursor.getString("name")
					l.url = cursor.getString("url")
					results.add(l)
				}
				cursor.close()
			}
			return results
		}

		@JvmStatic
		fun deleteAll(feeds: List<Link>) {
			synchronized(DatabaseHolder.database) {
				for (link in feeds) {
					// Links that were never saved have no positive id and are skipped.
					if (link.linkId > 0) {
						val db =
							DatabaseHolder.openDatabase()
						db.executeUpdate(
							"DELETE FROM link where linkid=?",
							link.linkId
						)
					}
				}
			}
		}

		fun saveAll(array: List<Link>, symbol: Symbol) {
			var ordinal = 0
			for (i in array.indices) {
				val link = array[i]
				// The ordinal is taken from the list position, so saving a reordered list rewrites
				// the stored order to match it.
				link.saveForSymbol(symbol, ordinal++)
			}
		}

		fun create(name: String?, url: String?): Link {
			val link = Link()
			link.name = name
			link.url = url
			return link
		}

		@JvmStatic
		fun fromDict(feedDict: Map<String, String?>): Link {
			val link = Link()
			link.name = feedDict["name"]
			link.url = feedDict["url"]
			return link
		}
	}

	/**
	 * Null fields become empty strings; fromDict reads the same "name" and "url" keys back.
	 */
	fun toMap(): Map<String, String> {
		return mapOf(
			"url" to (url ?: ""),
			"name" to (name ?: "")
		)
	}
}
