/*
 * Downloads an image with a blocking GET through the shared HTTP client, sending the app's
 * User-Agent header, and decodes the body into a Bitmap. It can instead decode into a
 * BitmapDrawable, after first rewriting the URL with StringLoader.rewriteUrl. Both paths catch
 * every Throwable, log it and return null, so callers get null for a failed request, a non-success
 * status, an empty body or undecodable data. execute() blocks the calling thread until the
 * response arrives.
 */
package app.data2;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import app.core.StringLoader;

import api.splits.StockSpyApi;

import java.io.IOException;
import java.net.URL;


/**
 * Fetches bitmaps over HTTP and decodes them.
 */
public abstract class BitmapLoader {

  /**
   * Downloads and decodes the bitmap at {@code imageUrl}.
   */
  public static Bitmap loadBitmap(String imageUrl) {
    // Stays null when the body is absent or decodeStream cannot decode the bytes.
    Bitmap out = null;
    try {
      if (Log.isLoggable("BitmapDrwb", Log.INFO)) {
        Log.i("BitmapDrwb", "Loading URL" + imageUrl);
      }
      Request request = new Request.Builder()
          .url(imageUrl)
          .header("User-Agent", app.core.UserAgent.getUserAgent())
          .build();
      // try-with-resources closes the response, and the nested block closes the stream, even when
      // decoding throws.
      try (Response response = StockSpyApi.getClient().newCall(request).execute()) {
        // A non-2xx status becomes an exception so it ends in the same log-and-return-null path.
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

        ResponseBody body = response.body();
        if (body != null) {
          try (java.io.InputStream stream = body.byteStream()) {
            out = BitmapFactory.decodeStream(stream);
          }
        }
      }
    } catch (Throwable e) {
      Log.e("BitmapDrwb", "Error loading URL", e);
    }
    return out;
  }

  /**
   * Downloads and decodes the bitmap for a {@link URL}.
   */
  public static Bitmap loadBitmapFromUrl(URL imageUrl) {
    // Passes the URL as given, without the rewrite that loadBitmapDrawable applies.
    return loadBitmap(imageUrl.toString());
  }

  /**
   * Downloads the bitmap at the rewritten {@code imageUrl} and decodes it into a drawable.
   */
  public static BitmapDrawable loadBitmapDrawable(URL imageUrl) {
    BitmapDrawable out = null;
    try {
      if (Log.isLoggable("BitmapDrwb", Log.INFO)) {
        Log.i("BitmapDrwb", "Loading URL" + imageUrl);
      }
      Request request = new Request.Builder()
          .url(StringLoader.rewriteUrl(imageUrl.toString()))
          .header("User-Agent", app.core.UserAgent.getUserAgent())
          .build();
      try (Response response = StockSpyApi.getClient().newCall(request).execute()) {
        // Any failure here is caught below as Throwable, so the caller only ever sees null.
        if (!response.isSuccessful()) throw new Exception("Unexpected code " + response);

        ResponseBody body = response.body();
        if (body != null) {
          try (java.io.InputStream stream = body.byteStream()) {
            out = new BitmapDrawable(null, stream);
          }
        }
      }
    } catch (Throwable e) {
      Log.e("BitmapDrwb", "Error loading URL", e);
    }
    return out;
  }
}
