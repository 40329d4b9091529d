package app.data2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import app.core.StringLoader;

import api.splits.StockSpyApi;

import java.io.IOException;
import java.net.URL;

import la.a0_2;
import la.c0_2;
import la.d0_2;

/**
 * Fetches bitmaps over HTTP and decodes them.
 */
public abstract class BitmapLoader {

  /**
   * Downloads and decodes the bitmap at {@code imageUrl}.
   */
  public static Bitmap loadBitmap(String imageUrl) {
    // Returns null on any failure, on a non-success response, or when there is no body. Errors are
    // logged, never thrown.
    Bitmap out = null;
    try {
      if (Log.isLoggable("BitmapDrwb", Log.INFO)) {
        Log.i("BitmapDrwb", "Loading URL" + imageUrl);
      }
      a0_2 request = new a0_2.a_2()
          .i(imageUrl)
          .d("User-Agent", app.core.UserAgent.getUserAgent())
          .b();
      try (c0_2 response = StockSpyApi.getClient().A(request).execute()) {
        // A non-success status is turned into an exception so the catch below handles it and
        // returns null.
        if (!response.N()) throw new IOException("Unexpected code " + response);

        d0_2 body = response.a();
        if (body != null) {
          try (java.io.InputStream stream = body.a()) {
            // decodeStream returns null when the data is not a decodable image.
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
    return loadBitmap(imageUrl.toString());
  }

  /**
   * Downloads the bitmap at the rewritten {@code imageUrl} and decodes it into a drawable.
   */
  public static BitmapDrawable loadBitmapDrawable(URL imageUrl) {
    BitmapDrawable out = null;
    try {
      if (Log.isLoggable("BitmapDrwb", Log.INFO)) {
        // This logs the URL as given. The request below uses the rewritten URL.
        Log.i("BitmapDrwb", "Loading URL" + imageUrl);
      }
      a0_2 request = new a0_2.a_2()
          .i(StringLoader.rewriteUrl(imageUrl.toString()))
          .d("User-Agent", app.core.UserAgent.getUserAgent())
          .b();
      try (c0_2 response = StockSpyApi.getClient().A(request).execute()) {
        if (!response.N()) throw new Exception("Unexpected code " + response);

        d0_2 body = response.a();
        if (body != null) {
          try (java.io.InputStream stream = body.a()) {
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
