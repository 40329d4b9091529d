/*
 * Builds an FDFeed from an RSS 2.0 document read from feedUrl with a namespace-aware SAX parser,
 * forwarding start, character and end events to the handle methods. Those methods share a state
 * field that records whether the parser is in the channel, its image, its textInput or an item,
 * and each end tag stores its trimmed text on the matching object. Items are appended in document
 * order. Categories are kept unique by name in a map that all items use, and its values become the
 * channel's categories when the channel element ends. Dates go through parseDate, which tries
 * three lenient patterns under a shared lock.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import feed.FDCategory;
import feed.FDEnclosure;
import feed.FDFeed;
import feed.FDImage;
import feed.FDItem;
import feed.FDPerson;
import feed.IteratorSupport;
import feed.PlaybackController;

import app.core.AttributesMap;
import app.core.NumberUtils;
import streams.FeedStreams;
import ioutil.IoUtils;
import app.text.StringUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FDRSS2Parser extends IteratorSupport 
{
    private String feedUrl;
    private FDFeed channel;
    /**
     * One FDCategory per distinct category text, so items naming the same category hold the same
     * instance.
     */
    private HashMap categoriesByName;
    private ArrayList items;
    private StringBuilder textBuffer; // buffer used to hold all the characters for the current element
    private FDItem item;
    private RssState state;
    private ArrayList categories;
    private ArrayList enclosures;
    /**
     * Tried in insertion order by parseDate, and only while holding the static lock.
     */
    private ArrayList dateFormats;
    private FDImage image;
    /**
     * Attributes of the latest guid, enclosure or source start tag; any other start tag or any end
     * tag clears them.
     */
    private Map attributes;
    private SAXParser parser;
    
    /**
     * Being static, this serialises date parsing across all parser instances; it is created on
     * first use.
     */
    private static Object lock = null;
        
    /**
     * textInput and image have their own states so their title, link and description do not
     * overwrite the channel's values.
     */
    private enum RssState
    {
        FDRSS2InChannel,
        FDRSS2InChannelImage,
        FDRSS2InTextInput,
        FDRSS2InItem
    }
    
    public FDRSS2Parser(String url)
    {
        this.feedUrl = url;
     
        dateFormats = new ArrayList<SimpleDateFormat>(2);
        // English day and month names such as Mon and Jan parse whatever the device locale is.
        Locale locale = new Locale("en", "US", "POSIX");
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z", locale);
        // Lenient parsing lets out-of-range fields roll over instead of failing, so a day 32 in a
        // 31-day month becomes the first of the next month.
        rfc822.setLenient(true);
        dateFormats.add(rfc822);
        
        // Same as the first pattern without seconds; single-letter H, m and s still accept
        // two-digit values when parsing.
        SimpleDateFormat monthDayYear = new SimpleDateFormat("EEE, d MMM yyyy H:m z", locale);
        monthDayYear.setLenient(true);
        dateFormats.add(monthDayYear);
        
        // Long form with full weekday and month names and a 12-hour clock with an AM/PM marker.
        SimpleDateFormat longDate = new SimpleDateFormat("EEEE, MMMM dd, yyyy h:m aaa", locale);
        longDate.setLenient(true);
        dateFormats.add(longDate);
        
    }
    
    /**
     * Parses on the calling thread and swallows every exception after logging it, so the caller
     * gets null if no channel start tag was seen, or the channel as built up to the failure.
     */
    @Override
    public FDFeed parseFeed()
    {
            
        InputStream stream = null;
        try 
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Element names are compared by unprefixed localName, so same-named elements from
            // other namespaces match too.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            stream = FeedStreams.open(feedUrl);
            
            
            parser.parse(stream, new DefaultHandler() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // External entities are never loaded
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Copies only the chunk from start to start+length; handleCharacters joins the
                    // chunks of one text node.
                    handleCharacters(parser, new String(ch).substring(start, start + length));
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    handleEndElement(parser, localName, null, qName);
                }
                
                @Override
                public void error(SAXParseException e)
                {
                    // Only recoverable errors arrive here; logging without throwing lets the parse
                    // continue.
                    handleError(parser, e);
                }

                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
                    handleStartElement(parser, localName, null, qName, new AttributesMap(attributes));

                }
                
            });
                
        } catch (Exception e) {
            
            android.util.Log.e("STD", "Couldn't parse", e);
        } finally {
            if (stream != null) {
                IoUtils.close(stream);
            }
        }
        
        FDFeed feedValue = channel;
        // Clearing the field keeps a later failed call from returning this feed again.
        channel = null;
        return feedValue;
    }
    
    
    
    /**
     * Returns the first successful parse in list order, or logs a warning and returns null. For
     * example, a value ending in 10:15 GMT fails the first pattern where it expects seconds, then
     * matches the second.
     */
    public Date parseDate(String input)
    {
        if (lock == null) {
            lock = new Object();
        }

        // Only a Z preceded by a space is rewritten, so a value ending 10:15:30 Z becomes 10:15:30
        // UTC, a zone name the z field reads.
        if (input.endsWith(" Z")) {
            input = input.substring(0, input.length() - 1) + "UTC";
        }

        synchronized(lock)
        {
            // A null result is skipped as well, so the loop only returns a real date.
            for (int i = 0; i < dateFormats.size(); i++) {
                SimpleDateFormat format = (SimpleDateFormat)dateFormats.get(i);
                try 
                {
                    Date d = format.parse(input);
                    if (d != null)
                    {
                        return d;
                    }
                }
                catch (ParseException e)
                {
                    continue;
                }
            }
        }
        
        android.util.Log.w("STD", String.format("Couldn't parse %s", input));
        return null;
    }
    
    public void handleEndElement(SAXParser parser, String localName, String namespaceURI, String qName) 
    {
        // Process the element
        
        String text = StringUtil.trim(textBuffer == null ? "" : textBuffer.toString());
        
        // Channel
        if (state == RssState.FDRSS2InChannel) {
            // The channel end tag hands the items and the shared categories to the feed, then
            // drops both collections.
            if (localName.equals("channel")) {
                // Create categories from channelItems
                ArrayList categoriesArray = new ArrayList(categoriesByName.values());
                channel.setCategories(categoriesArray);
                // Create items
                channel.setItems(items);
                // Clean up
                categoriesByName = null;
                items = null;
            } else if (localName.equals("title")) {
                channel.setTitle(text);
            } else if (localName.equals("description")) {
                channel.setDescription(text);
            } else if (localName.equals("link")) {
                // RSS carries the channel link as element text, which cleanUrl processes before it
                // is stored.
                channel.setLink(StringUtil.cleanUrl(text));
            } else if (localName.equals("pubDate")) {
                channel.setDate(parseDate(text));
            }
        }
        
        // Channel Image
        
        else if (state == RssState.FDRSS2InChannelImage) {
            if (localName.equals("image")) {
                
                // Returning to channel state lets the channel's own title and link be stored
                // again.
                state = RssState.FDRSS2InChannel;
                channel.setImage(image);
                
                image = null;
            } else if (localName.equals("title")) {
                
                image.setTitle(text);
            } else if (localName.equals("url")) {
                
                image.setUrl(StringUtil.cleanUrl(text));
            } else if (localName.equals("link")) {
                
                image.setLink(StringUtil.cleanUrl(text));
            }
        }
        
        // Item
        else if (state == RssState.FDRSS2InItem) {
            
            if (localName.equals("item")) {
                // The item is entirely parsed
                state = RssState.FDRSS2InChannel;
                item.setCategories(categories);
                item.setExtras(enclosures);
                // Add item to array
                items.add(item);
                // Clean up
                categories = null;
                enclosures = null;
                item = null;
            } else if (localName.equals("guid")) {
                
                // Unless "isPermaLink" is present and not "true", the guid is used as the article's URL.
                Object isPermaLink = attributes.get("isPermaLink");
                // Boolean.parseBoolean is true only for "true" in any case, so isPermaLink="false"
                // or any other value leaves the guid as id only; the attributes saved at the guid
                // start tag are still present unless a child element ended in between.
                if (isPermaLink == null || Boolean.parseBoolean(isPermaLink.toString())) {
                    item.setLink(StringUtil.cleanUrl(text));
                }
                item.setId(text);
            } else if (localName.equals("title")) {

                item.setTitle(text);
            } else if (localName.equals("description")) {

                item.setDescription(text);
            } else if (localName.equals("link")) {

                // An empty link is skipped so it cannot blank a link taken from the guid; when
                // both are present, whichever element ends later wins.
                if (text.length()>0) {
                    item.setLink(StringUtil.cleanUrl(text));
                }

            } else if (localName.equals("pubDate")) {

                // An unparsable pubDate sets the date to null, since parseDate returns null.
                item.setDate(parseDate(text));
            } else if (localName.equals("category")) {

                // Look the category up by name so that items sharing a category share one instance
                FDCategory category = (FDCategory) categoriesByName.get(text);
                if (category == null) {
                    // We don't have the category yet, create it and store it
                    category = new FDCategory(text);
                    categoriesByName.put(text, category);
                }
                // Add the category to this item
                categories.add(category);
            } else if (localName.equals("author")) {

                // Create a Person object and assign it to the item
                // Only authors without spaces are kept
                if (text.indexOf(" ") == -1) {
                    // A single-word value is kept, while a value such as "someone (Full Name)"
                    // contains spaces and is dropped.
                    FDPerson person = new FDPerson(text);
                    item.addAuthor(person);
                }
            } else if (localName.equals("source")) {

                // Combines the url attribute saved at the source start tag with the element's
                // text.
                PlaybackController source = new PlaybackController(StringUtil.cleanUrl((String)attributes.get("url")), text);
                item.setSource(source);
            } else if (localName.equals("enclosure")) {
                
                // Values come from the attributes saved at the enclosure start tag, since nothing
                // clears them before its end tag; each enclosure ends up in the item's extras
                // list.
                FDEnclosure enclosure = new FDEnclosure(StringUtil.cleanUrl((String)attributes.get("url")),
                        (String)attributes.get("type"),
                         NumberUtils.parseInt((String)attributes.get("length"))
                        );
                enclosures.add(enclosure);
            }
        }
        
        // Text input
        
        else if (state == RssState.FDRSS2InTextInput) {
            // Leaving textInput returns to channel state, so its children did not touch the
            // channel.
            if (localName.equals("textInput")) {
                // The text input parsing is finished
                state = RssState.FDRSS2InChannel;
            }
        }
        // Stop buffering characters
        textBuffer = null;
        // Clearing here ties the saved attributes to one element between its start and end.
        attributes = null;
    }
    
    public void handleStartElement(SAXParser parser, String localName, String namespaceURI, String qName, Map attributes) 
    {
        // Channel
        
        if (localName.equals("channel")) {
            
            // Initialize the channel structure
            // We'll parse all the elements we need to populate this structure
            state = RssState.FDRSS2InChannel;
            channel = new FDFeed();
            // Create a map to hold all the categories as we parse them
            // Items and the parent channel will point to the same category
            // so we only want one copy of each category
            categoriesByName = new HashMap();
            // Initialize the parsed channel items array
            items = new ArrayList();
        }
        // Only these three elements read attributes at their end tag; clearing the field for every
        // other start tag stops older values reaching later elements.
        if (localName.equals("guid") || localName.equals("enclosure") || localName.equals("source"))
            this.attributes = this.copyAttributes(attributes);
        else
            this.attributes = null;
        
        // State changes only from channel state, so an image, item or textInput start tag inside
        // an item leaves the state at item.
        if (state == RssState.FDRSS2InChannel) {
            if (localName.equals("image")) {
                
                state = RssState.FDRSS2InChannelImage;
                image = new FDImage();
                
            } else if (localName.equals("item")) {
                // Initialize a new item
                state = RssState.FDRSS2InItem;
                item = new FDItem();
                categories = new ArrayList();
                enclosures = new ArrayList();
            } else if (localName.equals("textInput")) {
                state = RssState.FDRSS2InTextInput;
            }
            
        }
        
    }
    
    public void handleCharacters(SAXParser parser, String string) 
    {

        // Start buffering characters
        if (textBuffer == null) {
            // Lazily initialize the parsing buffer.
            // Only allocate it when it's used.
            textBuffer = new StringBuilder(50);
        }
        // Characters may arrive in several chunks, so they are appended here
        // and the buffer is cleared when the element ends.
        textBuffer.append(string);
    }
    
    public void handleError(SAXParser parser, SAXParseException error) 
    {
        // Logs only; nothing is thrown, so the parser decides whether to go on.
        android.util.Log.e("STD", "Error occured parsing xml", error);
    }
}
