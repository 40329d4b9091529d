/*
 * Wraps an OkHttp cookie for caching, where two entries count as the same cookie when name,
 * domain, path, secure and hostOnly agree. Value and expiry are left out, so a fresh cookie equals
 * the stale one it replaces. URL matching is delegated to OkHttp.
 */
package api.splits

import okhttp3.Cookie
import okhttp3.HttpUrl

class CachedCookie private constructor(val cookie: Cookie) {
    companion object {
        fun wrap(cookie: Cookie): CachedCookie {
            return CachedCookie(cookie)
        }
    }

    val rawCookie: Cookie
        get()  = cookie

    /**
     * Expiry is compared with the device wall clock in milliseconds, so a cookie whose expiresAt
     * has already passed reports true.
     */
    val isExpired: Boolean
        get() = cookie.expiresAt < System.currentTimeMillis()

    fun matchesUrl(url: HttpUrl): Boolean  = cookie.matches(url)

    override fun equals(other: Any?): Boolean {
        if (other !is CachedCookie) {
            return false
        }
        return other.cookie.name == cookie.name && other.cookie.domain == cookie.domain
                && other.cookie.path == cookie.path && other.cookie.secure == cookie.secure
                && other.cookie.hostOnly == cookie.hostOnly
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + cookie.name.hashCode()
        result = 31 * result + cookie.domain.hashCode()
        result = 31 * result + cookie.path.hashCode()
        result = 31 * result + (if (!cookie.secure) 1 else 0)
        result = 31 * result + (if (!cookie.hostOnly) 1 else 0)
        return result
    }
}
