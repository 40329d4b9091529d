/*
 * Counts the recent news for one symbol's list entry once all of that symbol's feeds have reported
 * back, then tells the UI. Each onLoaded or onError call starts a low-priority thread that takes
 * the shared database lock and calls handleResult, which advances the entry's index. When the
 * index reaches the size of the symbol's feed list, handleResult queries the stored news, merges
 * duplicates and sets the entry's count. setFeed, setSymbolSync and setUiCallback must be called
 * before any result arrives, since handleResult uses all three.
 */
package app.feed;

import android.os.Process;
import android.util.Log;

import app.core.ActivityHolder;
import app.core.DateUtils;

import db.sqlite.SqliteResultSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class NewsSyncHandler
	implements LoadCallback
{
	private RecentNewsSync uiCallback;

	private ListEntry symbolFeed;

	private SyncState syncState;

	public NewsSyncHandler()
	{

	}

	/**
	 * Errors are handled the same way as loads, so a failed feed still advances the index and
	 * cannot stall completion.
	 */
	@Override
	public void onError(Exception ex, final Feed feed)
	{
		Thread thread = new Thread(new Runnable()
			{

				public void run()
				{
					synchronized (DatabaseHolder.getDatabase())
					{
						// Priority 10 is Android's background thread level.
						Process.setThreadPriority(10);
						NewsSyncHandler.this.handleResult(feed);
					}
				}

			}, "NewsSync.handleRes");
		thread.start();

	}

	@Override
	public void onLoaded(final Feed feed, ArrayList items)
	{
		Thread thread = new Thread(new Runnable()
			{

				public void run()
				{
					synchronized (DatabaseHolder.getDatabase())
					{
						Process.setThreadPriority(10);
						NewsSyncHandler.this.handleResult(feed);
					}
				}

			}, "NewsSync.handleRes");
		thread.start();

	}

	public ListEntry getFeed()
	{
		return symbolFeed;
	}

	public SyncState getSymbolSync()
	{
		return syncState;
	}

	public void handleResult(final Feed feed)
	{
		boolean allFinished = false;
		// When the sync is idle, nothing is counted or reported.
		if (//
			getSymbolSync().isIdle())
		{
			return;
		}

		// The increment and the finish test run under this handler's lock so that two result
		// threads cannot both see the same index; with three feeds and the index starting at 0,
		// the third result raises it to 3 and finishes.
		synchronized (this)
		{
			getFeed().setIndex(getFeed().getIndex() + 1);

			if (getFeed().getSymbol().getTradeList().size()==0 || //
						getFeed().getIndex()==getFeed().getSymbol().getTradeList().size())
			{
				allFinished = true;
			}
		}

		ListEntry syncSymbolFeed = symbolFeed;
		if (syncSymbolFeed != null && //
			syncSymbolFeed.getSymbol() != null)
		{

			Log.i("SymbolNewsSyncHandler", "Handle result for: " + symbolFeed.getSymbol().getRootSymbol() + " allFeeds: " + allFinished);
		}

		if (allFinished)
		{
			// If the sync is already complete, the entry goes to the UI as it is, with no query.
			if (syncState.isComplete())
			{
				final ListEntry feedx = getFeed();
				ActivityHolder.getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							uiCallback.onFeedProcessed(feedx);
						}
					});
			}
			else
			{
				Log.i("StdLog", String.format(">>>>>>>>>>>>Loaded all feeds for symbol %s", getFeed().getSymbol().getSymbolCode()));
				// don't show old news items..			
				Date dateLimit = //
					DateUtils.secondsFromNow(-4320/* minutes*/ * 60);
				ArrayList feedNewsItems = new ArrayList(10);
				// Maps each feed id to its feed so every row can be linked to the feed object it
				// came from.
				HashMap feedHash = new HashMap(10);
				for (int index = 0; index<getFeed().getSymbol().getTradeList().size(); index++)
				{
					Feed feedx = (Feed) getFeed().getSymbol().getTradeList().get(index);
					feedHash.put(new Integer(feedx.getFeedId()), feedx);
				}

				FeedNewsItem fni = null;
				synchronized (DatabaseHolder.getDatabase())
				{

					// Joins the symbol's feeds to their news and keeps only rows that are not
					// duplicates or are the kept copy of a duplicate set (duplicateid equal to the
					// row's own id), newest first.
					SqliteResultSet newsret = //
						DatabaseHolder.//
							getDatabaseWrapper().query(
								"SELECT ni.title, ni.pubdate, ni.read, ni.newsitemId, fni.feedid, fni.feednewsid, fni.version" + //
									" FROM newsitem ni, symbolfeed sf," + //
									" feednewsitems fni" + //
									" where sf.symbolid=?" + " AND sf.feedid=fni.feedid" + //
									" AND fni.newsitemid=ni.newsitemid" + //
									" AND (fni.duplicateid=0 OR fni.duplicateid=fni.feednewsid)" + //
									" AND ni.pubdate>?" + " ORDER BY ni.pubdate DESC", new Integer(getFeed().getSymbol().getRowId()), dateLimit);
					try
					{
						while (newsret.next())
						{
							NewsItem tempNI = //
								new NewsItem(newsret.getInt("newsitemid"));
							tempNI.setTitle(newsret.getString("title"));
							tempNI.setPubDate(newsret.getDate("pubdate"));
							tempNI.setReadFlag(newsret.getBoolean("read"));
							fni = new FeedNewsItem(tempNI, //
								(Feed) feedHash.get(new Integer(newsret.getInt("feedid"))));
							fni.setOrder(newsret.getInt("version"));
							fni.setPriority(newsret.getInt("feednewsid"));
							feedNewsItems.add(fni);
						}
					}
					catch (Exception ex)
					{
						Log.e("STD", "Error syncing news", ex);

					}
					finally
					{
						newsret.close();
					}
				}

				long b4 = new Date().getTime();
				try
				{
					feedNewsItems = FeedNewsItem.consolidateDuplicates(feedNewsItems);
				}
				catch (Exception ex)
				{
					Log.i("StdLog", String.format("Exception %s", ex));
				}
				long af = new Date().getTime();
				Log.i("StdLog", String.format(">>>consolidateDuplicateFeedNewsItems took %d seconds", af - b4));

				// 720 minutes is twelve hours, the window that the entry's count covers.
				final Date thresholdDate = //
					DateUtils.secondsFromNow(-720/* minutes*/ * 60);
				ArrayList results = new ArrayList(10);
				// fni is set only when the query returned at least one row.
				if (fni != null)
				{
					Iterator iter = feedNewsItems.iterator();
					while (iter.hasNext())
					{
						FeedNewsItem feednewsitem;
						// Date.compareTo returns 1 when the threshold is later than the pub date,
						// so the loop stops at the first item older than twelve hours; with
						// newest-first order, the count is the leading run of recent items.
						if (thresholdDate.compareTo((feednewsitem = //
										(FeedNewsItem) iter.next()).getNewsItem().getPubDate())==1/*after*/)

						{
							break;
						}
						else
						{
							results.add(feednewsitem);
						}
					}
				}
				getFeed().setCount(results.size());

				final ListEntry feedx = getFeed();
				ActivityHolder.getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							uiCallback.onFeedProcessed(feedx);
						}
					});

				Log.i("StdLog", String.format("Finished %s", getFeed().getSymbol().getSymbolCode()));

			}

		}

	}

	public void setFeed(ListEntry feed)
	{
		symbolFeed = feed;
	}

	public void setSymbolSync(SyncState symbolSync)
	{
		syncState = symbolSync;
	}

	public void setUiCallback(RecentNewsSync callback)
	{
		uiCallback = callback;
	}

}
