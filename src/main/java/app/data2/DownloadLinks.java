/*
 * Holds one lazily built list of download entries, each a map read through its "name" and "url"
 * keys. getInstance creates the single shared instance under a class lock. getLinks fills the list
 * on first use, either by deserializing the downloads.links property or, when that is absent, from
 * four built-in entries whose URLs can each be overridden by their own property. getName and
 * getUrl index into that list, so an index outside it throws from List.get.
 */
package app.data2;

import app.core.CollectionUtils;
import app.core.JsonConverter;
import app.feed.AppProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stores the platform download catalog.
 */
public class DownloadLinks {

  private static DownloadLinks instance;

  private List links;

  /**
   * Returns the singleton instance.
   */
  public static DownloadLinks getInstance() {
    synchronized (DownloadLinks.class) {
      if (null == instance) {
        instance = new DownloadLinks();
      }
    }
    return instance;
  }

  /**
   * Returns the configured download entries.
   */
  public List getLinks() {
    // Built once and cached; setLinks(null) makes the next call build it again.
    if (null == links) {
      String json = AppProperties.getString("downloads.links");
      if (null == json) {
        // Fallback when the property is missing: four fixed entries, each URL taken from its own
        // property or from a built-in default.
        setLinks(Arrays.asList(new Map[]{CollectionUtils.mapFromPairs("QuoteWatch for iPhone", "name",
            AppProperties.getStringOrDefault("SSiPhone.url", "https://apps.example/us/app/quotewatch-iphone?mt=8"), "url"), CollectionUtils.mapFromPairs("QuoteWatch for iPad", "name",
            AppProperties.getStringOrDefault("SSiPad.url", "https://apps.example/us/app/quotewatch-ipad?mt=8"), "url"), CollectionUtils.mapFromPairs("QuoteWatch for Mac", "name",
            AppProperties.getStringOrDefault("SSMac.url", "https://apps.example/us/app/quotewatch-mac?mt=12"), "url"), CollectionUtils.mapFromPairs("QuoteWatch for PC", "name",
            AppProperties.getStringOrDefault("SSPC.url", "http://www.quotewatch.example/?fromAndroid"), "url")}));
      } else {
        // The JSON must decode to a list of maps with "name" and "url" keys, or the casts in
        // getName and getUrl fail.
        setLinks((List) JsonConverter.deserialize(json));
      }
    }
    return links;
  }

  /**
   * Returns the label for a download entry.
   */
  public String getName(int index) {
    return (String) ((Map) getLinks().get(index)).get("name");
  }

  /**
   * Returns the target URL for a download entry.
   */
  public String getUrl(int index) {
    return (String) ((Map) getLinks().get(index)).get("url");
  }

  /**
   * Replaces the download catalog.
   */
  public void setLinks(List links) {
    this.links = links;
  }
}
