/*
 * Parses a downloaded RSS 2 or Atom document into ParsedItem entries, plus an optional header
 * holding the channel image URL. fromText walks the pull-parser events once. An item or entry
 * start tag opens a new ParsedItem, and the child tags fill its fields. The matching end tag adds
 * the item to the list. parseDate turns the text of date tags into a Date, or leaves it null.
 */
package app.feed

import app.core.JsonNode
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.StringReader
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One news entry read from a feed.
 */
class ParsedItem {
    var title: String? = null
    var summary: String? = null
    var link: String? = null
    var pubDate: Date? = null
}

/**
 * The items of one downloaded feed; header holds the feed's image url, when it names one.
 */
class FeedParseResult {
    var items: MutableList<ParsedItem>? = null
    var header: JsonNode? = null

    companion object {
        private val dateFormats = listOf(
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssX"
        )

        /**
         * Tries each pattern in order with a fresh US-locale formatter. A match counts only if the
         * whole trimmed text is consumed, so trailing text makes a pattern fail and the next one
         * is tried. Null text or no matching pattern gives null.
         */
        fun parseDate(text: String?): Date? {
            val s = text?.trim() ?: return null
            for (f in dateFormats) {
                val pos = ParsePosition(0)
                val d = SimpleDateFormat(f, Locale.US).parse(s, pos)
                if (d != null && pos.index == s.length) return d
            }
            return null
        }

        /**
         * Reads an RSS 2 (channel/item) or Atom (feed/entry) document.
         */
        @JvmStatic
        fun fromText(text: String): FeedParseResult {
            val result = FeedParseResult()
            val items = mutableListOf<ParsedItem>()
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            // With namespace processing off, prefixed names keep their prefix (for example
            // "atom:link") and match none of the cases below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(text))
            var item: ParsedItem? = null
            var inImage = false
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // nextText consumes up to the matching end tag, so those end tags never reach
                    // the END_TAG branch. A title, link or date outside an item is skipped through
                    // the null item.
                    when (parser.name) {
                        "item", "entry" -> item = ParsedItem()
                        "image" -> inImage = item == null
                        "url" -> if (inImage) result.header = JsonNode(parser.nextText().trim())
                        "title" -> item?.title = parser.nextText().trim()
                        "description", "summary" -> item?.summary = parser.nextText()
                        "content" -> if (item != null && item.summary == null) item.summary = parser.nextText()
                        "link" -> if (item != null) {
                            val href = parser.getAttributeValue(null, "href")
                            if (href != null) {
                                val rel = parser.getAttributeValue(null, "rel")
                                // The first href is always taken. A later link replaces it only
                                // when it has no rel or rel is "alternate". So an enclosure link
                                // followed by an alternate one ends on the alternate, but not the
                                // other way round.
                                if (item.link == null || rel == null || rel == "alternate") item.link = href
                            } else {
                                item.link = parser.nextText().trim()
                            }
                        }
                        "pubDate", "published", "updated" -> if (item != null) {
                            val d = parseDate(parser.nextText())
                            // After nextText the parser sits on the closing tag, whose name
                            // matches the opening one. "pubDate" and "published" always replace
                            // the date, while "updated" only fills a missing one.
                            if (d != null && (item.pubDate == null || parser.name != "updated")) item.pubDate = d
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    when (parser.name) {
                        "item", "entry" -> {
                            item?.let { items.add(it) }
                            item = null
                        }
                        "image" -> inImage = false
                    }
                }
                event = parser.next()
            }
            result.items = items
            return result
        }
    }
}
