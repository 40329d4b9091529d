/*
 * Form-encodes strings with URLEncoder, which turns spaces into '+'. An unsupported encoding name
 * becomes an unchecked RuntimeException, and encodeUtf8 fixes the encoding to UTF-8.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UrlCodec {

    public static String encode(String string, String encoding) {
        try {
            return URLEncoder.encode(string, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeUtf8(String string) {
        return encode(string, "UTF-8");
    }
}
