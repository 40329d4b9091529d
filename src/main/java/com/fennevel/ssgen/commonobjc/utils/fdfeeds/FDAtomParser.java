/*
 * Builds an FDFeed from an Atom document read from feedUrl, using a namespace-aware SAX parser.
 * parseFeed forwards each SAX callback to handleStartElement, handleCharacters and
 * handleEndElement. These three share the state field, the text buffer and the attributes saved
 * from the last link start tag. A feed or entry start tag creates the objects to fill, each end
 * tag stores its trimmed text on the current feed or entry, and an entry end tag appends the entry
 * to the items list. Dates go through parseDateWithHint, which tries the RFC 3339 and RFC 822
 * pattern lists in turn. Parse state lives in instance fields, so calls on one instance must not
 * overlap.
 */
package com.fennevel.ssgen.commonobjc.utils.fdfeeds;

import feed.FDFeed;
import feed.FDImage;
import feed.FDItem;
import feed.IteratorSupport;

import app.core.AttributesMap;
import streams.FeedStreams;
import ioutil.IoUtils;
import app.text.StringUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class FDAtomParser extends IteratorSupport
{
    private String feedUrl;
    private FDFeed channel;
    /**
     * Map whose values become the feed's categories when the feed element ends; it is created at
     * the feed start tag and set to null afterwards.
     */
    private HashMap channelItems;
    /**
     * Entries in document order, handed to the feed at its end tag and then dropped.
     */
    private ArrayList items;
    private StringBuilder textBuffer; // buffer used to hold all the characters for the current element
    /**
     * Entry being filled; it is non-null only between an entry start tag and its end tag.
     */
    private FDItem item;
    /**
     * Decides which object an ending element's text is stored on; while it is still null, before
     * any feed start tag, handleEndElement stores nothing.
     */
    private AtomState state;
    private ArrayList categories;
    private ArrayList authors;
    /**
     * Both formats are reused for every attempt by reapplying a pattern, so each keeps the last
     * pattern tried; SimpleDateFormat is not thread-safe, so one instance must not parse dates
     * from two threads.
     */
    private SimpleDateFormat rfc822Format;
    private SimpleDateFormat rfc3339Format;
    private ArrayList dateFormats;
    private FDImage image;
    /**
     * Attributes of the most recent link start tag; every other start tag and every end tag clears
     * them.
     */
    private Map attributes;
    private SAXParser parser;
    
    
    /**
     * InSource keeps the title, link and dates inside an entry's source element from overwriting
     * the entry's own values.
     */
    private enum AtomState
    {
        FDAtomInChannel,
        FDAtomInItem,
        FDAtomInChannelImage,
        FDAtomInSource,
        FDAtomInTextInput
    }
    
    /**
     * Chooses which date family parseDateWithHint tries first; any value other than RFC3339, None
     * included, means RFC 822 first.
     */
    private enum DateFormatHint
    {
        DateFormatHintNone,
        DateFormatHintRFC822,
        DateFormatHintRFC3339
    }
    
    public FDAtomParser(String url)
    {
        this.feedUrl = url;
        
        dateFormats = new ArrayList<SimpleDateFormat>(2);
        // The en_US POSIX locale lets English month and weekday names parse whatever the device
        // locale is.
        Locale locale = new Locale("en", "US", "POSIX");
        SimpleDateFormat rfc3339 = new SimpleDateFormat("", locale);
        rfc3339.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormats.add(rfc3339);
        
        rfc822Format = new SimpleDateFormat("", locale);
        rfc3339Format = new SimpleDateFormat("", locale);
        // With GMT set, a pattern without a zone field reads the time as UTC; the real patterns
        // are applied later, once per attempt.
        rfc822Format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        rfc3339Format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }
    
    /**
     * Parses on the calling thread. Any exception while building the parser, opening the stream or
     * parsing is logged and swallowed, so the result is whatever was built: null if no feed start
     * tag was seen, or a feed whose items were not yet attached if the document broke off early.
     */
    @Override
    public FDFeed parseFeed()
    {
        InputStream stream = null;
        try 
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes localName the unprefixed name that the handlers compare,
            // so same-named elements from other namespaces match too.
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
                    // Copies only the chunk from start to start+length; one text node may arrive
                    // over several calls, which handleCharacters joins.
                    handleCharacters(parser, new String(ch).substring(start, start + length));
                }
    
                @Override
                public void endElement(String uri, String localName, String qName) {
                    handleEndElement(parser, localName, null, qName);
                }
                
                @Override
                public void error(SAXParseException e)
                {
                    // SAX sends only recoverable errors here; logging without throwing lets the
                    // parse go on, while fatal errors still end it and reach the catch below.
                    handleError(parser, e);
                }
    
                @Override
                public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
                    handleStartElement(parser, localName, null, qName, new AttributesMap(attributes));
    
                }
                
            });
            
        } catch (Exception e) 
        {
            android.util.Log.e("STD", "Couldn't parse", e);
        }
        finally
        {
            if (stream != null)
                IoUtils.close(stream);
        }
        
        FDFeed output = channel;
        // Clearing the field means a later call that fails before any feed tag returns null
        // instead of this feed.
        channel = null;
        return output;
    }
    
    private Date parseDate(String s)
    {
        // Uses whatever pattern was last applied to rfc3339Format.
        return parseDate(rfc3339Format, s);
    }
    
    private Date parseDate(SimpleDateFormat format, String s)
    {
        try
        {
            // parse(String) need not consume the whole input, so text after a match is ignored.
            return format.parse(s);
        }
        catch(Exception e)
        {
            // Every failure becomes null so the caller can move on to its next pattern.
            return null;
        }
        
    }
    
    /**
     * Returns the first non-null result of the two families, or null when every pattern of both
     * fails.
     */
    public Date parseDateWithHint(String input, DateFormatHint hint)
    {
        Date output = null;
        
        if (hint != DateFormatHint.DateFormatHintRFC3339)
        {
            output = this.parseRfc822Date(input);
            if (output == null)
            {
                output = this.parseRfc3339Date(input);
            }
        }
        else 
        {
            output = this.parseRfc3339Date(input);
            if (output == null)
            {
                output = this.parseRfc822Date(input);
            }
        }
        
        return output;
    }
    
    public Date parseRfc3339Date(String input)
    {
        // Upper-casing turns a lower-case t separator or z suffix into the T and Z the steps below
        // expect.
        String dateString = new String(input).toUpperCase();

        // Replace Z with an explicit -0000 offset
        dateString = StringUtil.replace(dateString, "Z", "-0000");
        // Longer strings have their colons removed to match the patterns below
        if (dateString.length() >= 19) {
            // For example, a time part 10:15:30+05:30 becomes 101530+0530, and 10:15:30Z first
            // becomes 10:15:30-0000 and then 101530-0000; both fit the ZZZ zone field.
            dateString = StringUtil.replace(dateString, ":", "");
        }
        // Patterns run from zone with whole seconds, to fractional seconds with zone, to no zone
        // at all, which the GMT time zone set in the constructor then fills in.
        rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmssZZZ");
        Date result = parseDate(dateString);
        if (result == null) {
            rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmss.SSSZZZ");
            result = parseDate(dateString);
        }
        if (result == null) {
            rfc3339Format.applyPattern("yyyy'-'MM'-'dd'T'HHmmss");
            result = parseDate(dateString);
        }
        
        if (result == null) {
            android.util.Log.i("StdLog", String.format("MWFeedParser: Could not parse RFC3339 date: \"%s\" Possibly invalid format.", input));
        }
        
        return result;
    }
    
    /**
     * Tries seven patterns in order and returns the first match: two-digit year, four-digit year,
     * no seconds, no weekday, no weekday and no seconds, then the same two without a zone, read as
     * GMT.
     */
    public Date parseRfc822Date(String input)
    {
        String dateString = new String(input).toUpperCase();
        rfc822Format.applyPattern("EEE, d MMM yy HH:mm:ss zzz");
        Date result = parseDate(rfc822Format, dateString);
        // If couldn't parse, try with a four-digit year
        if (result == null) {
            rfc822Format.applyPattern("EEE, d MMM yyyy HH:mm:ss zzz");
            result = parseDate(rfc822Format, dateString);
        }
        // If couldn't parse, try without seconds:
        if (result == null) {
            rfc822Format.applyPattern("EEE, d MMM yyyy HH:mm zzz");
            result = parseDate(rfc822Format, dateString);
        }
        // If couldn't parse, try without weekday:
        if (result == null) {
            rfc822Format.applyPattern("d MMM yyyy HH:mm:ss zzz");
            result = parseDate(rfc822Format, dateString);
        }
        
        // If couldn't parse, try without weekday and seconds:
        if (result == null) {
            rfc822Format.applyPattern("d MMM yyyy HH:mm zzz");
            result = parseDate(rfc822Format, dateString);
        }
        if (result == null) {
            rfc822Format.applyPattern("d MMM yyyy HH:mm:ss");
            result = parseDate(rfc822Format, dateString);
        }
        if (result == null) {
            rfc822Format.applyPattern("d MMM yyyy HH:mm");
            result = parseDate(rfc822Format, dateString);
        }
        if (result == null) {
            android.util.Log.i("StdLog", String.format("MWFeedParser: Could not parse RFC822 date: \"%s\" Possibly invalid format.", input));
        }
        return result;
    }
    
    /**
     * Reads rel and href from the attributes saved at the last link start tag, so it is meaningful
     * only while a link element is ending. A missing rel counts as alternate; any other rel gives
     * null so the caller keeps its earlier link.
     */
    public String getAlternateLink(Map attrs)
    {
        String rel = (String)attributes.get("rel");
        if (rel != null && !rel.equals("alternate"))
            return null;
        
        return StringUtil.cleanUrl((String)attributes.get("href"));
    }
    
    /**
     * The buffer is dropped at every end tag, so text holds the characters since the previous end
     * tag; trimming removes whitespace that sat between tags, and an element with no characters
     * gives the empty string.
     */
    public void handleEndElement(SAXParser parser, String localName, String namespaceURI, String qName) 
    {
        String text;
        
        if (textBuffer == null) {
            text = "";
        }
        else {
            text = StringUtil.trim(textBuffer.toString());
        }
        
        if (state == AtomState.FDAtomInChannel) {
            // The root end tag attaches the items and channelItems values to the feed and then
            // drops both collections.
            if (localName.equals("feed")) {
                // Create categories from channelItems
                ArrayList categoriesArray = new ArrayList(channelItems.values());
                channel.setCategories(categoriesArray);
                // Create items
                channel.setItems(items);
                // Clean up
                channelItems = null;
                items = null;
            } else if (localName.equals("title")) {
                // Only titles outside entries reach this branch, because an entry keeps the state
                // at item until it ends.
                channel.setTitle(text);
            } else if (localName.equals("description")) {
                channel.setDescription(text);
            } else if (localName.equals("link")) {
                String link = getAlternateLink(attributes);
                if (link != null)
                {
                    channel.setLink(link);
                }
            } else if (localName.equals("updated")) {
                // Atom updated values are RFC 3339 text, so that family is tried first.
                channel.setDate(parseDateWithHint(text, DateFormatHint.DateFormatHintRFC3339));
            }
        } else if (state == AtomState.FDAtomInChannelImage) {
            if (localName.equals("image")) {
                state = AtomState.FDAtomInChannel;
                channel.setImage(image);
                image = null;
            } else if (localName.equals("title")) {
                image.setTitle(text);
            } else if (localName.equals("link")) {
                image.setLink(StringUtil.cleanUrl((String) attributes.get("link")));
            }
        } else if (state == AtomState.FDAtomInItem) {
            // Categories and authors are attached before the entry is appended; returning to
            // channel state lets the next entry start tag be recognised.
            if (localName.equals("entry")) {
                state = AtomState.FDAtomInChannel;
                // The item is entirely parsed
                item.setCategories(categories);
                item.setExtras(authors);
                // Add item to array
                items.add(item);
                // Clean up
                categories = null;
                authors = null;
                item = null;
            } else if (localName.equals("id")) {
                item.setId(text);
            } else if (localName.equals("title")) {
                item.setTitle(text);
            } else if (localName.equals("content")) {
                item.setDescription(text);
            } else if (localName.equals("link")) {
                String link = getAlternateLink(attributes);
                if (link != null)
                    item.setLink(link);
            } else if (localName.equals("published")) {
                // published always wins: if updated ended first, its date is overwritten here, and
                // if updated ends later, the null check below keeps this one.
                item.setDate(parseDateWithHint(text, DateFormatHint.DateFormatHintRFC3339));
            } else if (localName.equals("updated")) {
                // Use the updated date only if no date has been assigned yet
                if (item.getDate() == null) {
                    item.setDate(parseDateWithHint(text, DateFormatHint.DateFormatHintRFC3339));
                }
            }
        } else if (state == AtomState.FDAtomInTextInput) {
            if (localName.equals("textInput")) {
                // The text input parsing is finished
                state = AtomState.FDAtomInChannel;
            }
        } else if (state == AtomState.FDAtomInSource) {
            if (localName.equals("source")) {
                // Leaving source returns to item state, so only the children of source were
                // ignored.
                state = AtomState.FDAtomInItem;
            }
        }
        // Stop buffering characters
        textBuffer = null;
        // Clearing at every end tag ties the saved attributes to a link element only between its
        // start and end.
        attributes = null;
    }
    
    public void handleStartElement(SAXParser parser, String localName, String namespaceURI, String qName, Map attributes) 
    {
        // Only link needs attributes, for rel and href; every other start tag clears them.
        if (localName.equals("link"))
            this.attributes = this.copyAttributes(attributes);
        else
            this.attributes = null;
        // Root
        if (localName.equals("feed")) {
            // Initialize the feed structure; we'll be ready to receive all the elements in the channel
            state = AtomState.FDAtomInChannel;
            // A feed start tag replaces any earlier feed, item list and map.
            channel = new FDFeed();
            channelItems = new HashMap();
            items = new ArrayList();
        }
        
        // Channel
        
        if (state == AtomState.FDAtomInChannel) {
            if (localName.equals("entry")) {
                // Initialize a new item
                state = AtomState.FDAtomInItem;
                item = new FDItem();
                // Fresh lists for each entry keep one entry's categories and authors off the next.
                categories = new ArrayList();
                authors = new ArrayList();
            }
        } else if (state == AtomState.FDAtomInChannelImage) {
            
        } else if (state == AtomState.FDAtomInItem) {
            if (localName.equals("source")) {
                // Initialise a new source
                state = AtomState.FDAtomInSource;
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
    
    public void handleError(SAXParser parser, Exception error) 
    {
        // Logs only; since nothing is thrown, parsing continues after a recoverable error.
        android.util.Log.e("STD", "Error occured while parsing atom feed", error);
    }
}
