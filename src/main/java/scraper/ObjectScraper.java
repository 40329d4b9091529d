/*
 * Builds a finder tree from a JSON configuration and runs it over text loaded for a Symbol,
 * producing nested lists and maps. configure must run first: it stores the LinkTemplate, the
 * optional user agent and scraper-level scripts, and the root finder. buildFinder wires each
 * finder's listener to pushContextValue and, for JSON and regex finders, to applyHandlers. scrape
 * resets the global context, loads the page and passes it to extractResult, which runs the pre-run
 * script, the root finder, then the post-run script. Handlers resolve keys through lookupValue and
 * resolveValue, which walk finder containers, their parents and the global map.
 */
package scraper;

import app.core.CollectionUtils;
import app.core.JsonNode;
import app.core.UserAgent;

import app.feed.AppProperties;
import app.feed.LinkTemplate;
import app.feed.Symbol;

import app.util.HtmlText;

import app.scraper.FinderListener;
import app.scraper.ScraperLogger;

import app.text.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ObjectScraper {
    
    private String preRunScript;
    private String postRunScript;
    private String userAgent;    
    /**
     * Supplies the URL for each symbol in scrape and the name used in setObjectInContext's log
     * line.
     */
    private LinkTemplate scraperConfig;
    private Finder rootFinder;    
    /**
     * Shared by every finder and handler during one scrape, and replaced with a new map on each
     * scrape call.
     */
    private HashMap globalContext;
    private ScraperLogger logger;    
    private String rawTemplate;    
    /**
     * Set in extractResult; computeDate reads its market session's time zone for month and year
     * offsets.
     */
    private Symbol quote;
    
    private void setUserAgent(String value) {
    	this.userAgent = value;
    }
    
    public void setScraperConfig(LinkTemplate obj) {
    	scraperConfig = obj;
    }
    
    /**
     * Applies the handler's optional flags in a fixed order: strip tags, HTML decoding, trim, then
     * a literal (not regex) replace with replaceWithString. A missing or false flag skips its
     * step, and a null input stays null. Example: with removeTags and trim, "<b> 42 </b>" becomes
     * " 42 " and then "42".
     */
    public String postProcess(Map handler, String str) {
        String result;
        if (str != null) {
          Boolean removeTags = (Boolean)handler.get("removeTags");
          if (removeTags != null && removeTags) {
            str = str.replaceAll("<[^>]*>", "");
          }
          Boolean decodeHtml = (Boolean)handler.get("decodeHtml");
          if (decodeHtml != null && decodeHtml) {
            str = HtmlText.toPlainText(str);
          }
          Boolean trim = (Boolean)handler.get("trim");
          if (trim != null && trim) {
        	  str = StringUtil.trim(str);
          }
          String replace = (String)handler.get("replace");
          if (replace != null && StringUtil.length(replace) > 0) {
            str = str.replace(replace, (String)handler.get("replaceWithString"));
          }
          result = str;
        }
        else {
          result = null;
        }
        return result;
    }
    
    /**
     * Turns an "ago" amount and a unit word into a past Date. Unit names come from AppProperties
     * with English defaults. They are matched by substring in the order second, min, hour, day,
     * week, month, year; a later match overwrites an earlier one, and no match returns null.
     * Example: 2 with "hours" gives secondsFromNow(-7200).
     */
    public Date computeDate(double dateDifference, String unit) {
        Date result = null;
        String unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.second", "second");
        if (unit.contains(unitStr)) {
          result = app.core.DateUtils.secondsFromNow(0 - dateDifference);
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.min", "min");
        if (unit.contains(unitStr)) {
          result = app.core.DateUtils.secondsFromNow(0 - 60 * dateDifference);
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.hour", "hour");
        if (unit.contains(unitStr)) {
          result = app.core.DateUtils.secondsFromNow(0 - 60 * 60 * dateDifference);
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.day", "day");
        if (unit.contains(unitStr)) {
          result = app.core.DateUtils.secondsFromNow(0 - 60 * 60 * 24 * dateDifference);
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.week", "week");
        if (unit.contains(unitStr)) {
          result = app.core.DateUtils.secondsFromNow(0 - 60 * 60 * 24 * 7 * dateDifference);
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.month", "month");
        if (unit.contains(unitStr)) {
          // Months and years use calendar arithmetic in the quote's time zone and truncate the
          // amount. For example, 1.5 months becomes (int)-1.5 = -1, so the date is one month back.
          Calendar nowCalendar = Calendar.getInstance();
          nowCalendar.setTimeZone(this.getQuote().getMarketSession().getTimeZone());
          nowCalendar.add(Calendar.MONTH, (int)(dateDifference * -1));
          result = nowCalendar.getTime();
        }
        unitStr = AppProperties.getStringOrDefault("objectScrape.dateUnit.year", "year");
        if (unit.contains(unitStr)) {
          Calendar nowCalendar = Calendar.getInstance();
          nowCalendar.setTimeZone(this.getQuote().getMarketSession().getTimeZone());
          nowCalendar.add(Calendar.YEAR, (int)(dateDifference * -1));
          result = nowCalendar.getTime();
        }
        return result;
    }
    
    /**
     * Creates the finder named by finderType, then recursively builds its finders list with this
     * finder as parent. An unknown type returns null, and its children, context and scripts are
     * not read. Delimited finders get a listener that only pushes values and runs no handlers.
     */
    public Finder buildFinder(final JsonNode node, Finder parent) {
      Finder finder = null;
      if (node.member("finderType").getValue().equals("DelimitedFinder")) {
    	DelimitedFinder df = new DelimitedFinder();
        finder = df;
        df.setStart((String)node.member("start").getValue());
        df.setEnd((String)node.member("end").getValue());
        df.setUseRegex(node.member("useRegex").asBoolean());
        finder.setListener(new FinderListener() {
          @Override
          public void onFound(Object context, Finder finderParam) {
            pushContextValue(context, finderParam, node);
          }
        });
      }
      if (node.member("finderType").getValue().equals("JsonFinder")) {
    	JsonFinder jf = new JsonFinder();
        finder = jf;
        // A JSON finder is linked to its parent only when that parent is also a JsonFinder;
        // otherwise it parses the raw text itself.
        if (parent instanceof JsonFinder) {
          jf.setParentFinder((JsonFinder)parent);
        }
        jf.setCsv(node.member("csv").asBoolean());
        jf.setQuery((String)node.member("query").getValue());
        finder.setListener(new FinderListener() {
          @Override
          public void onFound(Object context, Finder finderParam) {
            pushContextValue(context, finderParam, node);
            applyHandlers(node, finderParam);
          }
        });
      }
      if (node.member("finderType").getValue().equals("RegexFinder")) {
        RegexFinder re = new RegexFinder();
        finder = re;
        re.setPattern((String)node.member("pattern").getValue());
        finder.setListener(new FinderListener() {
          @Override
          public void onFound(Object context, Finder finderParam) {
            pushContextValue(context, finderParam, node);
            applyHandlers(node, finderParam);
          }
        });
      }
      if (finder != null) {
        JsonNode finderNodes = node.select("finders");
        // Children are set only when the list is non-empty, so a leaf keeps a null children list
        // and findAll skips the child loop.
        if (finderNodes.getValue() != null) {
          java.util.List list = finderNodes.asList();
          if (list.size() > 0) {
            java.util.ArrayList finders = new java.util.ArrayList();
            for (int i = 0; i < list.size(); i++) {
              Finder childFinder = buildFinder(new JsonNode(list.get(i)), finder);
              finders.add(childFinder);
            }
            finder.setChildren(finders);
          }
        }
        finder.setContext((String)node.select("context").getValue());
        finder.setPreRunScript((String)node.select("preRunScript").getValue());
        finder.setPostRunScript((String)node.select("postRunScript").getValue());
      }
      return finder;
    }
    
    public HashMap getGlobalContext() { 
    	return globalContext;
    }
     
    public Finder getRootFinder() {
      return rootFinder;
    }
    
    public ScraperLogger getLogger() {
      return logger;
    }
    
    public String getPostRunScript() {
      return postRunScript;
    }
    
    public String getPreRunScript() {
      return preRunScript;
    }
    
    public String getRawTemplate() {
      return rawTemplate;
    }
    
    public Symbol getQuote() {
    	return this.quote;
    }
    
    public LinkTemplate getScraperConfig() {
    	return this.scraperConfig;
    }
    
    public String getUserAgent() {
    	return this.userAgent;
    }
    
    /**
     * Attaches a finder's value to the container it was scraped into. When createContainer reused
     * that container, the value is the context itself and nothing is added, so a list or map is
     * never added into itself. A list context gets the value appended. A map context stores it
     * under contextProperty, and without that property nothing is stored.
     */
    public void pushContextValue(final Object context, final Finder finderParam, final JsonNode node) {
        if (context != finderParam.getValue()) { 
          if (context instanceof java.util.ArrayList) {
            java.util.ArrayList arrayContext = (java.util.ArrayList)context;
            arrayContext.add(finderParam.getValue());
          }
          if (context instanceof Map) {
            java.util.Map mapContext = (java.util.Map)context;
            String contextProperty = (String)node.member("contextProperty").getValue();
            if (contextProperty != null) {
              mapContext.put(contextProperty, finderParam.getValue());
            }          
          }
        }
    }
    
    /**
     * The user agent and the scraper-level scripts are set only when present, so values from an
     * earlier configure call otherwise remain. The finder tree comes from the objectScraper member
     * when given; otherwise the whole node describes the root finder.
     */
    public void configure(final JsonNode node, LinkTemplate cfg) {
    	this.setScraperConfig(cfg);
        if (node.member("userAgent").getValue() !=  null) {
          this.setUserAgent((String) node.member("userAgent").getValue());
        }
        if (node.member("preRunScript").getValue() !=  null) {
          this.setPreRunScript((String)node.member("preRunScript").getValue());
        }
        if (node.member("postRunScript").getValue() !=  null) {
          this.setPostRunScript((String)node.member("postRunScript").getValue());
        }
        if (node.member("objectScraper").getValue() !=  null) {
          Finder finder = buildFinder(node.member("objectScraper"), null);
          this.setRootFinder(finder);
        }
        else {
          Finder finder = buildFinder(node, null);
          this.setRootFinder(finder);
        }    	
    }
    
    /**
     * Resolves a handler key. A fmt: key is filled from lookupValue: "fmt:${a}-${b}" with a="1"
     * and b="2" gives "1-2". A name that resolves to null is appended as the text null. A ${ with
     * no closing } ends the scan, and the rest is copied literally. Any other key tries
     * lookupValue first, then extractValue on this finder and on each ancestor until one returns
     * non-null.
     */
    public Object resolveValue(Finder finder, String keyStr, java.util.Map handler) {
        Object result;
        // "fmt:" keys are templates whose ${name} placeholders are looked up
        if (keyStr.startsWith("fmt:")) {
          keyStr = keyStr.substring(4);
          StringBuilder resultBuf = new StringBuilder();
          int prevIdx = 0;
          do {
            int idx1 = keyStr.indexOf("${", prevIdx);
            if (idx1 > -1) {
              int idx2 = keyStr.indexOf("}", idx1);
              if (idx2 > -1) {
                String keyStr2 = keyStr.substring(idx1+2, idx2);
                String prefix = keyStr.substring(prevIdx, idx1);
                String suffix = (String) lookupValue(finder, keyStr2);
                resultBuf.append(prefix);
                resultBuf.append(suffix);
                prevIdx = idx2 + 1;
              }
              else {
                resultBuf.append(keyStr.substring(prevIdx, keyStr.length()));
                break;
              }
            }
            else {
              resultBuf.append(keyStr.substring(prevIdx, keyStr.length()));
              break;
            }
          }
          while (true);
          result = resultBuf.toString();
        }
        else {
          result = lookupValue(finder, keyStr);
          if (result == null) {
            String findValue = finder.extractValue(keyStr);
            Finder parentFinder = finder.getParent();
            while (findValue == null && parentFinder != null) {
              findValue = parentFinder.extractValue(keyStr);
              parentFinder = parentFinder.getParent();
            }
            result = findValue;
          }
        }
        return result;
    }
    
    /**
     * Walks from the given finder up through its parents, reading key from each value that is a
     * Map, so the nearest container wins; finders holding lists are skipped. It then falls back to
     * the global context, which must already have been set by scrape or setGlobalContext.
     */
    public Object lookupValue(Finder localFinder, String key) {
      Finder finder = localFinder;
      Object result = null;
      while (result == null && finder != null) {
        if (finder.getValue() instanceof Map) {
          result = ((Map)finder.getValue()).get(key);
        }
        finder = finder.getParent();
      }
      if (result == null) {
    	  result = this.getGlobalContext().get(key);
      }
      return result;
    }
        
    /**
     * Runs the node's handlers in list order against the finder's current value. For a map value,
     * a handler without algo stores a resolved key under property, while an algo handler computes
     * the value instead. For a list value, each handler appends the post-processed extractValue of
     * its key. Lookups read this map first, so a later handler can use what an earlier one stored,
     * such as formatDate reading a Date that parseDate put there.
     */
    public void applyHandlers(JsonNode node, Finder finder) {
      java.util.List handlers = node.member("handlers").asList();
      for (int i = 0; i < handlers.size(); i++) {
        Object o = handlers.get(i);
        Map handlerConfig = (Map)o;
        if (finder.getValue() instanceof Map) {
          Map context = (Map)finder.getValue();
          String algo = (String)handlerConfig.get("algo");
          if (algo == null) {
            String property = (String)handlerConfig.get("property");
            java.util.List keys = (java.util.List) handlerConfig.get("keys");
            if (keys == null) {
              keys = new java.util.ArrayList();
              String simpleKey = (String) handlerConfig.get("key");
              if (simpleKey != null) {
                keys.add(simpleKey);
              }
            }
            String resultString = null;
            // Keys are tried in order, and the first key whose trimmed value is non-null wins. If
            // none does, null reaches postProcess and setObjectInContext then stores nothing.
            for (int j = 0; j < keys.size(); j++) {
              resultString = (String) keys.get(j);
              Object findValue = resolveValue(finder, resultString, handlerConfig);
              resultString = StringUtil.trim((String) findValue);
              if (resultString != null) {
                break;
              }
            }
            resultString = postProcess(handlerConfig, resultString);
            this.setObjectInContext(context, property, resultString);
          }
          else {
        	switch(algo) {
              // Both the amount and the unit are resolved keys. For example, amount "3" and unit
              // "days" give a Date three days back through computeDate.
              case "agoComputed" : {
                String timeAmountStr = (String)handlerConfig.get("agoTimeValue");
                Object tValue = resolveValue(finder, timeAmountStr, handlerConfig);
                timeAmountStr = StringUtil.trim((String)tValue);
                String timeUnitStr = (String)handlerConfig.get("agoTimeUnit");
                Object tuValue = resolveValue(finder, timeUnitStr, handlerConfig);
                timeUnitStr = StringUtil.trim((String)tuValue);
                double dateDifference = app.core.NumberUtils.parseDouble(timeAmountStr);
                Date computedDate = this.computeDate(dateDifference, timeUnitStr);
                this.setObjectInContext(context, (String)handlerConfig.get("property"), computedDate);
                break;
              }
              case "seconds" : {
                // Reads the field directly with extractValue rather than through lookupValue, and
                // passes its parsed number to secondsToDate as seconds.
                String key = finder.extractValue((String)handlerConfig.get("key"));
                double secs = app.core.NumberUtils.parseDouble(key);
                Date date = app.core.DateUtils.secondsToDate(secs);
                this.setObjectInContext(context, (String)handlerConfig.get("property"), date);
                break;
              }
              case "milliseconds" : {
                String key = finder.extractValue((String)handlerConfig.get("key"));
                double secs = app.core.NumberUtils.parseDouble(key);
                // Milliseconds are converted to seconds first, so 1500 becomes 1.5.
                Date date = app.core.DateUtils.secondsToDate(secs / 1000);
                this.setObjectInContext(context, (String)handlerConfig.get("property"), date);
                break;
              }
              case "parseDate": {
                String property = (String)handlerConfig.get("property");
                String pattern = (String)handlerConfig.get("pattern");
                String dateStringSource = (String)handlerConfig.get("dateStringSource");
                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat();
                df.applyPattern(pattern);
                // Parsing is lenient unless the handler supplies a lenient number, which is
                // converted with toBoolean.
                boolean lenient = true;
                if (handlerConfig.get("lenient") != null) {
                  lenient = app.core.NumberUtils.toBoolean((Number)handlerConfig.get("lenient"));
                }
                df.setLenient(lenient);
                Object dateStringObj = resolveValue(finder, dateStringSource, handlerConfig);
                String dateString = StringUtil.trim((String)dateStringObj);
                Date date = null;
                try {
                    // A parse failure only prints the stack trace. date stays null, and
                    // setObjectInContext then stores nothing.
                    date = df.parse(dateString);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
                this.setObjectInContext(context, property, date);
                break;
              }
              case "formatDate" : {
                String property = (String)handlerConfig.get("property");
                String pattern = (String)handlerConfig.get("pattern");
                String dateStringSource = (String)handlerConfig.get("dateStringSource");
                java.text.SimpleDateFormat df = new java.text.SimpleDateFormat();
                df.applyPattern(pattern);
                df.setTimeZone(TimeZone.getTimeZone((String)handlerConfig.get("timezoneName")));
                // The resolved value is cast to Date and formatted in the named time zone, and the
                // resulting string is stored.
                Object dateObj = resolveValue(finder, dateStringSource, handlerConfig);
                Date date = (Date)dateObj;
                String dateString = df.format(date);
                this.setObjectInContext(context, property, dateString);
                break;
              }
            }
          }
        }
        // Checked separately from the map case: a finder whose value is a list (context "list")
        // gets one entry per handler.
        if (finder.getValue() instanceof java.util.ArrayList) {
          java.util.ArrayList finderValueList = (java.util.ArrayList)finder.getValue();
          String idx0 = (String)handlerConfig.get("key");
          finderValueList.add(postProcess(handlerConfig, finder.extractValue(idx0)));
        }
      }
    }
       
    /**
     * A fresh global map on each call keeps one symbol's values out of the next run. The URL comes
     * from the config template and the user agent falls back to the default. The logger sees the
     * raw page, and rawTemplate records the URL.
     */
    public Object scrape(Symbol quoteParam) {
      this.setGlobalContext(new HashMap());
      LinkTemplate cfg = this.getScraperConfig();
      String url = cfg.buildDefaultTemplate(quoteParam);
      String ua = this.getUserAgent();
      if (ua == null) {
       ua = UserAgent.getDefault();
      }
      String str = app.core.StringLoader.loadStringWithUserAgent(url, ua);
      if (this.getLogger() != null) {
        this.getLogger().log(str);
      }
      setRawTemplate(url);
      android.util.Log.i("StdLog", String.format("OScraper LOADED %s: length %s", url, new Integer(StringUtil.length(str))));
      return this.extractResult(str, quoteParam);
    }
    
    public Object extractResult(String data, Symbol quoteParam) {
      // Stored before any finder runs, because computeDate, called from handlers, needs the quote.
      this.quote = quoteParam;
      Map initialScriptContext;
      if (this.getPreRunScript() != null) {
    	// The pre-run script sees the symbol fields. Its result, copied into a new HashMap,
    	// becomes the root finder's starting context; without a script the root starts with null.
    	Map defaultContext = CollectionUtils.mapFromPairs(quoteParam.getSymbolCode(), "symbol", quoteParam.getCompanyName(), "companyName", quoteParam.getExchangeName(), "exchangeName", quoteParam.getExchangeCode(), "exchangeCode", quoteParam.getPrice(), "price");  
        Map scriptResult = (Map)app.util.JavascriptEvaluator.evaluateScript(this.getPreRunScript(), defaultContext);
        Map scriptContext = new HashMap();
        scriptContext.putAll(scriptResult);
        initialScriptContext = scriptContext;
      }
      else {
        initialScriptContext = null;
      }
      this.getRootFinder().scrape(null, data, 0, initialScriptContext, this.getGlobalContext());
      // If the root finder's context is neither list nor object, createContainer hands back the
      // starting context. The result is then that pre-run map, unless the root's own post-run
      // script replaced the value.
      Object result = this.getRootFinder().getValue();
      if (this.getPostRunScript() != null) {
    	Map defaultContext = CollectionUtils.mapFromPairs(quoteParam.getSymbolCode(), "symbol", quoteParam.getCompanyName(), "companyName", quoteParam.getExchangeName(), "exchangeName", quoteParam.getExchangeCode(), "exchangeCode", quoteParam.getPrice(), "price", result, "result");
        Map scriptResult = (Map)app.util.JavascriptEvaluator.evaluateScript(this.getPostRunScript(), defaultContext);
        // The post-run script sees the value under result, and whatever it returns there replaces
        // it.
        result = scriptResult.get("result");
      }
      return result;
    }
    
    public void setGlobalContext(HashMap value) {
      this.globalContext = value;
    }
    
    /**
     * Null values and empty strings are never stored, so they cannot overwrite an earlier value. A
     * property starting with global. goes into the global map under its full name; for example,
     * "global.currency" is stored with that exact key, which later lookups must use. Every other
     * property goes into the given map.
     */
    public void setObjectInContext(java.util.Map context, String property, Object value) {
        if (value instanceof String && ((String)value).length() == 0) {
          android.util.Log.i("StdLog", "setObjectInContext value was zero length!");
        }
        else if (value != null) {
          android.util.Log.i("StdLog", String.format("OScraper template:%s set:%s=%s", this.getScraperConfig().getName(), property, value));
            final String globalPrefix = "global.";
            if (property.startsWith(globalPrefix)) {
              this.getGlobalContext().put(property, value);
            }
            else {
              context.put(property, value);
            }
        }
    }
      
    public void setRootFinder(Finder finder) {
        this.rootFinder = finder;    	
    }
    
    public void setLogger(ScraperLogger logger) {
        this.logger = logger;    	
    }
    
    public void setPostRunScript(String value) {
      this.postRunScript = value;
    }
    
    public void setPreRunScript(String value) {
      this.preRunScript = value;
    }
    
    public void setRawTemplate(String data) {
        this.rawTemplate = data;
    }
}
