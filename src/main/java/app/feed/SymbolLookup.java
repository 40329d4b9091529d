/*
 * Looks up stock symbols for a typed query by calling remote lookup services in a configured order
 * on a background thread, and passes the first successful list to the listener on the UI thread.
 * lookup records the encoded query as lastQuery and starts runAllLookups, which tries each named
 * method until one returns true. Each query method builds a URL, turns the JSON ResultSet.Result
 * rows into Symbol objects with makeSymbol and calls deliverResults, which drops the list if a
 * newer query has replaced lastQuery. setListener must be called before lookup, since both results
 * and empty notices go straight to it.
 */
package app.feed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.Html;
import android.util.Log;

import app.core.ActivityHolder;
import app.core.JsonConverter;
import app.core.StringLoader;
import app.core.UrlCodec;

import api.splits.StockSpyApi;

import app.text.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SymbolLookup
{
	/**
	 * Encoded form of the newest query, or empty after a blank one; it is read and written under
	 * this object's lock.
	 */
	private String lastQuery;

	/**
	 * Method names, matched against the lookupMethods keys and tried in this order.
	 */
	private List lookupOrder;

	private LookupListener listener;

	/**
	 * Maps method names to functions; a configured name with no entry here is skipped.
	 */
	private HashMap lookupMethods = new HashMap();

	public SymbolLookup()
	{
		// The setting is a comma-separated list of method names.
		setLookupOrder(Arrays.asList(StringUtil.split(chooseLookupApi(), ",")));
		lookupMethods.put("querySymbolLookupSSApi", (LookupMethod) (lookup, string) -> (lookup.querySsApi(string)));
		lookupMethods.put("queryYSymbolLookupApi", (LookupMethod) (lookup, string) -> (lookup.queryYahoo(string)));
		lookupMethods.put("querySymbolLookupApi", (LookupMethod) (lookup, string) -> (lookup.querySslookup(string)));
	}

	private String chooseLookupApi()
	{
		// A key ending in the device's country code takes precedence over the global key; the
		// global default lists only the querySymbolLookupSSApi method.
		String choice = AppProperties.getStringOrDefault("symbolLookupApiSel.v2." + Locale.getDefault().getCountry(), "");
		if (choice.length()>0)
		{
			return choice;
		}
		return AppProperties.getStringOrDefault("symbolLookupApiSel.v2", "querySymbolLookupSSApi");
	}

	private void notifyEmpty()
	{
		listener.onResults(new ArrayList());
	}

	private void runLookupInThread(String encodedUrl)
	{
		Process.setThreadPriority(10);

		runAllLookups(encodedUrl);
	}

	public String getLastQuery()
	{
		return lastQuery;
	}

	public Symbol makeSymbol(String symbolName, String symbolCompanyName)
	{
		Symbol symbol;
		// A symbol already in the watchlist is reused; any other symbol gets id -1 and a company
		// name with its HTML markup and entities decoded.
		if ((symbol = WatchlistStore.getInstance().findSymbol(symbolName)) != null)
		{
			return symbol;
		}
		else
		{
			return new Symbol(-1, symbolName, Html.fromHtml(symbolCompanyName).toString());
		}
	}
	
	public List getLookupOrder()
	{
		return lookupOrder;
	}
	
	// Avoid out-of-order misbehavior due to long latencies for some queries.
	public void deliverResults(final ArrayList results, String thisQuery)
	{
		synchronized(this) {
			// Results for an older query are discarded: if the user types A and then AB, a slow
			// reply for A that arrives after lastQuery became AB is dropped.
			if (! getLastQuery().equals(thisQuery)) {
				return;
			}
		
			ActivityHolder.getActivity().runOnUiThread(
					new Runnable()
					{
						public void run()
						{
							listener.onResults(results);
						}
					});
		}

	}

	public void lookup(String query)
	{
		// A blank query gives the listener an empty list on the UI thread, starts no thread and
		// resets lastQuery so results for older queries are dropped.
		if (StringUtil.trim(query).length()==0)
		{
			synchronized (this)	{
				setLastQuery("");
			}
			ActivityHolder.getActivity().runOnUiThread(this::notifyEmpty);

			return;
		}

		// A query equal to the last one starts no new thread.
		if (!query.equals(getLastQuery()))
		{
			String encodedUrl = UrlCodec.encode(query, "UTF-8");
			synchronized (this)	{
				// lastQuery is set before the thread starts so that deliverResults compares
				// against this query.
				setLastQuery(encodedUrl);
			}
			new Thread(() -> { runLookupInThread(encodedUrl); }).start();
		}

	}

	public void runAllLookups(final String encodedQuery)
	{
		boolean done = false;
		// Stops at the first method that returns true; a method that throws is logged and the next
		// one is tried.
		for (Iterator it = getLookupOrder().iterator(); it.hasNext() && !done; )
		{
			String method = (String) it.next();
			try
			{
				LookupMethod lookup;
				if ((lookup = (LookupMethod) lookupMethods.get(method)) != null)
				{
					done = lookup.query(this, encodedQuery);
					if (done)
					{
						Log.i("SymbolLookup", "SymbolLookup used: " + method);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("STD", "Couldn't query symbols", e);
			}
		}
		// When no method succeeds, an empty list is still delivered, subject to the same
		// stale-query check.
		if (!done)
		{
			deliverResults(new ArrayList(), encodedQuery);
		}

	}

	public boolean querySslookup(final String encodedQuery) throws PackageManager.NameNotFoundException, MalformedURLException
	{
		// The same flag also gates querySsApi.
		if (!AppProperties.getBoolean("sslookup.enabled", true))
		{
			return false;
		}

		Locale.getDefault();
		Context activity = ActivityHolder.getActivity();
		String pkgVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		String country = Locale.getDefault().getCountry();
		String url = StockSpyApi.getBaseUrl() + "/symbollookup?q=%s&country=%s&app=%s&v=%s";
		// An override URL pattern must take four %s values in the order query, country, app name,
		// version.
		URL url2 = new URL(String.format(AppProperties.getStringOrDefault("sslookup.url", url), encodedQuery, country, "ssandroid", pkgVersion));
		String s;
		if ((s = StringLoader.loadStringCoalesced(url2)) != null)
		{
			Object deserialized = JsonConverter.deserialize(s);
			// A reply that does not parse to a map returns false, so the next method is tried.
			if (deserialized instanceof Map)
			{
				ArrayList results = new ArrayList<>(10);
				// Each row must carry symbol and name strings.
				List result = (List) ((Map) ((Map) deserialized).get("ResultSet")).get("Result");
				for (Iterator iterator = result.iterator(); iterator.hasNext(); )
				{
					Map row = (Map) iterator.next();
					results.add(makeSymbol((String) row.get("symbol"), (String) row.get("name")));
				}
				deliverResults(results, encodedQuery);
				return true;
			}
		}
		return false;
	}

	public boolean querySsApi(final String encodedQuery) throws PackageManager.NameNotFoundException, MalformedURLException
	{
		if (!AppProperties.getBoolean("sslookup.enabled", true))
		{
			return false;
		}

		Locale.getDefault();
		Context activity = ActivityHolder.getActivity();
		String pkgVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		ExchangeRegistry sharedInstance = ExchangeRegistry.getInstance();
		Exchange selectedExchange;
		// True only when a selected exchange exists and its code is empty.
		boolean noExchangeSelected = ((selectedExchange = sharedInstance.getSelectedExchange()) != null && selectedExchange.getExchangeCode()
				.equals(""));
		boolean hasUsOnly = Symbol.hasUsOnly();
		
		// With the default settings only the last clause can be true, so the US limit applies when
		// no exchange is selected and Symbol.hasUsOnly is true; the ignore flag overrides
		// everything else, and the usLoc flag otherwise forces the limit.
		boolean limitResultsToUs = (AppProperties.getBoolean("SymbolLookup.ignloadTrades_queryBlockoreLoc", false)) ? false : (
				AppProperties.getBoolean("SymbolLookup.usLoc", false)
				|| (AppProperties.getBoolean("SymbolLookup.canAddUsLoc", true)
				&& ((AppProperties.getBoolean("SymbolLookup.limitUsIfHasOnlyUS", false)
				&& hasUsOnly) || (AppProperties.getBoolean("SymbolLookup.limitUsOnUsExchSel", false)
				&& noExchangeSelected) || 
				(AppProperties.getBoolean("SymbolLookup.lmtUsExSel.whenHasOnlyUS", true) && noExchangeSelected && hasUsOnly) )));

		String usOnly = limitResultsToUs ? "&loc=US" : "";

		String ssapiDefaultUrl = StockSpyApi.getBaseUrl() + "/symbollookup?q=%s&app=ssandroid&v=%s" + usOnly;
		// An override pattern takes two %s values, query and then version; the US parameter is
		// only appended to the default pattern.
		URL url = new URL(String.format(AppProperties.getStringOrDefault("ssapilookup.url", ssapiDefaultUrl), encodedQuery, pkgVersion));
		String str;
		if ((str = StringLoader.loadStringCoalesced(url)) == null)
		{
			return false;
		}
		else
		{
			Object deserialized = JsonConverter.deserialize(str);
			Map map;
			if (!(deserialized instanceof Map))
			{
				return false;
			}
			else
			{
				map = (Map) deserialized;
				ArrayList results = new ArrayList(10);
				for (Iterator iterator = 
					 ((List) ((Map) map.get("ResultSet"))
						.get("Result")).iterator(); 
					 iterator.hasNext(); )
				{
					Map row = (Map) iterator.next();
					results.add(makeSymbol((String) row.get("symbol"), (String) row.get("name")));

				}

				deliverResults(results, encodedQuery);

				return true;
			}
		}

	} // uses StockSpyApi

	public boolean queryYahoo(String yquery)
	{
		if (!AppProperties.getBoolean("ylookup.enabled", true))
		{
			return false;
		}
		String url = StockSpyApi.getBaseUrl() + "/symbollookup?q=%s&prefix=true";
		String lookupUrl = String.format(AppProperties.getStringOrDefault("ylookup.url", url), yquery);
		// The integer setting, 3 by default, is used for both timeouts passed to
		// loadStringWithTimeouts.
		double timeout = AppProperties.getInt("SymbolLookupYahoo.timeout", 3);
		String str;
		if ((str = StringLoader.loadStringWithTimeouts(lookupUrl, timeout, timeout)) == null)
		{
			return false;
		}
		else
		{
			// The reply may be wrapped in a callback call, so the configured prefix and suffix are
			// removed before parsing; an empty setting skips that step.
			String prefix = AppProperties.getStringOrDefault("ylookup.prefix", "YAHOO.util.ScriptNodeDataSource.callbacks(");
			if (prefix.length()!=0)
			{
				str = StringUtil.replace(str, prefix, "");
			}
			String suffix = AppProperties.getStringOrDefault("ylookup.suffix", ");");
			if (suffix.length()!=0)
			{
				str = StringUtil.replace(str, suffix, "");
			}
			Object deserialized;
			if (str != null && ((deserialized = JsonConverter.deserialize(str)) instanceof Map))
			{
				ArrayList results = new ArrayList(10);
				List result = (List) ((Map) ((Map) deserialized).get("ResultSet")).get("Result");
				for (Iterator it = result.iterator(); it.hasNext(); )
				{
					Map row = (Map) it.next();
					results.add(makeSymbol((String) row.get("symbol"), (String) row.get("name")));
				}
				deliverResults(results, yquery);

				return true;
			}
			return false;
		}
	} // uses StockSpyApi

	public void setListener(LookupListener listener)
	{
		this.listener = listener;
	}
	
	public void setLastQuery(String lastQuery)
	{
		this.lastQuery = lastQuery;
	}

	public void setLookupOrder(List lookupOrder)
	{
		this.lookupOrder = lookupOrder;
	}

	/**
	 * Common shape of the three query methods, so that they can be stored in lookupMethods and
	 * called by name.
	 */
	private interface LookupMethod
	{
		boolean query(SymbolLookup lookup, String string) throws PackageManager.NameNotFoundException, MalformedURLException;
	}
}
