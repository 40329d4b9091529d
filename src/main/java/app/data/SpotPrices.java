/*
 * Downloads spot metal prices, parses them into per-symbol rows and copies those rows onto Symbol
 * quotes. applyPrices is the entry point: for each spot symbol it calls refreshSpots, which
 * fetches the page only when the last attempt is older than the cutoff. refreshSpots then either
 * deserializes the body as JSON or runs parseSpotRow once per metal over one shared TextScanner.
 * The parsed rows live in the shared spots map, and applyPrices reads them back with the lazily
 * built names map. The colors map is built on demand in the same lazy way.
 */
package app.data;

import app.core.CollectionUtils;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.StringLoader;
import app.core.TextScanner;
import app.feed.AppProperties;
import app.feed.Symbol;
import app.util.ColorUtils;
import app.text.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpotPrices {
    private static SpotPrices instance;
    /**
     * Keyed by symbol code such as "SPOT:AU"; each value is a map of strings under "bid", "ask",
     * "l", "c", "hi", "lo", "vo", "avvo" and "e". It is null until refreshSpots first gets a
     * non-empty body, and each successful load replaces the whole map.
     */
    private HashMap spots;
    private Map names;
    private Map colors;
    /**
     * Set at the start of a fetch attempt, before the download, so a failed download still holds
     * off the next attempt until the cutoff passes it.
     */
    private Date lastUpdated;

    /**
     * Creates the single shared instance on first call, under the class lock.
     */
    public static SpotPrices getInstance() {
        synchronized (SpotPrices.class) {
            if (instance == null)
                instance = new SpotPrices();
        }
        return instance;
    }

    public Map getColors() {
        return colors;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public Map getNames() {
        return names;
    }

    public HashMap getSpots() {
        return spots;
    }

    /**
     * Built on the first call only; a map already installed through setColors is returned as is.
     */
    public Map ensureColors() {
        // Arguments alternate value, key
        if (getColors() == null)
            setColors(CollectionUtils.mapFromPairs(ColorUtils.argbFromFloats(1.0f, 0.84313726f, 0.0f, 1.0f), "SPOT:AU", ColorUtils.argbFromFloats(0.7529412f, 0.7529412f, 0.7529412f, 1.0f), "SPOT:AG", ColorUtils.argbFromFloats(0.8980392f, 0.89411765f, 0.8862745f, 1.0f), "SPOT:PT", ColorUtils.argbFromFloats(0.78431374f, 0.78431374f, 0.78431374f, 1.0f), "SPOT:PD"));
        return getColors();
    }

    public Map ensureNames() {
        // Arguments alternate value, key
        if (getNames() == null)
            setNames(CollectionUtils.mapFromPairs("Gold Spot", "SPOT:AU", "Silver Spot", "SPOT:AG", "Platinum Spot", "SPOT:PT", "Palladium Spot", "SPOT:PD"));
        return getNames();
    }

    /**
     * Every marker is looked up as "<tag>.<name>" and falls back to the shared spot.tagStart /
     * spot.tagEnd values. For example, with tag "GOLD" the anchor key is "GOLD.start", defaulting
     * to ">GOLD</a>", and the bid opener key is "GOLD.bidStart".
     */
    public void parseSpotRow(TextScanner scanner, String symbolKey, String tag) {
        String anchor = AppProperties.getStringOrDefault(String.format("%s.start", tag), String.format(">%s</a>", tag));
        String tagStart = AppProperties.getStringOrDefault("spot.tagStart", "size=\"1\">");
        String tagEnd = AppProperties.getStringOrDefault("spot.tagEnd", "</font>");

        String dateStartTag = AppProperties.getStringOrDefault(String.format("%s.DateStart", tag), tagStart);
        String dateEndTag = AppProperties.getStringOrDefault(String.format("%s.DateEnd", tag), tagEnd);
        String timeStartTag = AppProperties.getStringOrDefault(String.format("%s.TimeStart", tag), tagStart);
        String timeEndTag = AppProperties.getStringOrDefault(String.format("%s.TimeEnd", tag), tagEnd);

        String bidStartTag = AppProperties.getStringOrDefault(String.format("%s.bidStart", tag), tagStart);
        String bidEndTag = AppProperties.getStringOrDefault(String.format("%s.bidEnd", tag), tagEnd);
        String askStartTag = AppProperties.getStringOrDefault(String.format("%s.askStart", tag), tagStart);
        String askEndTag = AppProperties.getStringOrDefault(String.format("%s.askEnd", tag), tagEnd);
        String changeStartTag = AppProperties.getStringOrDefault(String.format("%s.changeStart", tag), tagStart);
        String changeEndTag = AppProperties.getStringOrDefault(String.format("%s.changeEnd", tag), tagEnd);
        String changePctStartTag = AppProperties.getStringOrDefault(String.format("%s.changePctStart", tag), tagStart);
        String changePctEndTag = AppProperties.getStringOrDefault(String.format("%s.changePctEnd", tag), tagEnd);
        String lowStartTag = AppProperties.getStringOrDefault(String.format("%s.lowStart", tag), tagStart);
        String lowEndTag = AppProperties.getStringOrDefault(String.format("%s.lowEnd", tag), tagEnd);
        String highStartTag = AppProperties.getStringOrDefault(String.format("%s.highStart", tag), tagStart);
        String highEndTag = AppProperties.getStringOrDefault(String.format("%s.highEnd", tag), tagEnd);

        // Moves to the row's anchor, then steps over the date and time cells, whose text is not
        // kept.
        scanner.readUntil(anchor);
        scanner.readUntil(dateStartTag);
        scanner.readUntil(dateEndTag);
        scanner.readUntil(timeStartTag);
        scanner.readUntil(timeEndTag);
        // Each field follows the same three steps: read up to its start marker, consume the
        // marker, then read up to the end marker. Only the last result, the text between the
        // markers, is kept.
        String bidText = scanner.readUntil(bidStartTag);
        bidText = scanner.consumeLiteral(bidStartTag);
        bidText = scanner.readUntil(bidEndTag);
        String askText = scanner.readUntil(askStartTag);
        askText = scanner.consumeLiteral(askStartTag);
        askText = scanner.readUntil(askEndTag);
        String changeText = scanner.readUntil(changeStartTag);
        changeText = scanner.consumeLiteral(changeStartTag);
        changeText = scanner.readUntil(changeEndTag);
        // The change cell may wrap its number in another tag. For example, "<font
        // color=red>-12.50" becomes "-12.50" by keeping what follows the first '>'.
        int changeStart = changeText.indexOf(">");
        if (changeStart != -1)
            changeText = changeText.substring(changeStart + 1);
        String changePctText = scanner.readUntil(changePctStartTag);
        changePctText = scanner.consumeLiteral(changePctStartTag);
        changePctText = scanner.readUntil(changePctEndTag);
        changeStart = changePctText.indexOf(">");
        if (changeStart != -1)
            changePctText.substring(changeStart + 1);
        String lowText = scanner.readUntil(lowStartTag);
        lowText = scanner.consumeLiteral(lowStartTag);
        lowText = scanner.readUntil(lowEndTag);
        String highText = scanner.readUntil(highStartTag);
        highText = scanner.consumeLiteral(highStartTag);
        highText = scanner.readUntil(highEndTag);

        HashMap row = new HashMap(10);
        // A row is stored only when the bid text is non-null. Otherwise the symbol gets no entry
        // and applyPrices leaves it in its returned set.
        if (bidText != null) {
            row.put("bid", StringUtil.cleanNumber(bidText));
            row.put("ask", StringUtil.cleanNumber(askText));
            // The last price "l" is filled from the bid text, not from a separate cell.
            row.put("l", StringUtil.cleanNumber(bidText));
            row.put("c", StringUtil.cleanNumber(changeText));
            // The page has no open: applyPrices derives it from last and change.
            row.put("hi", StringUtil.cleanNumber(highText));
            row.put("lo", StringUtil.cleanNumber(lowText));
            // Volume, average volume and exchange label are fixed values, not read from the page.
            row.put("vo", "0");
            row.put("avvo", "1");
            row.put("e", "Spot");
            // Relies on refreshSpots having installed a fresh map before parsing starts.
            getSpots().put(symbolKey, row);
        }
    }

    public void setColors(Map colors) {
        this.colors = colors;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setNames(Map names) {
        this.names = names;
    }

    public void setSpots(HashMap spots) {
        this.spots = spots;
    }

    /**
     * Returns the symbols from the list that received no spot row: every non-spot symbol, plus any
     * spot symbol missing from spots. For example, for [AAPL, SPOT:AU] with a gold row present,
     * the result is {AAPL}.
     */
    public Set applyPrices(List list, Date date) {
        HashSet remaining = new HashSet(list);
        Date staleCutoff = null;
        for (Symbol symbol : (List<Symbol>)list) {
            if (symbol.isSpot()) {
                // The cutoff is computed once per call. After the first refreshSpots sets
                // lastUpdated to a later instant, later spot symbols in the same loop do not
                // trigger another fetch.
                if (staleCutoff == null)
                    staleCutoff = new Date(new Date().getTime() + -60L);
                refreshSpots(staleCutoff);
                symbol.setCompanyName((String)ensureNames().get(symbol.getSymbolCode()), date);
                // Runs before setPrice, so the previous close records the price held before this
                // update.
                symbol.setPrevClose(symbol.getPrice());
                // spots is still null if no page has loaded yet; in that case the symbol is
                // skipped and stays in the remaining set.
                Map spot = getSpots() == null ? null : (Map)getSpots().get(symbol.getSymbolCode());
                if (spot != null) {
                    remaining.remove(symbol);
                    symbol.setPrice(NumberUtils.parseDouble(StringUtil.replace((String)spot.get("l"), ",", "")), date);
                    symbol.setChange(NumberUtils.parseDouble(StringUtil.replace((String)spot.get("c"), ",", "")), date);
                    symbol.setVolume(Symbol.parseVolume((String)spot.get("vo")).longValue(), date);
                    symbol.setExchangeName((String)spot.get("e"), date);
                    symbol.setOpen(NumberUtils.parseDouble(StringUtil.replace((String)spot.get("op"), ",", "")), date);
                    symbol.setHigh(NumberUtils.parseDouble(StringUtil.replace((String)spot.get("hi"), ",", "")), date);
                    symbol.setLow(NumberUtils.parseDouble(StringUtil.replace((String)spot.get("lo"), ",", "")), date);
                    symbol.setAvgVolume(Symbol.parseVolume((String)spot.get("avvo")).longValue(), date);
                    // When no usable open arrived, it is derived as last minus change. For
                    // example, a price of 1950.50 with a change of 12.50 gives an open of 1938.00.
                    if (symbol.getOpen() <= 0.0D && symbol.getPrice() > 0.0D)
                        symbol.setOpen(symbol.getPrice() - symbol.getChange(), date);
                    if (symbol.getPrice() > 0.0D && symbol.getOpen() > 0.0D)
                        symbol.recalculateChange(date);
                    // Saving and listener notification happen only after every field has been set
                    // from the row.
                    symbol.saveQuoteAsync();
                    symbol.notifyListeners();
                }
            }
        }
        return remaining;
    }

    /**
     * Does nothing while lastUpdated is at or after the cutoff. Otherwise it stamps the time,
     * makes a single download attempt and rebuilds spots from the body.
     */
    public void refreshSpots(Date cutoff) {
        if (getLastUpdated() == null || getLastUpdated().before(cutoff)) {
            setLastUpdated(new Date());
            String url = AppProperties.getStringOrDefault("spotprices.site", "http://wap.kitco.com/hpc/index.html");
            String html = null;
            int counter = 0;
            while (counter++ < 1) {
                html = StringLoader.loadStringWithSslDebug(url);
                if (html != null)
                    break;
            }
            // A null or empty body leaves the previous spots map in place.
            if (html != null && html.length() != 0) {
                if (AppProperties.getBoolean("spot.loadJson", false)) {
                    // In JSON mode the body must be a map from symbol code to row map; it is
                    // copied into a new HashMap and HTML parsing is skipped.
                    setSpots(new HashMap((Map)JsonConverter.deserialize(html)));
                    return;
                }
                setSpots(new HashMap(10));
                TextScanner scanner = new TextScanner(html);
                // The shared scanner carries its position from one row to the next, so the rows
                // are read in this order: gold, silver, platinum, palladium.
                parseSpotRow(scanner, "SPOT:AU", AppProperties.getStringOrDefault("goldTag", "GOLD"));
                parseSpotRow(scanner, "SPOT:AG", AppProperties.getStringOrDefault("silverTag", "SILVER"));
                parseSpotRow(scanner, "SPOT:PT", AppProperties.getStringOrDefault("platinumTag", "PLATINUM"));
                parseSpotRow(scanner, "SPOT:PD", AppProperties.getStringOrDefault("palladiumTag", "PALLADIUM"));
            }
        }
    }
}
