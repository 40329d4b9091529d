package app.data;

import android.util.Log;

import app.core.ActivityHolder;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;

import app.feed.DatabaseHolder;
import app.feed.DatabaseProvider;
import app.feed.Symbol;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.feed.WatchlistStore;

import app.ui2.Trade;
import app.ui2.TradeLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Mirrors all stored trades as a JSON document holding an "allTrades" list and a fixed
 * "schemaVersion".
 */
public class TradesDocument implements Document {

	@Override
	public String getContents(String name) {
		return JsonConverter.serialize(currentTradesMap());
	}

	@Override
	public boolean loadContents(String contents, String name) {
		if (contents.length() <= 0)
			return true; //nothing to do
		Map newDict = (Map) JsonConverter.deserialize(contents);
		// A null parse result is treated as success and changes nothing.
		if (newDict == null) return true;
		// Check if currently same
		List<Trade> current = TradeLoader.getInstance().readAllTrades();
		// An exact match with the current trades skips the database work and the reload.
		if (newDict.equals(toTradesMap(current))) {
			// Nothing to do, no change
			return true;
		}

		// make sets of values for existing and new trades
		HashSet<Trade> oldTrades = new HashSet<Trade>(current);
		List<Map> newTradeDicts = (List<Map>) newDict.get("allTrades");
		ArrayList<Trade> newTradeList = new ArrayList<Trade>();
		for (Map tradeDict : newTradeDicts) {
			// create trades
			Trade t = new Trade();
			Symbol sym_ = WatchlistStore.getInstance().findSymbol((String) tradeDict.get("symbol"));
			SymbolGroup group_ = SymbolGroupManager.getInstance().findGroupById(NumberUtils.toInt((Number) tradeDict.get("groupid")));
			// A trade whose symbol or group cannot be resolved is dropped, so an equal existing
			// trade stays in oldTrades and is deleted below.
			if (sym_ == null || group_ == null) {
				Log.i("TradesJson", "loadFromContents_ofType_error: Missing symbol or group: " +
						sym_ + " group: " + group_);
				continue;
			}
			t.setSymbol(sym_);
			t.setGroup(group_);
			t.load(tradeDict);
			// Matching relies on Trade equality. Each match is removed once, so a second equal
			// entry in the document is inserted as a new trade.
			if (oldTrades.contains(t)) {
				// keep trade
				oldTrades.remove(t);
			} else {
				// add trade
				newTradeList.add(t);
			}
		}
		// delete all remaining old trades
		// insert all new trades
		// These all happen in one transaction
		synchronized (DatabaseHolder.getDatabase()) {
			// Deletes run before inserts in one transaction. Any exception rolls both back and
			// false is returned without a reload.
			try {
				DatabaseProvider.getInstance().getSqlDb().beginTransaction();
				for (Trade t : oldTrades) {
					// delete
					t.delete();
				}
				for (Trade t : newTradeList) {
					// add new trades
					t.save();
				}
				DatabaseProvider.getInstance().getSqlDb().commitTransaction();
			}
			catch (Exception ex) {
				DatabaseProvider.getInstance().getSqlDb().rollbackTransaction();
				Log.e("TradesJson", "loadContents: failed to apply trades", ex);
				return false;
			}
		}
		// reload trades
		new Thread(() -> finishReload()).start();
		return true;
	}

	/**
	 * Runs off the UI thread at background priority; views are notified on the UI thread only
	 * after the reload.
	 */
	private void finishReload() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		TradeLoader.getInstance().loadAllTrades();
		ActivityHolder.getActivity().runOnUiThread(() -> notifyReloaded());
	}

	/** Should be called on the UI thread to notify any views */
	private void notifyReloaded() {
		// notify this happened
		postReloadedNotification();
	}

	@Override
	public boolean handleChange(HashMap change) {
		return false;
	}

	public Map currentTradesMap() {
		List<Trade> currentTrades = TradeLoader.getInstance().readAllTrades();
		return toTradesMap(currentTrades);
	}

	public Map toTradesMap(List<Trade> currentTrades) {
		HashMap retval = new HashMap();
		retval.put("allTrades", currentTrades);
		retval.put("schemaVersion", "1.0");
		return retval;
	}

	public void postReloadedNotification() {
		EventBus.getInstance().publish("TradesReloadedNotification", this);
	}
}
