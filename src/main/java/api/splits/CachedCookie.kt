package api.splits

import la.m_2
import la.v_2

/**
 * Gives value equality over the wrapped cookie, so instances can be compared and used as hash
 * keys.
 */
class CachedCookie private constructor(val cookie: m_2) {
    companion object {
        fun wrap(cookie: m_2): CachedCookie {
            return CachedCookie(cookie)
        }
    }

    val rawCookie: m_2
        get()  = cookie

    /**
     * Compared against wall-clock milliseconds.
     */
    val isExpired: Boolean
        get() = cookie.f() < System.currentTimeMillis()

    fun matchesUrl(url: v_2): Boolean  = cookie.h(url)

    override fun equals(other: Any?): Boolean {
        if (other !is CachedCookie) {
            return false
        }
        return other.cookie.i() == cookie.i() && other.cookie.e() == cookie.e()
                && other.cookie.j() == cookie.j() && other.cookie.k() == cookie.k()
                && other.cookie.g() == cookie.g()
    }

    /**
     * Uses exactly the five values that equals compares, so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + cookie.i().hashCode()
        result = 31 * result + cookie.e().hashCode()
        result = 31 * result + cookie.j().hashCode()
        result = 31 * result + (if (!cookie.k()) 1 else 0)
        result = 31 * result + (if (!cookie.g()) 1 else 0)
        return result
    }
}
