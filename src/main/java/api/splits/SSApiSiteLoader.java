/*
 * Looks up a symbol's company website by formatting the companies URL, which a property can
 * override, with the symbol's encoded key, loading the JSON and reading "[0].url". Symbols that
 * cannot be quoted return null without a request.
 */
package api.splits;

import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.StringLoader;

import app.data.SiteLoader;
import app.data2.Logger2;

import app.feed.AppProperties;
import app.feed.Symbol;

public class SSApiSiteLoader implements SiteLoader {
    @Override
    public String loadSite(Symbol symbol){
        if( !symbol.isQuoteable()){
            return null;
        }

        String website = null;
        try {
            String urlFormat = AppProperties.getStringOrDefault("SSApiSiteLoader.url", StockSpyApi.getBaseUrl() + "/companies?symbols=%s");
            String url = String.format(urlFormat, symbol.getEncodedUrlKey());
            Logger2.logInfo("SSApiSiteLoader", String.format("Loading website for %s from %s", symbol.getSymbolCode(), url));
            String json = StringLoader.loadStringWithSslDebug(url);

            Object root = JsonConverter.deserialize(json);
            JsonNode node = new JsonNode(root);

            website = (String)(node.select("[0].url").getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }


        return website;
    }
}
