package app.text;

import android.text.Html;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * HTML text helpers. Null in gives null out.
 */
public final class Html2 {

    private Html2() {
    }

    /** The plain text an HTML fragment shows: tags dropped, entities decoded. */
    public static String fromHtml(String html) {
        if (html == null) return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /** Drops the tags and keeps the rest as written: "<b>Apple</b> Inc." gives "Apple Inc.". */
    public static String stripTags(String html) {
        if (html == null) return null;
        return html.replaceAll("<[^>]*>", "");
    }

    /** Decodes character entities only: "AT&amp;T" gives "AT&T". */
    public static String decodeEntities(String text) {
        return StringEscapeUtils.unescapeHtml4(text);
    }

    public static String unescape(String text) {
        return decodeEntities(text);
    }

    public static String decode(String text) {
        return decodeEntities(text);
    }
}
