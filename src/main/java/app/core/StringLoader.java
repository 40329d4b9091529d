/*
 * Fetches text over HTTP, reads and writes files as strings, and rewrites URLs from app
 * properties. Every network method ends in loadStringFromUrl, which derives a client with per-call
 * timeouts from the shared client and returns the body or null. loadStringCoalesced lets
 * concurrent callers for the same URL share one load through the static inflightRequests map and a
 * per-URL InflightRequest monitor. rewriteUrl is separate from loading and picks a replacement by
 * property lookups on the host, on host plus path, or on regex patterns.
 */
package app.core;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.splits.StockSpyApi;
import app.data2.Logger2;
import app.feed.AppProperties;
import app.format.LogText;

public abstract class StringLoader {


  /**
   * Maps a URL string to the load now running for it, and is guarded by synchronizing on the map
   * itself. An entry exists only while its leader is loading.
   */
  private static final HashMap<String, InflightRequest> inflightRequests
  = new HashMap<String, InflightRequest>();
  
  /**
   * Defaults are in seconds and are read from app properties once, at class load. A non-numeric
   * value fails class initialization.
   */
  public static double defaultConnectionTimeoutSec = Double.parseDouble(
    AppProperties.getStringOrDefault("HttpClient.connectionTimeOutSec", "10.0"));
  
  public static double defaultSocketTimeoutSec = Double.parseDouble(
    AppProperties.getStringOrDefault("HttpClient.socketTimeoutSec", "10.0"));

  /**
   * Sent as the Accept header on every request.
   */
  public static String standardAccept = AppProperties.getStringOrDefault(
                         "StringLoadingUtil.standardAccept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9");


  /**
   * Returns the response body, or null when the call fails or when throwForNon200 is set and the
   * status is not 200. Failures are logged and never thrown.
   */
  public static String loadStringFromUrl(
      String urlString,
      double connectionTimeoutSec,
      double socketTimeoutSec,
      boolean throwForNon200,
      String userAgent) 
  {
    long tFetchStart = System.currentTimeMillis();


    String string = null;

    // Copies the shared client with per-call limits, converting seconds to nanoseconds (10.0
    // becomes 10,000,000,000). The socket timeout is used as a call timeout, which bounds the
    // whole request.
    OkHttpClient client = StockSpyApi.getClient().newBuilder()
      .connectTimeout((long)(connectionTimeoutSec*1000000000), TimeUnit.NANOSECONDS)
        .callTimeout((long)(socketTimeoutSec*1000000000), 
            TimeUnit.NANOSECONDS).build();
      
    // try-with-resources closes the response on every exit path.
    try (Response response = client.newCall(
      new Request.Builder()
          .header("User-Agent", userAgent)
          .header("Accept", standardAccept)
          .url(urlString)
          .build()).execute())
    {
      ResponseBody body = response.body();
      if (body != null) 
      {
        // The body is read before the status check, so it is consumed even when the result is then
        // discarded.
        string = body.string();

      }
      
      if (throwForNon200 && response.code() != 200)
      {
        return null;

      }
      long tFetchEnd = System.currentTimeMillis();
      double elapsed = (tFetchEnd - tFetchStart) / 1000.0;
      Logger2.logInfo("StrLoadUtil", "getString took: " + elapsed + " url:" 
          + urlString
          + " body: "
          + LogText.truncate(string, 50));
      return string;
      
    }
    catch (Throwable t) 
    {
      // Catches Throwable, including timeouts and malformed URLs, so callers only ever see null.
      Logger2.logErrorWithThrowable("StrLoadUtil", "Failed stringWithContentsOfUrl " + urlString, t);
      
    }
    return null;
  }

  /**
   * Returns the whole file as text, or null on any error. No charset is passed to the copy, so the
   * platform default applies.
   */
  public static String readFileToString(String path)
  {
    try
    {
      FileInputStream fis = new FileInputStream(new File(path));
      StringWriter sw = new StringWriter();
      try {
        org.apache.commons.io.IOUtils.copy(fis, sw);
      } finally {
        // Closed in finally so the stream is released even if copying fails.
        fis.close();
      }
      String result = sw.toString();
      sw.close();
      return result;

    }
    catch (Exception x)
    {
      return null;

    }
  }

  public static String loadStringWithSslDebug(String url)
  {
    // Sets a process-wide system property on each call; it is not scoped to this request.
    System.setProperty("javax.net.debug", "ssl,handshake");
    return loadStringWithTimeouts(url, defaultConnectionTimeoutSec, defaultSocketTimeoutSec);

  }

  public static String loadStringWithTimeouts(
    String urlString, double connectionTimeoutSec, double readDataTimeoutSec) 
  {
    // Always passes false for throwForNon200, so the body of an error response is returned as
    // well.
    return loadString(urlString, connectionTimeoutSec, readDataTimeoutSec, false);

  }

  public static String loadString(
      String urlString,
      double connectionTimeoutSec,
      double readDataTimeoutSec,
      boolean throwForNon200) 
  {
    return loadStringFromUrl(urlString, connectionTimeoutSec, readDataTimeoutSec, throwForNon200,
      UserAgent.getUserAgent());

  }
  
  public static String loadStringWithUserAgent(
      String urlString,
      String userAgent) 
  {
    return loadStringFromUrl(urlString, defaultConnectionTimeoutSec, 
        defaultSocketTimeoutSec, 
        false,
        userAgent);

  }

  /**
   * Loads a URL so that concurrent callers for the same address share one fetch. The first caller
   * becomes the leader and loads; later callers wait on the same InflightRequest and return its
   * result. When StrLoading.combineInflightUrl is false, each call loads on its own.
   */
  public static String loadStringCoalesced(URL url) 
  {
    if (!AppProperties.getBoolean("StrLoading.combineInflightUrl", true)) {

      Log.i("StrLoadUtil", "stringWithContentsOfUrl: not checking for inflight requests");

      return loadStringWithSslDebug(url.toString());

    }

    InflightRequest req;
    boolean duplicate;
    String urlStr = url.toString();

    // Lookup and insert happen under one lock, so only one thread can become leader for a URL.
    synchronized (inflightRequests) {
      req = inflightRequests.get(urlStr);
      if (req == null) {
        req = new InflightRequest();
        inflightRequests.put(urlStr, req);
        duplicate = false;

      } else {
        duplicate = true;

      }
    }

    // The entry is removed before waiters are notified, so a caller arriving after removal starts a
    // fresh load.
    if (!duplicate) {
      String result = null;
      try {
        result = loadStringWithSslDebug(urlStr);
        return result;

      } finally {
        // hand the result (null on failure) to the threads waiting for this URL
        synchronized (req) {
          // The result is stored under the req lock before the entry is removed. A waiter that
          // finds the entry gone therefore always reads the final value.
          req.result = result;
          synchronized (inflightRequests) {
            // Locks are taken req first, then the map, which is the same order a waiter uses
            // through isInflight, so the two cannot deadlock.
            inflightRequests.remove(urlStr);

          }
          req.notifyAll();

        }
      }
    } else {
      synchronized (req) {
        Logger2.logInfo("StrLoadUtil", "stringWithContentsOfUrl: DUPLICATE_REQUEST other thread loading: "
        + url);

        try {
          long t1 = System.currentTimeMillis();
          // Loops instead of waiting once, which covers spurious wakeups. If the leader has
          // already finished, the loop is skipped and the stored result returns at once.
          while (isInflight(urlStr, req)) {
            req.wait();
          }
          long t2 = System.currentTimeMillis();
          double elapsed = (t2 - t1) / 1000.0;
          Logger2.logInfo("StrLoadUtil", "stringWithContentsOfUrl: DUPLICATE_REQUEST"
                  + " using other thread result elapsed: " + elapsed + " url: " + url);

          // Null when the leader's load failed.
          return req.result;

        } catch (InterruptedException e) {
          throw new RuntimeException(e);

        }
      }
    }
  }

  /**
   * True while the map still holds this exact request. A newer entry for the same URL counts as
   * finished.
   */
  private static boolean isInflight(String urlStr, InflightRequest req)
  {
    synchronized (inflightRequests) {
      return inflightRequests.get(urlStr) == req;
    }
  }

  /**
   * Returns a replacement URL configured in app properties, trying three lookups in order: whole
   * host, host plus path, then regex patterns on the path. The URL comes back unchanged when none
   * applies or when it has no "://".
   */
  public static String rewriteUrl(String url) 
  {
    int protocolSep = url.indexOf("://");
    if (protocolSep <= -1) {
      return url;

    }

    // check for scoped replacement of the whole host:

    int hostStart = protocolSep + 3;
    int pathStart = url.indexOf("/", hostStart);
    if (pathStart == -1) {
      pathStart = url.length();

    }
    String host = url.substring(hostStart, pathStart);

    String replaceHost = AppProperties.getString("URLSwap.host." + host);
    if (replaceHost != null) {
      url = replaceHost + url.substring(pathStart);

      Logger2.logInfo("StrLoadUtil", "Transformed URL " + url);

    } else {
      // check for scoped replacement of host and path

      int argsStart = url.indexOf("?", pathStart);
      if (argsStart == -1) {
        argsStart = url.length();

      }
      // The key covers host and path without the query, as in URLSwap.hostPath.h.x/a/b, and the
      // query ?q=1 is then appended to the replacement.
      String replaceHostPath = AppProperties.getString(
          "URLSwap.hostPath."
          + url.substring(hostStart, argsStart));

      if (replaceHostPath != null) {
        url = replaceHostPath + url.substring(argsStart);

        Logger2.logInfo("StrLoadUtil", "Transformed URL " + url);

      } else {
        // check for pattern based scoped replacement:

        Object hostPatterns = AppProperties.getObject("URLSwap.hostPatterns." + host);

        if (hostPatterns == null) {
          return url;

        }

        String remainder = url.substring(pathStart, url.length());
        // Each entry is a map with pattern, replaceHost and replacements. The pattern must match
        // the entire path-and-query remainder.
        for (Iterator<Map> it = ((List<Map>)hostPatterns).iterator(); it.hasNext();) {
          Map hostEntry = it.next();
          String pattern = (String)hostEntry.get("pattern");

          Pattern patternCompiled = Pattern.compile(pattern);

          Matcher matcher = patternCompiled.matcher(remainder);
          if (!matcher.matches()) {
            continue;

          }
          StringBuilder newUrl = new StringBuilder();

          // The new URL starts with the entry's replaceHost.
          newUrl.append(hostEntry.get("replaceHost"));
          List replacements = (List)hostEntry.get("replacements");

          for (Iterator it2 = replacements.iterator(); it2.hasNext();) {
            Object replacement = it2.next();


            // An Integer inserts that capture group's text, a String inserts itself, and other
            // types are skipped. With pattern /item/(\d+) on /item/42 and replacements ["/v2/",
            // 1], the result is replaceHost followed by /v2/42.
            if (replacement instanceof Integer) {
              int group = ((Integer)replacement).intValue();
              String value = matcher.group(group);
              newUrl.append(value);


            } else if (replacement instanceof String) {
              String value = (String)replacement;
              newUrl.append(value);

            }
          }
          // The loop continues after a match and every entry tests the original remainder, so the
          // last matching entry wins.
          url = newUrl.toString();

        }
      }
    }
    return url;
  }

  public static void writeStringToFile(String string, File file)
  {
    try
    {
      FileWriter sw = new FileWriter(file);
      StringReader reader = new StringReader(string);
      try {
        // FileWriter truncates an existing file before writing.
        org.apache.commons.io.IOUtils.copy(reader, sw);
      } finally {
        sw.close();
      }
      reader.close();

    }
    catch (Exception e)
    {
      // Unlike readFileToString, failures here are rethrown wrapped in RuntimeException.
      throw new RuntimeException(e);

    }
  }
}
