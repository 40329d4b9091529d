/*
 * Base class for split sources, plus the entry points that run them. loadSplits and
 * loadCachedSplits each build a set of loaders and read a name order from AppProperties as a JSON
 * list, then loadWithLoaders runs the search inside a task given to executeAsync. runLoaders gives
 * every loader the same callback and tries them in the configured order until one returns true. If
 * none does, it delivers an empty SymbolSplits instead.
 */
package app.splits;

import android.util.Log;

import com.fennevel.StockSpyApp;

import app.core.JsonConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;
import app.feed.Symbol;

import api.splits.ApiSplitsLoader;

public abstract class SplitsLoader {
    private SplitsCallback callback;
    private ArrayList loaders;
    
    public SplitsLoader() {
    	setLoaders(new ArrayList());
    }

	public abstract String getName();
	/**
	 * Return true when this loader has handled the symbol, which ends the search; returning false
	 * passes control to the next name in the order.
	 */
	public abstract boolean load(Symbol s);
	
	private static void runLoaders(Symbol s, List loaders, SplitsCallback callback, List loaderOrder) {
		boolean completed = false;
		// Indices, currency pairs and crypto skip every loader and go straight to the empty
		// result.
		if(!s.isIndex() && !s.isCurrencyPair() && !s.isCrypto()) {
			Map loaderMap = new HashMap();
			// Loaders are keyed by getName, so the order list must use those names; if two loaders
			// share a name, the later one wins.
			for(SplitsLoader loader : (List<SplitsLoader>) loaders) {
				loader.setCallback(callback);
				loaderMap.put(loader.getName(), loader);
			}

			for(String loaderName : (List<String>) loaderOrder) {
				SplitsLoader spl = (SplitsLoader) loaderMap.get(loaderName);
				// Names with no matching loader are skipped, so an order may list loaders that
				// this call did not supply.
				if(spl == null) continue;
				try {
					if(spl.load(s)) {
						completed = true;
						break;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
        // This is also reached when the order is empty or names no supplied loader, giving the
        // callback an empty list with caching off.
        if(!completed) {
        	SymbolSplits splits = new SymbolSplits();
        	splits.setSplits(new ArrayList());
        	callback.onResult(splits, false);
        }
	}

	public static void loadCachedSplits(Symbol s, SplitsCallback callback) {
		SplitsLoader loader1 = new CachedSplitsLoader();
		// The default order has one entry. A configured value naming only other loaders finds
		// nothing here and yields the empty result.
		List cachedSplitsLoaderOrder = (List) JsonConverter.deserialize(
                AppProperties.getStringOrDefault("cachedSplitsLoadersOrder.v2", "[\"CachedSplitsLoader\"]"));

		loadWithLoaders(s, callback, Arrays.asList(new SplitsLoader[] {loader1}), cachedSplitsLoaderOrder);
	}
	
	public static void loadSplits(Symbol s, SplitsCallback callback) {
		SplitsLoader loader1 = new YahooFinanceSplitsLoader();
		SplitsLoader loader2 = new ApiSplitsLoader();
		SplitsLoader loader3 = new IexSplitsLoader();
		CachedSplitsLoader loader4 = new CachedSplitsLoader();
		
		// The default tries the cache first, then the network sources. The array order below does
		// not matter, because lookup goes by name.
		List splitsLoaderOrder = (List) JsonConverter.deserialize(
                AppProperties.getStringOrDefault("splitsLoadersOrder.v2", "[\"CachedSplitsLoader\",\"SSApiSplitsLoader\",\"YahooFinanceSplitsLoader\",\"IexSplitsLoaderV1\"]"));
		
		loadWithLoaders(s, callback, Arrays.asList(new SplitsLoader[] {loader2, loader1, loader3, loader4}), splitsLoaderOrder);
	}
	
	public static void loadWithLoaders(Symbol s, SplitsCallback callback, List loaders, List loaderOrder) {
		Log.i("SplitsLoader", "loadSplitsForSymbol_callback_loaders: ");
		
		// Callbacks made by runLoaders come from whatever thread executeAsync runs this lambda on,
		// not necessarily the caller's thread.
		StockSpyApp.getInstance().executeAsync(() -> {
				runLoaders(s, loaders, callback, loaderOrder);
		});		
	}

	public SplitsCallback getCallback() {
		return callback;
	}

	public void setCallback(SplitsCallback callback) {
		this.callback = callback;
	}

	public void setLoaders(ArrayList loaders) {
		this.loaders = loaders;
	}

}
