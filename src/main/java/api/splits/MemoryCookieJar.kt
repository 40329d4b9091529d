/*
 * Keeps cookies only in memory, in a mutable set, and both OkHttp callbacks are synchronized on
 * the jar so concurrent calls never touch the set at once. Saving replaces equal entries with
 * freshly wrapped cookies, and loading prunes expired entries while collecting those that match
 * the URL.
 */
package api.splits

import app.data2.Logger2
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * In-memory cookie jar. Expired cookies are dropped on lookup, and only cookies
 * matching the request URL are returned.
 */
class MemoryCookieJar : CookieJar {
    private val logTag = "MemCookieJar"
    private val cookies = mutableSetOf<CachedCookie>()

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookiesToRemove = mutableSetOf<CachedCookie>()
        val cookiesToReturn = mutableSetOf<CachedCookie>()

        for (cookie in cookies) {
            if (cookie.isExpired) {
                Logger2.logInfo(logTag, "loadForRequest: expired cookie url: $url cookie ${cookie.cookie.name}")
                cookiesToRemove.add(cookie)
            } else if (cookie.matchesUrl(url)) {
                Logger2.logInfo(logTag, "loadForRequest: cookie matches url: $url cookie: ${cookie.cookie.name}")
                cookiesToReturn.add(cookie)
            }
        }
        // Expired entries are removed after the loop rather than inside it, because removing from
        // the set while iterating over it would throw ConcurrentModificationException.
        cookies.removeAll(cookiesToRemove)

        val cookiesToReturnList = cookiesToReturn.toList().map { it.rawCookie }
        if (cookiesToReturnList.isEmpty()) {
            Logger2.logInfo(logTag, "loadForRequest: no cookies for $url")
        }
        return cookiesToReturnList
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val cookiesToAddConverted = cookies.map { CachedCookie.wrap(it) }

        Logger2.logInfo(logTag, "saveFromResponse: cookiesToAdd ${cookies.map { it.name }} for $url")
        // Removing first matters because a set's add keeps an existing equal element, so without
        // it whatever CachedCookie treats as equal would keep its old value.
        this.cookies.removeAll(cookiesToAddConverted.toSet())
        this.cookies.addAll(cookiesToAddConverted)
    }
}
