/*
 * Streams live quotes for a bounded set of watchlist symbols over one long-lived HTTP connection
 * and applies them to Symbol objects. updateSymbols picks the set, and start launches a background
 * thread that runs runStream. runStream builds the URL from symbolList, reads text in chunks and
 * passes it to parseStreamText, which pulls out JSON blocks, applies each symbol's map through
 * updateQuote and publishes a PricesUpdateNotification. A reading loop keeps going only while its
 * thread is the current streamThread. A failure sets backoffUntil, and until then start refuses
 * and matches returns false.
 */
package app.data2;

import android.os.Process;
import android.util.Log;

import app.core.EventBus;
import app.core.JsonConverter;
import app.core.NumberUtils;
import app.core.UserAgent;

import app.format.LogText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.feed.AppProperties;
import app.feed.Symbol;
import app.feed.WatchlistStore;

public class QuoteStreamer implements RowFilter
{
  /**
   * Created eagerly, so the exchange sets below are read from AppProperties when the class loads.
   */
  private static QuoteStreamer instance = new QuoteStreamer();
  /**
   * Null means no backoff. Only the catch in runStream sets it, to a moment in the future.
   */
  private Date backoffUntil;
  /**
   * Set true by start before the thread runs, and false at end of stream, on error, or when
   * updateSymbols changes the set.
   */
  private boolean streaming;
  /**
   * Only startThread increments this, giving each thread a distinct name suffix.
   */
  private static int threadCounter;
  /**
   * The one thread allowed to keep reading. Each runStream loop compares itself against it on
   * every pass.
   */
  private Thread streamThread;


  /**
   * Returns null if URL construction fails.
   */
  private URL buildUrl()
  {
    StringBuffer buffer = new StringBuffer();

    // Takes a snapshot, because updateSymbols may swap symbolList while this runs.
    Symbol[] symbols = (Symbol[]) symbolList.toArray(new Symbol[0]);
    for (int q = 0; q < symbols.length; ++q)
    {
      // Joins symbols with commas in list order, so [A, B] becomes "A,B".
      if (q != 0)
        buffer.append(",");

      if (AppProperties.getBoolean("yQuoteStream.url.file.urlEncodeSymbolParam", false))
        buffer.append(symbols[q].getEncodedUrlKey());
      else
        buffer.append(symbols[q].getSymbolCode());
    }
    String protocol = AppProperties.getStringOrDefault("yQuoteStream.protocol", "https");
    String host = AppProperties.getStringOrDefault("yQuoteStream.host.pattern", "streamerapi.finance.yahoo.com");

    // The default pattern has two %s slots: the joined symbols and the current time in
    // milliseconds. It also embeds six key fields, so changing those fields changes the requested
    // data. A configured pattern gets the same two arguments.
    String file = String.format(AppProperties.getStringOrDefault("yQuoteStream.file.pattern", "/streamer/1.0?s=%s&k="
                                + priceKey + "," 
                                + bidKey + "," 
                                + sizeKey + "," 
                                + openKey + "," 
                                + lowKey + ","
                                + timeKey + "&r=0&callback=parent.yfs_u1f&mktmcb=parent.yfs_mktmcb&gencallback=parent.yfs_gencb&region=US&lang=en-US&localize=0&mu=1&ts=%s&dp=1"), buffer.toString(), Long.toString(new Date().getTime()));

    try
    {
      return new URL(protocol, host, file);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    return null;
  }


  public static QuoteStreamer getInstance()
  {
    return instance;
  }


  // Handles every complete script block in the text and returns the part not yet handled
  private String parseStreamText(String text)
  {
    Logger2.verbose(text); 
    int position = 0;
    // For text holding one full block and the start of a second, the first block is applied,
    // position moves past its end tag, the second end tag is missing, and the loop returns the
    // rest from that point. runStream then prepends this to the next chunk.
    for (;;)
    {
      // Both tags are read from properties on each pass, so configured values replace the script
      // wrapper defaults.
      String startTag = AppProperties.getStringOrDefault("ystreamJsonStartTag", "<script>try{parent.yfs_u1f(");

      int startIndex = text.indexOf(startTag, position);
      if (startIndex > -1)
      {
        String endTag = AppProperties.getStringOrDefault("ystreamJsonEndTag", ");}catch(e){}</script>");


        // Searches from the start tag, so an end tag that comes before it is not matched.
        int endIndex = text.indexOf(endTag, startIndex);
        if (endIndex > -1)
        {
          String jsonText = text.substring(startIndex + startTag.length(), endIndex);

          Object result = JsonConverter.deserialize(jsonText);
          // A block that does not decode to a Map is skipped, but position still moves past it.
          if( result instanceof Map )
          {
            Map mapData = (Map)result;
            Object[] keys = mapData.keySet().toArray();

            HashSet updatedSymbols = new HashSet();
            boolean modified = false;
            for( Object keyObj : keys )
            {
              Object value = mapData.get( keyObj );
              // Only entries with a String key and a Map value are applied.
              if( keyObj instanceof String && value instanceof Map )
              {
                Map info = (Map)value;
                String symbolName = (String)keyObj;
                updateQuote(info, symbolName);
                modified = true;
                updatedSymbols.add(symbolName);
              }
            }
            if( modified )
            {
              // Published once per block, carrying the set of every symbol name updated in it.
              EventBus.getInstance().publish( "PricesUpdateNotification", SymbolListQuoteFetcher.class, updatedSymbols );
            }
          }
          // Moving past the end tag stops the next search from finding the same block again.
          position = endIndex + endTag.length();

        }
        else
        {
          Log.v("STD", "Couldn't find endIndex of stream tag");
          break;
        }
      }
      else
      {
        Logger2.verbose("Couldn't find start of stream tag");
        break;
      }
    }

    return text.substring(position);

  }


  
  /**
   * buildUrl requests six of these keys and updateQuote reads five. They are public, non-final
   * instance fields, so changing one on the singleton changes both the request and the parsing.
   */
  public String
    priceKey = "l84",
    bidKey = "c63",
    timeKey = "t53",
    prevCloseKey = "p43",
    tradeTimeKey = "t54",
    highKey = "l86",
    changeKey = "c85",
    changePercentKey = "c64",
    closeKey = "c86",
    askKey = "p44",
    sizeKey = "v53",
    volumeKey = "v00",
    lowKey = "g00",  
    openKey = "h00", 
    bidSizeKey = "l10",
    askSizeKey = "a00",
    dayHighKey = "b00",
    dayLowKey = "j10",
    yearHighKey = "a50",
    yearLowKey = "b60",
    marketCapKey = "b30",
    
    peRatioKey = "o50",
    epsKey = "z03",
    dividendKey = "z04",
    exchangeKey = "b20",
    currencyKey = "o40",
    marketStateKey = "z05",
    lastTradeKey = "z07",  
    
    statusKey=  "h01",
    nameKey = "g01",
    symbolKey = "h02",
    sectorKey = "g11",
    typeKey = "t10",
    

    timestampKey = "t50",   
    sessionKey = "t51",  
    
    extendedPriceKey = "l90",
    extendedChangeKey = "l91",  
    
    preMarketKey = "c10",
    postMarketKey = "c81",
    regularMarketKey = "c60",

    currentKey = "z02",
    previousKey = "z08",
    nextKey = "p20",
    minKey = "c82",
    maxKey = "p40",
    limitKey = "p41",
    
    volumeAvgKey = "z09";



  /**
   * Names that WatchlistStore does not find are ignored. Values are cast to String, so any other
   * type throws and the exception reaches runStream's catch, which starts a backoff.
   */
  private void updateQuote( Map info, String symbolName )
  {
    if( Log.isLoggable("STD", Log.VERBOSE) )
      Log.v("STD", "" + symbolName + " " + info);

    Symbol theSymbol = WatchlistStore.getInstance().findSymbol(symbolName);
    Date now = new Date();


    if( theSymbol != null )
    {
      boolean updatedPrices = false;
       
      Object tmp = info.get( priceKey );
      if( tmp != null )
      {
        double newPrice = NumberUtils.parseDouble((String)tmp);
        double prevPrice = theSymbol.getPrice();
        theSymbol.setPrice(newPrice, now);
        // Keeps the old price as prevClose. A move from 10 to 10.5 gives prevClose 10. If the old
        // price was 0, prevClose becomes the new price.
        theSymbol.setPrevClose( prevPrice == 0 ? newPrice : prevPrice );
        updatedPrices = true;
      }

      tmp = info.get( bidKey );
      if( tmp != null )
      {
        double newPrice = NumberUtils.parseDouble((String)tmp);
        theSymbol.setChange(newPrice, now);
      }


      tmp = info.get( sizeKey );
      if( tmp != null )
      {
        // Commas are stripped before parsing, so "1,234,567" becomes 1234567.
        long theVolume = NumberUtils.parseLong( LogText.removeAll( (String)tmp, "," ));
        theSymbol.setVolume(theVolume, now);
      }

      // The value under openKey is stored as the high, and the value under lowKey as the low.
      Object highValue = info.get( openKey );
      if( highValue != null )
      {
        theSymbol.setHigh(NumberUtils.parseDouble((String)highValue), now);
      }

      Object lowValue = info.get( lowKey );
      if( lowValue != null )
      {
        theSymbol.setLow(NumberUtils.parseDouble((String)lowValue), now);
      }

      // Runs only when this message had a price but no high, so high 10 and price 10.5 give high
      // 10.5. The low check compares against getDayLow.
      if( updatedPrices && highValue == null && theSymbol.getPrice() > theSymbol.getHigh() )
        theSymbol.setHigh(theSymbol.getPrice(), now);

      if( updatedPrices && lowValue == null && theSymbol.getPrice() < theSymbol.getDayLow() )
        theSymbol.setLow(theSymbol.getPrice(), now);

      // Derives the open when none is set. Price 105 with change 5 gives open 100.
      if( theSymbol.getOpen() <= 0 && theSymbol.getPrice() > 0 )
      {
        theSymbol.setOpen(theSymbol.getPrice() - theSymbol.getChange(), now);
      }

      // Read only to write a log line.
      tmp = (String)info.get( "lt" );
      if( tmp != null )
      {
        Log.v("STD", "yStreamer lastTradeTime != null" ); 
      }

      // Timestamps are updated only when both price and open are positive.
      if( theSymbol.getPrice() > 0 && theSymbol.getOpen() > 0 )
      {
        Date theDate = new Date();
        theSymbol.setPricesLastUpdated(theDate);
        theSymbol.setPricesLastUpdated(theDate);

        theSymbol.setLastTradeTime(theDate, now);
      }  
      else
      {
        Log.v("STD", "yStreamer didn't update prices");
      }  


      // Saves whenever the symbol is found, even if no field was present.
      theSymbol.saveQuoteAsync();


      if (updatedPrices)
        theSymbol.refreshDisplayText();
    }
  }




  /**
   * streamThread is assigned before start, so the new thread sees itself as current in runStream's
   * check.
   */
  private void startThread()
  {
    Log.v("STD", "startStreamer");

    streamThread = new Thread( new Runnable()
        {
          public void run()
          {
            Process.setThreadPriority( Process.THREAD_PRIORITY_BACKGROUND );

            runStream();
          }
        }, "yStreamerThread-" + threadCounter++ );

    streamThread.start();

  }




  @Override
  public boolean matches(Symbol s)
  {
    if( s.getPrice() == 0 )
      return false;
         
    // Accepts nothing while stopped or in backoff.
    if( isStreaming() == false || isInBackoff() )
    {
      return false;
    }

    if( ( symbols != null ) && isStreaming() && !s.isPriceStale() )
    {
      HashSet localSymbols;
      
      // Reads symbols under the same lock that updateSymbols uses to replace it.
      synchronized (this)
      {
        localSymbols = symbols;
      }
      
      if( localSymbols != null )
        return localSymbols.contains(s);
    }
    // Stale prices fall through to REJECT_ALL.
    return RowFilter.REJECT_ALL.matches(s);
  }
  
  

    
 
  /**
   * Returns true only if a new thread was launched. The backoff has already expired here, so
   * clearing it is safe. streaming is set before the thread starts so runStream's first check
   * passes.
   */
  public boolean start()
  {
    if( streaming == false && isInBackoff() == false )
    {
      backoffUntil = null;
      setStreaming( true );
      startThread();
      return true;
    }
    return false;
  }



  
  public boolean isInBackoff()
  {
    // Copies the field to a local, so the null check and the comparison see the same value.
    Date until = backoffUntil;
    return until != null && until.after(new Date());
  }


  
  public boolean isStreaming()
  {
    return streaming;
  }



  public void setStreaming(boolean aStreaming)
  {
    streaming = aStreaming;
  }


  private HashSet symbols = new HashSet();
  private List symbolList = new ArrayList();
  /**
   * Parsed from a JSON list property, with ["US"] as the default. A value that is not a list
   * throws while the singleton is being built.
   */
  private HashSet includedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("yStreamer.includedExchanges", "[\"US\"]")));
  private HashSet excludedExchanges = new HashSet((List) JsonConverter.deserialize(AppProperties.getStringOrDefault("yStreamer.excludedExchanges", "[]")));


  public void updateSymbols( List primaryList, List secondaryList )
  {
    // The symbol cap defaults to 20. computeSymbolSet also receives the current set.
    int streamLength = NumberUtils.parseInt( AppProperties.getStringOrDefault( "yStream.maxSymbolCount", "20" ));
    List newSymbols = SymbolSetFilter.computeSymbolSet( primaryList, secondaryList, symbols, includedExchanges, excludedExchanges, streamLength );

    HashSet newSymbolsHashSet = new HashSet(newSymbols);

    // Compared as sets, so a change of order alone does not restart the stream.
    if (!symbols.equals(newSymbolsHashSet))
    {
      if( Log.isLoggable("STD", Log.VERBOSE) )
      {
        Log.v("STD", "yStreamer symbols changed");
        Log.v("STD", "old: " + symbols );
        Log.v("STD", "new: " + newSymbolsHashSet );
      }


      synchronized (this)
      {
        symbols = newSymbolsHashSet;
        symbolList = newSymbols;
      }



      // This flag does not stop the running loop, which never reads it. It only lets start start
      // a new thread, and that replaces streamThread and makes the old thread quit.
      setStreaming( false );
    }
  }




  

  public void runStream()
  {
    // A thread started after updateSymbols cleared the flag, or with an empty list, ends at once.
    if( streaming == false )
    {
      return;
    }  

    List currentList = symbolList;
    if( currentList == null || currentList.size() == 0 )
    {
      return;
    }

    InputStream stream = null;
    BufferedReader reader = null;
    HttpURLConnection connection = null;


    URL theUrl = null;
    // A chunk may cut a block in two, so leftover text is kept in unhandledText.
    char[] buffer = new char[1024];
    try
    {
      theUrl = buildUrl();
      connection = null;

      if( Log.isLoggable("STD", Log.VERBOSE) )
        Log.v("STD", "yStreamer connecting... " + theUrl );

      connection = (HttpURLConnection)ProxyHelper.openConnection( theUrl );

      // A failure to set the User-Agent is logged and the connection still goes ahead.
      try
      {
        connection.setRequestProperty("User-Agent", UserAgent.get() );
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }  

      // Both timeouts are in milliseconds and default to 50 seconds. A stream silent that long
      // throws and leads to a backoff.
      connection.setReadTimeout(NumberUtils.parseInt(AppProperties.getStringOrDefault("yStreamer.setReadTimeout", "50000")));
      connection.setConnectTimeout(NumberUtils.parseInt(AppProperties.getStringOrDefault("yStreamer.setConnectTimeout", "50000")));


      stream = connection.getInputStream();
      boolean interrupted = false;
      reader = new BufferedReader(new InputStreamReader(stream));

      String unhandledText = "";
      for(;(reader != null);)
      {
        // Once start has replaced streamThread, this old loop closes its connection and quits. It
        // does not set streaming or backoff.
        interrupted = Thread.currentThread() != streamThread;
        if( interrupted )
        {
          connection.disconnect();
          reader.close();
          reader = null;
          break;
        }    

        int charsRead = reader.read(buffer); 
        if( charsRead != -1 )
        {
          String textRead = new String(buffer, 0, charsRead );
          if( Log.isLoggable("STD", Log.VERBOSE) )
          {
            Log.v("STD", "yStreamer quotestream: " + textRead);
            if( unhandledText.length() > 0 )
              Log.v("STD", "UnhandledText: " + unhandledText);
          }  
          unhandledText = unhandledText + textRead;

          // the existing unhandledText plus the new samples
          unhandledText = parseStreamText(unhandledText);

          // Waits 100 ms between reads. An interrupt here throws and leads to a backoff.
          Thread.sleep(100);
        }
        else
        {
          // End of stream stops cleanly, with no backoff, so start may run again at once.
          connection.disconnect();
          reader.close();
          reader = null;
          setStreaming(false);
          break;
        }  


      }
    }
    catch(Exception e )
    {
      // Backoff ends at now plus retryWaitTimeSeconds (default 30). After an error at 10:00:00,
      // start refuses until 10:00:30.
      Calendar cal = Calendar.getInstance();
      cal.setTime( new Date() );

      cal.add( Calendar.SECOND, Integer.parseInt( AppProperties.getStringOrDefault( "yStream.retryWaitTimeSeconds", "30" ) ) );
      backoffUntil = cal.getTime();


      e.printStackTrace();
      // The reader may already be closed and set to null, or never opened. Errors while closing
      // are only logged.
      if( reader != null )
      {
        try
        {
          reader.close();
        }
        catch(Exception closeError)
        {
          closeError.printStackTrace();
        }
      }
      if( connection != null )
        connection.disconnect();
      // Clearing streaming lets start succeed again once backoffUntil has passed.
      setStreaming(false);
    }
  }




}
