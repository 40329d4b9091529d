package app.util;

import android.text.Html;

public abstract class HtmlText {
    /**
     * Parses the HTML and returns only its text content, without markup.
     */
    public static String toPlainText(String htmlString) {
        return Html.fromHtml(htmlString).toString();
    }
}
