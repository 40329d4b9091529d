/*
 * Loads small favicons for web hosts, caches them in memory and on disk, and reports them to
 * listeners. Callers use requestFavicon, which marks a host as loading and arms a short timer. The
 * timer hands the whole batch to loadPendingFavicons, which runs getFavicon for each host on the
 * app executor and then notifies the listeners captured for that batch. getFavicon checks
 * remembered failures, the cached PNG and a seven-day failure timestamp. Only then does it try the
 * configured chain of strategies in domainLoaders, first for the host and then for its last two
 * labels, turning downloaded bytes into a BitmapDrawable about 16 dp square through
 * decodeDrawable.
 */
package app.data2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import com.fennevel.StockSpyApp;

import app.chart.ui.DensityUtil;
import app.core.ActivityHolder;
import app.core.DateUtils;
import app.core.NumberUtils;
import app.core.UserAgent;
import app.feed.AppProperties;
import api.splits.StockSpyApi;
import app.text.Html2;
import ioutil.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;


/**
 * Used as one shared instance from getInstance; in this class, changes to the pending map,
 * listener set and timer happen while holding the instance lock, while failedHosts is locked on
 * itself.
 */
public class FaviconLoader {

    private static FaviconLoader instance;
    /**
     * Maps a host to loadingPlaceholder while queued, to failedPlaceholder while a load runs or
     * after it found nothing, or to the loaded drawable; requestFavicon creates it lazily.
     */
    private HashMap pendingDrawables;
    /**
     * Listeners waiting for the next batch. Each listener is notified for every host of the batch
     * it joined, whichever host it asked for.
     */
    private HashSet listeners;
    /**
     * Used only for fetching HTML pages; the tight timeouts keep a slow site from holding a worker
     * long.
     */
    OkHttpClient httpClient = createHttpClient();
    /**
     * Non-null only while a batch is scheduled; loadPendingFavicons cancels and clears it.
     */
    private Timer timer;
    private static File hiresDir;
    /**
     * Hosts that found no icon in this process or within the last week; getFavicon checks it
     * first, and it is locked on itself because loads run concurrently.
     */
    private HashSet failedHosts = new HashSet();
    int counter = 0;

    /**
     * Ordered (key, DomainLoader) pairs tried in sequence by tryDomainLoaders; built once when the
     * class loads.
     */
    static List domainLoaders = createDomainLoaders();

    /**
     * Builds the strategy chain in the order listed by the FaviconLoader.order property. A key
     * with no matching strategy is logged and dropped, so "favicon,foo,google" yields two entries
     * with the direct file first.
     */
    private static List createDomainLoaders() {
        Map map = new HashMap();
        
        map.put("google", (DomainLoader) (loader, host) -> loader.loadGoogleFavicon(host));
        
        map.put("pagelookup", (DomainLoader) (loader, host) -> {
        	// Fetches the host's front page, https first; a null page makes parseLinkIcon return
        	// null.
        	FaviconResponse page = loader.fetchPage(host, 0);
        	if (host.contains("fb.com")) {
        		Log.i("FaviconLoader", "onFailure: ");
        	}
            return loader.parseLinkIcon(page);
        });
        
        // Direct well-known paths on the host, each tried over https and then http.
        map.put("ati",   (DomainLoader) (loader, host) -> loadAppleTouchIcon(loader, host));
        map.put("atip",  (DomainLoader) (loader, host) -> loadAppleTouchIconPrecomposed(loader, host));
        map.put("favicon", (DomainLoader) (loader, host) -> loadFaviconIco(loader, host));

        ArrayList list = new ArrayList();
        for (String key : AppProperties.getStringOrDefault("FaviconLoader.order", "google,pagelookup,ati,atip,favicon").split(",")) {
            DomainLoader loader = (DomainLoader) map.get(key);
            if (loader == null) {
                Log.i("FaviconLoader", "createDomainLoaders: missing loader for key " + key);
                continue;
            }
            list.add(new Pair(key, loader));
        }
        
        return list;
    }

    private static Drawable loadAppleTouchIcon(FaviconLoader loader, String host) {
        return loader.downloadWithFallback("/apple-touch-icon.png", host);
    }

    private static Drawable loadAppleTouchIconPrecomposed(FaviconLoader loader, String host) {
        return loader.downloadWithFallback("/apple-touch-icon-precomposed.png", host);
    }
    
    private static Drawable loadFaviconIco(FaviconLoader loader, String host) {
        return loader.downloadWithFallback("/favicon.ico", host);
    }

    private FaviconLoader() {
    }

    private OkHttpClient createHttpClient() {
        // Starts from createVerifyingClient; a connect, read or write stall over 2 s, or a whole
        // call over 5 s, fails the call.
        return StockSpyApi.createVerifyingClient()
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .callTimeout(5, TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> {
                	// Hostname checks are handed to the platform's default HTTPS verifier.
                	return FaviconLoader.verifyHostname(hostname, session);
                })
                .build();
    }

    private static boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
    
    /**
     * Asks a remote favicon service whose URL template comes from properties, with {{DOMAIN}}
     * replaced by the host; returns null at once when FaviconLoader.useGoogle is false.
     */
    private Drawable loadGoogleFavicon(String host) {
        if (!AppProperties.getBoolean("FaviconLoader.useGoogle", true)) {
            return null;
        }
        
        String url = AppProperties.getStringOrDefault("FaviconLoader.google", "https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=http://{{DOMAIN}}&size=64").replace("{{DOMAIN}}", host);
        
        byte[] bytes = downloadBytes(url);
        if (bytes == null) return null;

        // The service can answer with a generic image instead of an error, so those bytes are
        // recognized by checksum and treated as not found.
        if (isPlaceholder(bytes)) {
            return null;
        }

        return decodeDrawable(bytes, host, url, false);
    }

    /**
     * Checks whether the bytes match the known "not found" placeholder image by their CRC32 checksum.
     */
    private boolean isPlaceholder(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        long checksum = crc.getValue();

        String expected = AppProperties.getStringOrDefault(
                "favicon.notFoundPlaceholder.checksum", "97705593");

        // CRC32.getValue gives the unsigned 32-bit value as a long, so its decimal string is
        // compared with each configured value; getFavicon reuses this test on cached files.
        if (expected.equals(String.valueOf(checksum))) {
            return true;
        }

        String expected2 = AppProperties.getStringOrDefault(
                "favicon.notFoundPlaceholder.checksum.savedFile", "756798485");

        return expected2.equals(String.valueOf(checksum));
    }

    /**
     * Scans the link tags inside the head for an icon reference, resolves it against the page host
     * and downloads it. Returns null when there is no page, no closing head tag, no usable href or
     * the download fails.
     */
    private Drawable parseLinkIcon(FaviconResponse page) {
        if (page == null) return null;
        String html = page.body;
        String host = page.host;

        int index = html.indexOf("</head>");
        if (index == -1) return null;
        String head = html.substring(0, index);

        boolean isSvg = false;

        int i = 0;
        String bestHrefMatch = null;
        int bestSizeMatch = 0;
        int desiredSize = (int) DensityUtil.dpToPx(16);

        // The default pattern accepts a tag whose rel is icon, shortcut or shortcut icon, or whose
        // type is image/svg+xml or image/x-icon, in double or single quotes; the surrounding .*
        // let that attribute sit anywhere in the tag for matches().
        Pattern rel_icon = Pattern.compile(AppProperties.getStringOrDefault("FaviconLoader.linkFaviconRegex", ".*<link\\s[^>]*(\\brel\\s*=\\s*[\"\'](icon|shortcut|shortcut icon)[\"\']|\\btype\\s*=\\s*[\"\'](image\\/(svg\\+xml|x-icon))[\"\']).*"));

        // Each pass takes the text from "<link" up to its ">" and restarts the search there.
        while ((i = head.indexOf("<link", i)) != -1) {
            int endIdx = head.indexOf(">", i);
            String link = head.substring(i, endIdx);
            // Continue searching from the end of this tag
            i = endIdx;

            boolean relMatches = rel_icon.matcher(link).matches();
            int typeIndex = link.indexOf("image/svg+xml");
            String lowerLink = link.toLowerCase();
            int appleIdx = lowerLink.indexOf("apple-touch-icon");
            int androidIdx = lowerLink.indexOf("android-touch-icon");

            isSvg = (typeIndex != -1);

            // Apple and Android touch-icon links qualify even when the pattern fails.
            if (!relMatches && typeIndex == -1 && appleIdx == -1 && androidIdx == -1) {
                continue;
            }

            // Only a double-quoted href is read: the text between the first two double quotes
            // after "href". A single-quoted or unquoted href skips the tag.
            int hrefIndex = link.indexOf("href");
            if (hrefIndex == -1) { continue; }
            int start = link.indexOf("\"", hrefIndex);
            if (start == -1) { continue; }
            start++;
            int end = link.indexOf("\"", start);
            if (end == -1) { continue; }

            String href = link.substring(start, end);

            if (!isSvg) {
                // A touch icon raises the size bar to 33 before comparing. A touch icon with
                // sizes="180x180" then wins with 180, while one without sizes (counted as 16) is
                // not chosen unless 16 equals desiredSize.
                if (appleIdx != -1 || androidIdx != -1) {
                    bestSizeMatch = 33;
                }
                int size = 16;
                // Reads the width from sizes="WxH": the text between the first double quote after
                // "sizes" and the next x, so sizes="32x32" gives 32.
                int sizes = link.indexOf("sizes");
                if (sizes != -1) {
                    int startSizes = link.indexOf("\"", sizes);
                    if (startSizes != -1) {
                        startSizes++;
                        int sizeStringEnd = link.indexOf("x", startSizes);
                        if (sizeStringEnd > -1) {
                            size = NumberUtils.parseInt(link.substring(startSizes, sizeStringEnd));
                        }
                    }
                }

                // With a desiredSize of 32 and links sized 16, 48, 32 in that order, 16 is kept,
                // then 48 replaces it, then 32 matches exactly and ends the scan.
                if (size == desiredSize) {
                    bestHrefMatch = href;
                    break;
                }
                else if (size > bestSizeMatch) {
                    bestHrefMatch = href;
                    bestSizeMatch = size;
                }
            }
            else {
                // The first SVG link is taken at once, whatever its size, and is decoded as vector
                // data.
                bestHrefMatch = href;
                break;
            }
        }

        if (bestHrefMatch == null) return null;

        String rel = Html2.decode(bestHrefMatch);

        if (rel.startsWith("//")) rel = "http:" + rel;
        if (!(rel.startsWith("http://") || rel.startsWith("https://"))) {
            rel = rel.startsWith("/") ? "http://" + host + rel : "http://" + host + "/" + rel;
        }

        byte[] bytes = downloadBytes(rel);
        if (bytes != null && host != null) {
            return decodeDrawable(bytes, host, rel, isSvg);
        } else {
            return null;
        }
    }

    public static FaviconLoader getInstance() {
        if (instance == null) {
            instance = new FaviconLoader();
        }
        return instance;
    }

    /**
     * Decodes an image to exactly w by h pixels. It first reads only the bounds and picks a
     * power-of-two sample size, then decodes with it when the sampled height lands on h; otherwise
     * it decodes at half that sample size and scales to w by h, ignoring aspect ratio. A 256x256
     * source with a 48x48 target gets sample 4, giving 64 rather than 48, so it decodes at 2 (128
     * px) and scales down to 48.
     */
    public static Bitmap decodeSampledBitmap(byte[] bytes, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        int origH = opts.outHeight;
        int sampleFactor = calculateSampleSize(opts, w, h);

        // If the sampled height misses the target, decode at half the sample size and scale afterwards
        opts.inSampleSize = sampleFactor;
        boolean scalePostDecode = false;
        if ((origH / opts.inSampleSize) != h) {
            scalePostDecode = true;
            // A 32 px source with a 48 target gets sample 1, which halves to 0 and is reset to 1
            // below, so the 32 px decode is scaled up to 48.
            opts.inSampleSize /= 2;
        }
        if (opts.inSampleSize == 0) {
            opts.inSampleSize = 1;
        }

        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        // If decoding with a sample size fails, one more attempt is made at full resolution.
        if (bitmap == null && opts.inSampleSize != 1) {
            opts.inSampleSize = 1;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }
        if (scalePostDecode) {
            // Scaling and recycling the source bitmap are serialized across all instances by the
            // class lock.
            synchronized (FaviconLoader.class) {
                if (bitmap != null) {
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    bitmap.recycle();
                    bitmap = resized;
                }
            }
        }
        return bitmap;
    }

    /**
     * Called on the thread that ran the load, once for each host loaded in the batch the listener
     * joined.
     */
    public interface FaviconListener {
        // arguments: domain for the icon
        void onFaviconLoaded(Drawable drawable, String host);
    }


    /**
     * Returns a power-of-two sample size, doubling it while the halved source height and width
     * divided by it still reach the request. For a 256x256 source and a 48x48 request the halves
     * are 128: 128/1 and 128/2 pass and 128/4 = 32 fails, so the result is 4. A source no larger
     * than the request on both sides gives 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
        final int height1 = options.outHeight;
        final int width1 = options.outWidth;
        int inSampleSize = 1;

        if (height1 > height || width1 > width) {

            // Half of the original height and width
            final int heightRatio = height1 / 2;
            final int widthRatio = width1 / 2;

            // Double the sample size while both sampled halves stay at least the
            // requested height and width.
            while ((heightRatio / inSampleSize) >= height && (widthRatio / inSampleSize) >= width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Runs each strategy in order and returns the first non-null drawable. An exception from one
     * strategy is logged and the next one is tried, so one broken path does not stop the chain.
     */
    private Drawable tryDomainLoaders(String host) {
        // Try possible icon URL
        for (Object loaderObj : domainLoaders) {
            Pair loader = (Pair) loaderObj;
            try {
                Drawable d = ((DomainLoader) loader.second).load(this, host);
                if (d != null) {
                    Log.i("FaviconLoader", "doLoad: found favicon for domain: " + host + " using: " + loader.first);
                    return d;
                }
            } catch (Exception ex) {
                Log.e("FaviconLoader", "Error loading favicon", ex);
            }
        }
        return null;
    }

    /**
     * Fetches url asynchronously with the shared client, blocks on the latch until a callback
     * runs, then decodes the bytes as a raster image. A failure, non-2xx status or missing body
     * leaves the result null; interruption while waiting is rethrown unchecked.
     */
    private Drawable downloadDrawable(String host, String url) {
        final CountDownLatch latch = new CountDownLatch(1);
        final byte[][] result = {null};
        
        Request request = new Request.Builder()
            .url(url)
            .addHeader("User-Agent", UserAgent.getDefault())
            .build();
        
        StockSpyApi.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                latch.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Sikeres válasz (2xx-es státuszkód)
                if (!response.isSuccessful()) {
                    Log.i("FaviconLoader", "getDrawable: didn't load successfully " + url + " response code " + response.code());
                    response.close();
                    latch.countDown();
                    return;
                }

                int responseCode = response.code();
                if (responseCode < 200 || responseCode > 299) {
                    Log.i("FaviconLoader", "getDrawable: didn't load successfully " + url + " repsonse code " + responseCode);
                    latch.countDown();
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    response.close();
                    latch.countDown();
                    return;
                }

                // countDown sits in finally so the waiting thread is released even when reading
                // the body throws.
                try {
                    byte[] bytes = body.bytes();
                    result[0] = bytes;
                    response.close();
                } finally {
                    latch.countDown();
                }
            }
        });
        
        try {
            latch.await();
            byte[] bytes = result[0];
            if (bytes == null) return null;
            return decodeDrawable(bytes, host, url, false);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries https first and falls back to plain http for the same path only when https yields no
     * drawable.
     */
    private Drawable downloadWithFallback(String relPath, String host) {
        Drawable d = downloadDrawable(host, "https://" + host + relPath);
        if (d != null) return d;
        return downloadDrawable(host, "http://" + host + relPath);
    }

    /**
     * On first use, resolves cache/images/favicons-hires under the current activity's cache
     * directory and deletes an old cache/images/favicons folder. That first call needs an activity
     * from ActivityHolder.
     */
    public static File getFaviconDir() {
        if (hiresDir == null) {
            File legacyDir = new File(new File(ActivityHolder.getActivity().getCacheDir(), "images"), "favicons");
            if (legacyDir.exists()) {
                // Remove the legacy favicon folder.
                deleteRecursively(legacyDir);
            }

            hiresDir = new File(new File(ActivityHolder.getActivity().getCacheDir(), "images"), "favicons-hires");
        }
        return hiresDir;
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete only removes empty
     * directories.
     */
    private static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        f.delete();
    }

    /**
     * One icon-finding strategy; returns null when it finds nothing.
     */
    private interface DomainLoader {
        Drawable load(FaviconLoader loader, String host);
    }

    /**
     * Page HTML together with the host it was fetched from, used to resolve relative icon links.
     */
    private static class FaviconResponse {
        String host;
        String body;
    }

    // Favicons cache
    private static final Drawable loadingPlaceholder = new Drawable() {
        @Override
        public void draw(Canvas canvas) {}

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return -1;
        }
    };

    /**
     * Sentinel for a host whose load is running or found nothing; requestFavicon returns null for
     * it and does not queue it again.
     */
    private static final Drawable failedPlaceholder = new Drawable() {
        @Override
        public void draw(Canvas canvas) {}

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return -1;
        }
    };
    /**
     * Set after the first save so the directory is created only once per process.
     */
    private static boolean dirCreated = false;

    /**
     * Runs on a worker: loads the icon and stores it in the pending map under the instance lock,
     * so later requestFavicon calls return it directly, then notifies the batch's listeners. On
     * failure the host keeps failedPlaceholder and no listener is called.
     */
    private void loadAndNotify(String host, Set listenersCopy) {
        Drawable d = getFavicon(host);
        // if we failed to load/download then d will be null.
        if (d == null) return;
        synchronized (this) {
            getPendingDrawables().put(host, d);
        }
        notifyListeners(host, d, listenersCopy);
    }

    /**
     * decodeDrawable and the disk cache only produce BitmapDrawable, so the cast holds for results
     * of getFavicon.
     */
    private void saveFavicon(String host, Drawable d) {
        saveToDisk(host, (BitmapDrawable) d);
    }

    public byte[] downloadBytes(String url) {
        OkHttpClient client = StockSpyApi.getClient();
        Request request = new Request.Builder().url(url).build();

        try (Response response = client.newCall(request).execute()) {
            URL originalUrl = new URL(url);

            ResponseBody body = response.body();
            if (body == null) return null;
            InputStream is;
            boolean needRestart = false;
            String redirectedTo = null;
            byte[] bytes = null;
            is = body.byteStream();

            int responseCode = response.code();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                redirectedTo = response.header("Location");
                needRestart = true;
                // close input stream
                is.close();
            }
            else {
                boolean isHttps = response.request().url().url().getProtocol().equals("https");
                // gzip-encoded https bodies are decompressed here
                if (isHttps && "gzip".equals(response.header("content-encoding"))) {
                    is = new GZIPInputStream(is);
                }
                bytes = IoUtils.readAll(is);
                is.close();
            }

            if (needRestart) {
                final URL redirectedUrl = new URL(redirectedTo);
                String file = redirectedUrl.getFile();
                if (!file.equals(originalUrl.getFile())) {
                    redirectedTo = redirectedUrl.getProtocol() + "://" + redirectedUrl.getHost() + originalUrl.getFile();
                } else {
                    Log.i("FaviconLoader", "File matches " + file);
                }
                return downloadBytes(redirectedTo);
            }
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries https first, then http; index is passed on as the follow counter.
     */
    private FaviconResponse fetchPage(String host, int index) {
        FaviconResponse data = fetchPageWithProtocol("https", host, index);
        if (data == null) {
            data = fetchPageWithProtocol("http", host, index);
        }
        return data;
    }

    /**
     * Fetches the front page of host as text with the short-timeout client, blocking until the
     * callback runs. Returns null for a follow counter above 1, a non-2xx reply, a missing body or
     * an I/O error.
     */
    private FaviconResponse fetchPageWithProtocol(final String protocol, final String host, final int followCounter) {
        if (httpClient == null) {
            Log.i("FaviconLoader", "loadDrawableLookupPageProtocol: faviconClient = null");
            return null;
        }

        if (followCounter > 1) {
            return null;
        }

        try {
        	final CountDownLatch latch = new CountDownLatch(1);
        	final String[] body = {null};
        	
            final URL url = new URL(protocol + "://" + host);
            
            String defaultUserAgent = UserAgent.getDefault();
            // With FaviconLoader.setUA on (the default), the User-Agent is FaviconLoader.ua or the
            // alternate agent; otherwise it is the default agent.
            String userAgent = AppProperties.getBoolean("FaviconLoader.setUA", true) ? AppProperties.getStringOrDefault("FaviconLoader.ua", UserAgent.getAlternate()) : defaultUserAgent;
            
            Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", userAgent)
                .build();
            
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    latch.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        latch.countDown();
                        return;
                    }

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        response.close();
                        latch.countDown();
                        return;
                    }

                    try {
                        body[0] = responseBody.string();
                    } finally {
                        latch.countDown();
                    }
                }
            });
            
            latch.await();
            
            if (body[0] == null) {
                return null;
            }
            FaviconResponse data = new FaviconResponse();
            data.body = body[0];
            // The host is taken from the requested URL, and relative links are resolved against
            // it.
            data.host = url.getHost();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Blocking lookup for one host. It checks, in order, the in-memory failure set, the cached
     * PNG, a failure timestamp under seven days old, the strategies for the host, then the
     * strategies for its last two labels. A hit is saved to disk in the background; a miss is
     * remembered in memory and as a timestamp property.
     */
    public Drawable getFavicon(String host) {
        Drawable result;
        
        synchronized (failedHosts) {
            if (failedHosts.contains(host)) {
                return null;
            }
        }

        File file = new File(getFaviconPath(host));
        if (file.exists()) {
            BitmapDrawable d = null;
            try {
                if (host.contains("visa")) {
					Log.i("FaviconLoader", "loadFavicon: visa");
				}
            	
                FileInputStream fileInputStream = new FileInputStream(file.getPath());
                byte[] arr;
                try {
                    arr = IoUtils.readAll(fileInputStream);
                } finally {
                    fileInputStream.close();
                }
                
                // A cached file matching a placeholder checksum is ignored, and the network is
                // tried again.
                if (!isPlaceholder(arr)) {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arr);
                    d = new BitmapDrawable(null, byteArrayInputStream);
                }
                else {
                	Log.i("FaviconLoader", "loadFavicon: was a placeholder");
                }
                
            } catch (Exception e) {
                Log.e("STANDARD", "failed image load", e);
            }
            
            if (d != null) {
                Bitmap bitmap = d.getBitmap();
                if (bitmap != null) {
                    // A zero-sized bitmap is not returned; the lookup falls through to the
                    // network.
                    if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
					} else {
						return d;
					}
                }
            }
        }

        // Skip hosts that failed recently
        String failedCache = AppProperties.getStringOrDefault("failedIcon." + host, "0");
        // failedIcon.<host> holds the millis of the last miss; within 604800 seconds the host is
        // skipped and added to the in-memory set. A value that does not parse is logged and the
        // lookup continues.
        if (!failedCache.equals("0")) {
            try {
                Long aLong = Long.valueOf(failedCache);
                Date lastFailed = new Date(aLong);
                if (lastFailed.after(DateUtils.secondsFromNow(-60 * 60 * 24 * 7))) { // 7 nap
                    Log.i("FaviconLoader", "loadFavicon: lastFailed: " + lastFailed);
                    synchronized (failedHosts) { failedHosts.add(host); }
                    return null;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Try base host
        result = tryDomainLoaders(host);

        // Try to find the root of the first domain component.
        if (result == null) {
            // Keeps only the last two labels, so "quotes.example.com" retries as "example.com"; a
            // host with two or fewer labels is not retried.
            String[] split = host.split("\\.");
            if (split.length > 2) {
                String subset = split[split.length - 2] + "." + split[split.length - 1];
                result = tryDomainLoaders(subset);
            }
        }

        if (result != null) {
            Drawable loaded = result;
            // Saving runs off the calling thread, and the drawable is returned at once.
            StockSpyApp.getInstance().executeAsync(() -> saveFavicon(host, loaded));
        } else {
            // remember the failure time if not found
            synchronized (failedHosts) { failedHosts.add(host); }
            // Stored as current millis so later runs can apply the seven-day window.
            AppProperties.setString("failedIcon." + host, String.valueOf(System.currentTimeMillis()));
        }
        return result;
    }

    /**
     * Writes the bitmap as a PNG to <host>.png in the favicon directory; errors are only logged.
     */
    protected void saveToDisk(String host, BitmapDrawable d) {
        if (!dirCreated) {
            getFaviconDir().mkdirs();
            dirCreated = true;
        }

        String path = getFaviconPath(host);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            d.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            IoUtils.closeOutput(fileOutputStream);
        } catch (Exception e) {
            Log.e("STD", "Error saving favicon", e);
        }
    }

    public HashSet getListeners() {
        return listeners;
    }

    public void setListeners(HashSet listeners) {
        this.listeners = listeners;
    }

    /**
     * The host string is used unchanged as the file name.
     */
    public String getFaviconPath(String host) {
        String filename = String.format("%s.png", host);
        return getFaviconDir() + "/" + filename;
    }

    public void setPendingDrawables(HashMap pendingDrawables) {
        this.pendingDrawables = pendingDrawables;
    }

    /**
     * Turns downloaded bytes into a BitmapDrawable about 16 dp square. SVG data is rendered onto a
     * new bitmap of that size; an SVG without a document width or one that fails to parse gives
     * null. Raster data normally goes through decodeSampledBitmap to exactly that square. Hosts
     * that occur in the FaviconLoader.noSample string, or all hosts when useSampling is false, are
     * decoded in full instead.
     */
    public Drawable decodeDrawable(byte[] bytes, String host, String rel, boolean isSVG) {
        if (isSVG) {
            try {
                ByteArrayInputStream inputSocket1 = new ByteArrayInputStream(bytes);
                com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(inputSocket1);
                float svgImageHeight = DensityUtil.dpToPx(16);
                if (svg.getDocumentWidth() == -1) return null;
                svg.setDocumentHeight(svgImageHeight);
                svg.setDocumentWidth(svgImageHeight);
                Bitmap bmp = Bitmap.createBitmap((int) svgImageHeight, (int) svgImageHeight, Bitmap.Config.ARGB_8888);
                svg.renderToCanvas(new Canvas(bmp));
                return new BitmapDrawable(ActivityHolder.getActivity().getResources(), bmp);
            } catch (com.caverock.androidsvg.SVGParseException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            // Decode
            if (AppProperties.getBoolean("FaviconLoader.useSampling", true)) {
                if (!AppProperties.getStringOrDefault("FaviconLoader.noSample", "www.tesla.com").contains(host)) {
                    int px = (int) DensityUtil.dpToPx(16);
                    Bitmap decodedBitmap = FaviconLoader.decodeSampledBitmap(bytes, px, px);
                    if (decodedBitmap != null) {
                        return new BitmapDrawable(ActivityHolder.getActivity().getResources(), decodedBitmap);
                    } else {
                        return null;
                    }
                }
            }

            synchronized (this) {
                Bitmap bitmap;
                ByteArrayInputStream inputSocket = null;

                int px = (int) DensityUtil.dpToPx(16);
                inputSocket = new ByteArrayInputStream(bytes);
                bitmap = BitmapFactory.decodeStream(inputSocket);
                IoUtils.closeInput(inputSocket);
                if (bitmap == null) {
                    return null;
                }

                // Only the width is checked: a wider image is forced to a px by px square, while a
                // narrower one keeps its own size.
                if (bitmap.getWidth() > px) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, px, px, true);
                    bitmap.recycle();
                    bitmap = scaled;
                }
                return new BitmapDrawable(ActivityHolder.getActivity().getResources(), bitmap);
            }
        }
    }

    public Drawable requestFavicon(FaviconListener listener, URL url) {
        final String host = url.getHost();
        if (host == null) {
            return null;
        }

        if (getPendingDrawables() != null) {
            Object d = getPendingDrawables().get(host);
            if (d == loadingPlaceholder || d == FaviconLoader.failedPlaceholder) {
                // A favicon töltődik / failed
                return null;
            } else if (d != null && d instanceof Drawable) {
                return (Drawable) d;
            }
        }

        synchronized (this) {
            if (pendingDrawables == null) {
                setPendingDrawables(new HashMap(10));
            }
            pendingDrawables.put(host, loadingPlaceholder);
            if (listeners == null) {
                setListeners(new HashSet(10));
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

            // A single timer loads all pending favicons, so repeated calls only add listeners.
            if (timer == null) {
                Log.i("StdLog", String.format("Staring timer to load favicons"));
                // The 40 ms delay lets calls made in quick succession join one batch.
                timer = new Timer("Timer.doCheckForFavicon");
                timer.schedule(new TimerTask() {
                    public void run() {
                        postLoadFavicons();
                    }
                }, 40);
            }
        }
        return null;
    }

    /**
     * Moves the batch work off the timer thread onto the app executor.
     */
    public void postLoadFavicons() {
        StockSpyApp.getInstance().executeAsync(this::loadPendingFavicons);
    }

    /**
     * Removes only the cached PNG; the pending-map entry and failure records for the host stay as
     * they are.
     */
    public void deleteCachedFavicon(URL url) {
        String host = url.getHost();
        String path = getFaviconPath(host);
        File file = new File(path);
        file.delete();
    }

    public HashMap getPendingDrawables() {
        return pendingDrawables;
    }

    /**
     * Takes one batch under the instance lock. It copies the listeners and pending map, and clears
     * the listener set and timer so the next requestFavicon starts a new batch. Then, for each
     * host still marked loading, it switches the host to failedPlaceholder and loads it on the
     * executor; hosts already loaded or failed are skipped.
     */
    public void loadPendingFavicons() {
        synchronized (this) {
            Log.i("StdLog", String.format("Loading favicons"));
            Set listenersCopy = getListeners() == null ? new HashSet() : new HashSet(getListeners());
            Map pendingCopy = new HashMap(pendingDrawables);
            setListeners(null);
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            for (String host : (Set<String>) pendingCopy.keySet()) {
                if (pendingCopy.get(host) != loadingPlaceholder) {
                    continue;
                }

                // Marking before the async start keeps a later batch from picking up a host while
                // this load is running.
                getPendingDrawables().put(host, failedPlaceholder);

                StockSpyApp.getInstance().executeAsync(() -> {
                    loadAndNotify(host, listenersCopy);
                });
            }
        }
    }

    /**
     * Iterates the caller's copy, so listeners registered meanwhile are not called for this batch.
     */
    private void notifyListeners(String host, Drawable result, Set listenersCopy) {
        final Iterator iterator = listenersCopy.iterator();
        while (iterator.hasNext()) {
            ((FaviconListener) iterator.next()).onFaviconLoaded(result, host);
        }
    }

}
