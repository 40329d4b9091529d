/*
 * Fetches stock split records for a plain ticker from a JSON endpoint and hands them to the
 * loader's callback as one SymbolSplits. The response must parse to a list of maps, and each map
 * becomes a SplitRecord with a date, a ratio and share factors. The URL pattern, the date key and
 * whether the list is reversed come from AppProperties, each with a built-in default. Non-plain
 * tickers and non-list responses return false and the callback is not called.
 */
package api.splits;

import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.StringLoader;
import app.feed.AppProperties;
import app.feed.Symbol;
import app.splits.SplitRecord;
import app.splits.SplitsLoader;
import app.splits.SymbolSplits;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApiSplitsLoader extends SplitsLoader {
    @Override
    public String getName() {
        return "SSApiSplitsLoader";
    }

    @Override
    public boolean load(Symbol symbol) {
        if (!symbol.isPlainTicker()) {
            return false;
        }
        // The upper-cased ticker fills the %s of the URL pattern, so the symbol "abc" requests the
        // base URL plus "/psplits/ABC" by default.
        Object json = JsonConverter.parse(StringLoader.loadStringWithSslDebug(String.format(
                AppProperties.getString("SSApiSplitsLoader.url", StockSpyApi.getBaseUrl() + "/psplits/%s"),
                symbol.getSymbolCode().toUpperCase())));
        Object value = new JsonNode(json).get("").getValue();
        if (!(value instanceof List)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyy-MM-dd");
        // Dates are read in the symbol's market-session time zone, so each yyyy-MM-dd value
        // becomes midnight of that day in that zone.
        format.setTimeZone(symbol.getMarketSession().getTimeZone());
        List list = (List) value;
        ArrayList<SplitRecord> records = new ArrayList<>();
        for (Map map : (List<Map>) list) {
            SplitRecord record = new SplitRecord();
            try {
                record.setDate(format.parse((String) map.get(AppProperties.getString("SSApiSplitsLoader.exDateProp", "exDate"))));
            } catch (ParseException e) {
                // A date that fails to parse is only printed, and the record is still added with
                // setDate never called.
                e.printStackTrace();
            }
            record.setRatio((Number) map.get("ratio"));
            // A missing tofactor or forfactor key leaves that share count unset, while a
            // non-numeric value would throw ClassCastException.
            Number toFactor = (Number) map.get("tofactor");
            if (toFactor != null) {
                record.setNewShares(toFactor.doubleValue());
            }
            Number forFactor = (Number) map.get("forfactor");
            if (forFactor != null) {
                record.setOldShares(forFactor.doubleValue());
            }
            records.add(record);
        }
        SymbolSplits splits = new SymbolSplits();
        if (AppProperties.getBoolean("SSApiSplitsLoader.reverse", false)) {
            Collections.reverse(records);
        }
        splits.setSplits(records);
        getCallback().onResult(splits, true);
        return true;
    }
}
