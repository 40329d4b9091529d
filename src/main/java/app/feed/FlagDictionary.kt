/*
 * Maps an exchange code or name to a country code and loads that country's flag drawable, caching
 * loaded flags by the uppercased input. getFlag uppercases the input, answers from the cache when
 * it can, resolves the country through getCountryCode, and caches only successful loads.
 * getFlagForSymbol chooses which code to pass in: the code IndexSymbolRegistry gives for the
 * symbol when it is non-empty, otherwise the symbol's own exchange code. A single shared instance
 * comes from getInstance.
 */
package app.feed

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import app.core.DrawableLoader
import java.util.Locale

class FlagDictionary {

    /**
     * Maps an uppercased input to its loaded flag; it grows with each distinct code that loads,
     * and nothing here removes entries.
     */
    private val drawableCache = HashMap<String, Drawable>(10)
    /**
     * Keys are uppercase, so lookups must be uppercased first, as getFlag does; several keys share
     * a country, for example DE, F and XETRA all give de.
     */
    private val exchangeCountries: Map<String, String>

    init {
        // Exchange code or name to the two-letter country code of its flag.
        exchangeCountries = mapOf(
            "NASDAQSC" to "us",
            "NASDAQNM" to "us",
            "AMEX" to "us",
            "NYSE" to "us",
            "DJI" to "us",
            "INDEXDJX" to "us",
            "PHILADELPHIA" to "us",
            "WCB" to "us",
            "SNP" to "us",
            "OB" to "us",
            "PK" to "us",
            "KL" to "my",
            "JP" to "jp",
            "KUALA LUMPUR" to "my",
            "OSAKA" to "jp",
            "TA" to "il",
            "TEL AVIV" to "il",
            "VX" to "ch",
            "ASX" to "au",
            "AX" to "au",
            "AS" to "nl",
            "AMSTERDAM" to "nl",
            "VI" to "at",
            "VIENNA" to "at",
            "TO" to "ca",
            "TORONTO" to "ca",
            "V" to "ca",
            "CN" to "ca",
            "BO" to "in",
            "BOMBAY" to "in",
            "NS" to "in",
            "L" to "gb",
            "FSI" to "gb",
            "BME" to "es",
            "MC" to "es",
            "MADRID" to "es",
            "CO" to "dk",
            "BA" to "ar",
            "BUENOS AIRES" to "ar",
            "SA" to "br",
            "BR" to "be",
            "SAO PAOLO" to "br",
            "SS" to "cn",
            "SHANGHAI" to "cn",
            "SZ" to "cn",
            "PA" to "fr",
            "PARIS" to "fr",
            "DE" to "de",
            "DU" to "de",
            "HM" to "de",
            "HA" to "de",
            "MU" to "de",
            "SG" to "de",
            "BE" to "de",
            "F" to "de",
            "XETRA" to "de",
            "HK" to "hk",
            "BRUSSELS" to "be",
            "HKSE" to "hk",
            "JK" to "id",
            "JAKARTA" to "id",
            "MI" to "it",
            "MILAN" to "it",
            "KS" to "kr",
            "KSE" to "kr",
            "KQ" to "kr",
            "MEXICO" to "mx",
            "MX" to "mx",
            "NZ" to "nz",
            "NZSE" to "nz",
            "OL" to "no",
            "OSLO" to "no",
            "SI" to "sg",
            "ST" to "se",
            "STOCKHOLM" to "se",
            "SW" to "ch",
            "VTX" to "ch",
            "TW" to "tw",
            "TAIWAN" to "tw",
            "CAIRO" to "eg"
        )
    }

    fun getFlag(c: String?): Drawable? {
        if (c == null) return null
        // The root locale keeps case conversion the same on every device, so "to" and "TO" share
        // one cache slot.
        val v = c.uppercase(Locale.ROOT)
        val memCache = drawableCache[v]

        if (memCache != null) {
            return memCache
        }

        // Codes absent from the map return null without touching the loader or the cache.
        val code = getCountryCode(v) ?: return null

        val d = DrawableLoader.getDrawable(code) as BitmapDrawable?
        if (d != null) {
            // Reads one pixel of the bitmap before it is cached.
            d.bitmap.getPixel(0, 0)
            drawableCache[v] = d
        } else {
            // A failed load is not cached, so the next call for this code tries the loader again.
            Log.i(
                "ExFlagDict",
                "There was a problem loading the image $code"
            )
        }

        return d
    }

    fun getFlagForSymbol(symbol: Symbol): Drawable? {
        val indexReg = IndexSymbolRegistry.getInstance()
        val yahooExchange = indexReg?.getYahooExchange(symbol.getSymbolCode())
        // isNullOrEmpty also covers a null registry instance, since the safe call then yields
        // null.
        val exCode = if (yahooExchange.isNullOrEmpty()) symbol.getExchangeCode() else yahooExchange
        return getFlag(exCode)
    }

    fun getCountryCode(c: String): String? {
        // An empty code counts as us; any other input must already be uppercase to match a key.
        if (c.isEmpty()) return "us"
        return exchangeCountries[c]
    }

    companion object {

        private var instance: FlagDictionary? = null

        @JvmStatic
        fun getInstance(): FlagDictionary? {
            // The class-level lock means concurrent first calls create only one instance.
            synchronized(FlagDictionary::class.java) {
                if (instance == null) {
                    instance = FlagDictionary()
                }
            }
            return instance
        }
    }
}
