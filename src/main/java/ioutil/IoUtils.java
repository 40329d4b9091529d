package ioutil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers. The close methods take null and swallow the IOException of a failed close.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /** Reads the stream to its end. The stream is left open. */
    public static byte[] readAll(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /** Decodes the stream with the charset and writes the text out. Neither side is closed. */
    public static void copy(InputStream in, Writer out, Charset charset) throws IOException {
        IOUtils.copy(in, out, charset);
    }

    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static void closeInput(InputStream in) {
        IOUtils.closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        IOUtils.closeQuietly(out);
    }
}
