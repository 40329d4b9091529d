/*
 * Maps index symbol codes to three per-index strings: a cid, a Google-style symbol and a Yahoo
 * exchange suffix. The shared instance is filled once from a JSON object keyed by symbol code,
 * with one field map per index, read from the property yahooIndexSymbolInfo.v2 or from a built-in
 * default. Each lookup first finds the code's entry, then lets a property named code plus field
 * suffix override the stored value. Codes with no entry are logged and fall back to the code
 * itself or to an empty string.
 */
package app.feed

import app.core.JsonConverter
import app.ui.CrashReporter
import android.util.Log

class IndexSymbolRegistry {

    /**
     * Keyed by symbol code such as "^GSPC"; each value holds the JSON fields gSym, cid, yExch and
     * name. The map starts empty, so lookups made before setSymbolInfo, or after a failed load,
     * take the missing-entry path.
     */
    private var symbolInfo: HashMap<String, Map<String, Any?>> = HashMap()

   /**
    * Returns the cid for symbolCode. For "^GSPC" that is the property "^GSPC.cid" if set, else the
    * entry's cid. Called through the index operator, as registry["^GSPC"].
    */
   operator fun get(symbolCode: String): String {
        val infoForIndex = symbolInfo.get(symbolCode)
        if (infoForIndex != null) {
            val key = symbolCode + ".cid"
            // Kotlin's toString on a null String yields the text "null", so an entry with no cid
            // field defaults to "null", not to the code. An entry whose cid is "" returns ""
            // unless the property is set.
            val defaultString = (infoForIndex["cid"] as String?).toString()
            return AppProperties.getProperty_defaultValue(key, defaultString)
        }
        Log.i("STD", "Missing index definition for " + symbolCode)
        // Unknown codes come back unchanged, so callers see the same result as for a code whose
        // cid equals the code.
        return symbolCode
    }

    /** Returns [symbolCode] in Google style format
     * @param symbolCode e.g. "^GSPC"
     * @return gSym e.g. "INDEXSP:.INX"
     */
   fun getGoogleSymbol(symbolCode: String): String {
        val infoForIndex = symbolInfo[symbolCode]
        if (infoForIndex != null) {
            val key = symbolCode + ".gSym"
            // Same override-then-default scheme as get, with key suffix ".gSym". A missing gSym
            // field defaults to the text "null", and entries whose gSym is empty return "" rather
            // than symbolCode.
            return AppProperties.getProperty_defaultValue(key, (infoForIndex["gSym"] as String?).toString());
        }
        Log.i("STD", "Missing index definition for " + symbolCode)
        return symbolCode
    }

   /**
    * Returns the Yahoo exchange suffix for symbolCode, overridable by the property code plus
    * ".yExch". Unlike the other lookups, a missing entry returns "". Many entries also hold "", so
    * callers cannot tell the two cases apart.
    */
   fun getYahooExchange(symbolCode: String): String {
        val infoForIndex = symbolInfo[symbolCode]
        if (infoForIndex!= null) {
            val key = symbolCode + ".yExch"
            return AppProperties.getProperty_defaultValue(key, (infoForIndex["yExch"] as String?).toString())
        }
        Log.i("STD", "Missing index definition for " + symbolCode)
        return ""
    }

   /**
    * Replaces the whole map. The argument is stored by reference, so later changes to it show up
    * in lookups.
    */
   fun setSymbolInfo(symbolInfo: HashMap<String, Map<String, Any?>>) {
        this.symbolInfo = symbolInfo
    }

    companion object {
        private var instance: IndexSymbolRegistry? = null

         @JvmStatic
         fun getInstance(): IndexSymbolRegistry? {
            // Creates and fills the shared instance under the class lock, so the table is parsed
            // only on the first call. If parsing yields null, the error is reported and the
            // instance keeps its empty map, so every later lookup logs a missing definition.
            synchronized(IndexSymbolRegistry::class.java) {
                if (instance == null) {
                    instance = IndexSymbolRegistry()
                    val getIndexMap = loadDefaultSymbolInfo()
                    if (getIndexMap == null) {
                        CrashReporter.logError("Unexpected null getIndexMap")
                    } else {
                        instance?.setSymbolInfo(getIndexMap)
                    }
                }
            }
            return instance
        }

        private fun loadDefaultSymbolInfo(): HashMap<String, Map<String, Any?>>? {
            // The property yahooIndexSymbolInfo.v2 can replace the whole table. The default
            // literal holds one object per symbol code with gSym, cid, yExch and name. Several
            // entries have empty gSym and cid, which lookups return as "" rather than falling back
            // to the code.
            val builtins = AppProperties.getProperty_defaultValue("yahooIndexSymbolInfo.v2", "{\"EWC\" : {\"gSym\" : \"MSCI Canada\", \"cid\":\"2230927\", \"yExch\" : \"TO\", \"name\" : \"MSCI Canada\"},\"^NYA\" : {\"gSym\" : \"INDEXNYSEGIS:NYA\", \"cid\":\"2230927\", \"yExch\" : \"\", \"name\" : \"NYSE COMPOSITE (DJ)\"},\"^DJT\" : {\"gSym\" : \"INDEXDJX:DJT\", \"cid\":\"11602446\", \"yExch\" : \"\", \"name\" : \"Dow Jones Transportation Average\"},\"^DJI\" : {\"gSym\" : \"INDEXDJX:.DJI\", \"cid\":\"983582\", \"yExch\" : \"\", \"name\" : \"Dow Jones Industrial Average\"},\"^DJU\" : {\"gSym\" : \"INDEXDJX:DJU\", \"cid\":\"15745237\", \"yExch\" : \"\", \"name\" : \"Dow Jones Utility Average\"},\"^IXIC\" : {\"gSym\" : \"INDEXNASDAQ:.IXIC\", \"cid\":\"13756934\", \"yExch\" : \"\", \"name\" : \"NASDAQ Composite\"},\"^GSPC\" : {\"gSym\" : \"INDEXSP:.INX\", \"cid\":\"626307\", \"yExch\" : \"\", \"name\" : \"S&P 500\"},\"^GSPTSE\" : {\"gSym\" : \"INDEXTSI:OSPTX\", \"cid\":\"9291235\", \"yExch\" : \"TO\", \"name\" : \"S&P/TSX Composite index\"},\"^AEX\" : {\"gSym\" : \"INDEXEURO:AEX\", \"cid\":\"15909468\", \"yExch\" : \"AS\", \"name\" : \"AEX-INDEX\"},\"^AXJO\" : {\"gSym\" : \"INDEXASX:XJO\", \"cid\":\"14240693\", \"yExch\" : \"AX\", \"name\" : \"S&P/ASX 200\"},\"^NYA\" : {\"gSym\" : \"INDEXDJX:NYA\", \"cid\":\"2230927\", \"yExch\" : \"\", \"name\" : \"NYSE COMPOSITE INDEX (NEW METHO\"},\"^NIN\" : {\"gSym\" : \"INDEXDJX:NIN\", \"cid\":\"12150498\", \"yExch\" : \"\", \"name\" : \"NYSE International 100\"},\"^NTM\" : {\"gSym\" : \"INDEXDJX:NTM\", \"cid\":\"193359\", \"yExch\" : \"\", \"name\" : \"NYSE TMT\"},\"^NUS\" : {\"gSym\" : \"INDEXDJX:NUS\", \"cid\":\"1063234\", \"yExch\" : \"\", \"name\" : \"NYSE US 100\"},\"^NWL\" : {\"gSym\" : \"INDEXDJX:NWL\", \"cid\":\"14454953\", \"yExch\" : \"\", \"name\" : \"NYSE World Leaders\"},\"^IXBK\" : {\"gSym\" : \"INDEXNASDAQ:BANK\", \"cid\":\"6508180\", \"yExch\" : \"\", \"name\" : \"NASDAQ Bank\"},\"^NBI\" : {\"gSym\" : \"INDEXNASDAQ:NBI\", \"cid\":\"949252\", \"yExch\" : \"\", \"name\" : \"NASDAQ Biotechnology\"},\"^IXK\" : {\"gSym\" : \"INDEXNASDAQ:IXCO\", \"cid\":\"13650057\", \"yExch\" : \"\", \"name\" : \"NASDAQ Computer\"},\"^IXF\" : {\"gSym\" : \"INDEXNASDAQ:IXF\", \"cid\":\"4873197\", \"yExch\" : \"\", \"name\" : \"NASDAQ Financial 100\"},\"^IXID\" : {\"gSym\" : \"INDEXNASDAQ:INDS\", \"cid\":\"5981664\", \"yExch\" : \"\", \"name\" : \"NASDAQ Industrial\"},\"^IXIS\" : {\"gSym\" : \"INDEXNASDAQ:INSR\", \"cid\":\"4756369\", \"yExch\" : \"\", \"name\" : \"NASDAQ Insurance\"},\"^IXFN\" : {\"gSym\" : \"INDEXNASDAQ:OFIN\", \"cid\":\"11659314\", \"yExch\" : \"\", \"name\" : \"NASDAQ Other Finance\"},\"^IXUT\" : {\"gSym\" : \"INDEXNASDAQ:IXTC\", \"cid\":\"13379304\", \"yExch\" : \"\", \"name\" : \"NASDAQ Telecommunications\"},\"^IXTR\" : {\"gSym\" : \"INDEXNASDAQ:TRAN\", \"cid\":\"2388355\", \"yExch\" : \"\", \"name\" : \"NASDAQ Transportation\"},\"^NDX\" : {\"gSym\" : \"INDEXNASDAQ:NDX\", \"cid\":\"11517216\", \"yExch\" : \"\", \"name\" : \"NASDAQ-100\"},\"^TV.O\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"Volume in 000's\"},\"^MID\" : {\"gSym\" : \"INDEXNYSEGIS:MID\", \"cid\":\"4021206\", \"yExch\" : \"\", \"name\" : \"S&P 400 MIDCAP INDEX\"},\"^SML\" : {\"gSym\" : \"INDEXSP:SP600\", \"cid\":\"6274520\", \"yExch\" : \"\", \"name\" : \"S&P 600\"},\"^SPSUPX\" : {\"gSym\" : \"INDEXSP:SP1500\", \"cid\":\"6893638\", \"yExch\" : \"\", \"name\" : \"S&P COMPOSITE 1500 INDEX\"},\"^OEX\" : {\"gSym\" : \"INDEXSP:SP100\", \"cid\":\"6032839\", \"yExch\" : \"\", \"name\" : \"S&P100INDEX\"},\"^XAX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"AMEX COMPOSITE INDEX\"},\"^IIX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"AMEX INTERACTIVE WEEK INTERNET\"},\"^NWX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"AMEX NETWORKING INDEX\"},\"^BATSK\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"BATS 1000 Index\"},\"^DWC\" : {\"gSym\" : \"INDEXDJX:DWC\", \"cid\":\"4204955\", \"yExch\" : \"\", \"name\" : \"Dow Jones U.S. Total Stock Market Index (full-cap)\"},\"^XMI\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"MAJOR MARKET INDEX\"},\"^PSE\" : {\"gSym\" : \"INDEXDJX:PSE\", \"cid\":\"9421847\", \"yExch\" : \"\", \"name\" : \"NYSE Arca Tech 100 Index\"},\"^SOX\" : {\"gSym\" : \"INDEXNASDAQ:XSOX\", \"cid\":\"14195343\", \"yExch\" : \"\", \"name\" : \"PHLX Semiconductor\"},\"^RUI\" : {\"gSym\" : \"INDEXRUSSELL:RUI\", \"cid\":\"1628426\", \"yExch\" : \"\", \"name\" : \"Russell 1000\"},\"^RUT\" : {\"gSym\" : \"INDEXRUSSELL:RUT\", \"cid\":\"13005005\", \"yExch\" : \"\", \"name\" : \"Russell 2000\"},\"^RUA\" : {\"gSym\" : \"INDEXRUSSELL:RUA\", \"cid\":\"4652913\", \"yExch\" : \"\", \"name\" : \"Russell 3000\"},\"^IRX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"13-WEEKTREASURYBILL\"},\"^TNX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"CBOEInterestRate10-YearT-Note\"},\"^TYX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"TreasuryYield30Years\"},\"^FVX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"\", \"name\" : \"TreasuryYield5Years\"},\"^MERV\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"BA\", \"name\" : \"MerVal\"},\"^MXX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"MX\", \"name\" : \"IPC\"},\"^AORD\" : {\"gSym\" : \"INDEXASX:XAO\", \"cid\":\"10584617\", \"yExch\" : \"AX\", \"name\" : \"All Ordinaries\"},\"^SSEC\" : {\"gSym\" : \"SHA:000017\", \"cid\":\"2371875\", \"yExch\" : \"SS\", \"name\" : \"Shanghai Composite\"},\"^HSI\" : {\"gSym\" : \"INDEXHANGSENG:HSI\", \"cid\":\"13414271\", \"yExch\" : \"HK\", \"name\" : \"HANG SENG INDEX\"},\"^HSCE\" : {\"gSym\" : \"HSCE\", \t\t\t   \"cid\":\"\", \"yExch\" : \"HK\", \"name\" : \"HANG SENG CHINA ENTERPRISES IND\"},\"^BSESN\" : {\"gSym\" : \"INDEXBOM:SENSEX\", \"cid\":\"15173681\", \"yExch\" : \"BO\", \"name\" : \"BSE 30\"},\"^NSEI\" : {\"gSym\" : \"NSE:NIFTY\", \"cid\":\"207437\", \"yExch\" : \"NS\", \"name\" : \"S&P CNX NIFTY\"},\"^JKSE\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"JK\", \"name\" : \"Jakarta Composite\"},\"^KLSE\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"KL\", \"name\" : \"KLSE Composite\"},\"^N225\" : {\"gSym\" : \"INDEXNIKKEI:NI225\", \"cid\":\"15513676\", \"yExch\" : \"JP\", \"name\" : \"NIKKEI 225\"},\"^NZ50\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"NZ\", \"name\" : \"NZSE 50\"},\"^STI\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"SI\", \"name\" : \"STRAITS TIMES INDEX\"},\"^KS11\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"KS\", \"name\" : \"KOSPI Composite Index\"},\"^TWII\" : {\"gSym\" : \"TPE:TAIEX\", \"cid\":\"9947405\", \"yExch\" : \"TW\", \"name\" : \"TSEC weighted index\"},\"^ATX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"VI\", \"name\" : \"ATX\"},\"^BFX\" : {\"gSym\" : \"INDEXEURO:BEL20\", \"cid\":\"9502087\", \"yExch\" : \"AS\", \"name\" : \"BEL-20\"},\"^FCHI\" : {\"gSym\" : \"INDEXEURO:PX1\", \"cid\":\"9237947\", \"yExch\" : \"PA\", \"name\" : \"CAC 40\"},\"^GDAXI\" : {\"gSym\" : \"INDEXDB:DAX\", \"cid\":\"14199910\", \"yExch\" : \"DE\", \"name\" : \"DAX\"},\"AEX.AS\" : {\"gSym\" : \"INDEXEURO:AEX\", \"cid\":\"15909468\", \"yExch\" : \"AS\", \"name\" : \"AEX General\"},\"^BVSP\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"SA\", \"name\" : \"IBOVESPA\"},\"^OSEAX\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"OL\", \"name\" : \"OSE All Share\"},\"^OMXSPI\" : {\"gSym\" : \"\", \"cid\":\"\", \"yExch\" : \"ST\", \"name\" : \"Stockholm General\"},\"^IBEX\" : {\"gSym\" : \"INDEXBME:IB\", \"cid\":\"1054681020857808\", \"yExch\" : \"BME\", \"name\" : \"IBEX 35\"},\"^SSMI\" : {\"gSym\" : \"INDEXSWX:SMI\", \"cid\":\"1052581216806242\", \"yExch\" : \"SW\", \"name\" : \"Swiss Market\"},\"^FTSE\" : {\"gSym\" : \"INDEXFTSE:UKX\", \"cid\":\"12590587\", \"yExch\" : \"L\", \"name\" : \"FTSE 100\"}}")

            // The cast is unchecked for the value types, so a table whose values are not objects
            // is not caught here. A null parse result passes through to getInstance.
            @Suppress("UNCHECKED_CAST")
            val indexMap = JsonConverter.deserialize(builtins) as HashMap<String, Map<String, Any?>>?

            return indexMap
        }
    }

}
