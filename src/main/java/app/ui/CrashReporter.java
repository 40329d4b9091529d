/*
 * Builds crash and error reports, sends them to a configured URL and, when a directory is given,
 * also writes them to a file. The constructor records package, heap and device details once.
 * report combines them with the throwable's stack trace, writes the file, then uploads on a new
 * thread that it joins. postStackTrace posts the report as a form through the shared OkHttp
 * client, and blocks until the call finishes only while awaitUpload is set. uncaughtException sets
 * that flag, reports, then passes the crash to the handler that was the default when the reporter
 * was built.
 */
package app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.core.ActivityHolder;
import app.feed.AppProperties;
import app.text.StringUtil;
import api.splits.StockSpyApi;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Directory for report files; null disables saving to disk, as create does.
     */
    private String localDir;
    /**
     * Upload endpoint; a null or empty value makes report skip the upload.
     */
    private String uploadUrl;

    /**
     * Captured at construction so uncaughtException can chain to it; when null, nothing runs after
     * the report.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private String appVersion = "";

    /**
     * Stays null if the package lookup fails, and report then neither writes nor sends anything.
     */
    private PackageInfo packageInfo = null;

    /**
     * Maximum heap in whole mebibytes, truncated by integer division; 268435456 bytes gives 256.
     */
    private long maxHeapMb;

    private String androidId;

    private String locale;

    private String manufacturer;

    private String model;

    /**
     * Volatile because it is read on the upload thread that report starts; only uncaughtException
     * sets it.
     */
    private volatile boolean awaitUpload;

    public CrashReporter(final String localDir, final String uploadUrl) {
        // Any failure here is printed and swallowed, leaving only the fields assigned before it;
        // the object is still constructed.
        try {
            this.localDir = localDir;
            this.uploadUrl = uploadUrl;

            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

            final String nameAndVer;
            PackageManager pm = ActivityHolder.getActivity().getPackageManager();
            String pkg = ActivityHolder.getActivity().getPackageName();
            packageInfo = pm.getPackageInfo(pkg, 0);
            // For package app.demo with versionName 2.1 and versionCode 130 this gives
            // app.demo-2.1-130, used in both the report header and the filename.
            nameAndVer = pkg + "-" + packageInfo.versionName + "-" + packageInfo.versionCode;
            appVersion = nameAndVer;

            maxHeapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);

            androidId = Settings.System.getString(ActivityHolder.getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            locale = Locale.getDefault().toString();
            // Both start empty so a throwing encoder still leaves a value; if only the model
            // encoding throws, the manufacturer keeps its encoded text.
            manufacturer = "";
            model = "";
            try {
                manufacturer = app.core.UrlCodec.encodeUtf8(Build.MANUFACTURER);
                model = app.core.UrlCodec.encodeUtf8(Build.MODEL);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Creates a CrashReporter without a local directory that uploads reports to
     * the URL stored under "stacktrace.upload.url".
     */
    public static CrashReporter create() {
        String stacktraceUploadUrl = AppProperties.getStringOrDefault("stacktrace.upload.url",
                "https://reports.example/bug-report/upload.php");
        return new CrashReporter(null, stacktraceUploadUrl);
    }

    private void uploadReport(String stackTrace, String filename) {
        postStackTrace(stackTrace, filename);
    }

    /**
     * Reports the given message, together with the current stack trace, as a
     * non-fatal error.
     *
     * @param message
     */
    public static void logError(final String message) {

        // The exception is created here, so its printed trace shows this call and its callers even
        // though nothing was thrown.
        RuntimeException stackTraceException = new StackTraceException(message);
        // A fresh reporter never has awaitUpload set, so the upload is queued without waiting for
        // a response, and no file is written.
        final CrashReporter reporter = CrashReporter.create();

        reporter.report(stackTraceException);
    }

    private static class StackTraceException extends RuntimeException {
        public StackTraceException(String msg) {
            super(msg);
        }
    }

    private void postStackTrace(final String body, final String filename) {
        OkHttpClient client = StockSpyApi.getClient();
        FormBody formBody = new FormBody.Builder()
                .add("filename", filename)
                .add("stacktrace", body)
                .build();

        Request req = new Request.Builder()
                .url(uploadUrl)
                .post(formBody)
                .build();

        // Holds one count, released by whichever callback OkHttp runs for this call.
        final CountDownLatch done = new CountDownLatch(1);
        client.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException exc) {
                try {
                    exc.printStackTrace();
                } finally {
                    // Counting down in finally releases a waiting crash thread even if printing
                    // throws.
                    done.countDown();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status is raised as an IOException; the finally block still closes
                    // the response and releases the latch.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    Log.i("CustomExceptionHandler", "Sent stacktrace and received status code: " + response.code());
                } finally {
                    response.close();
                    done.countDown();
                }
            }

        });
        // Waiting here blocks this upload thread and, through the join in report, the thread that
        // crashed, until a callback fires.
        if (awaitUpload) {
            try {
                done.await();
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting; the call stays queued.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void saveToFile(String body, String filename) {
        // The path is localDir joined with the generated filename; any error is printed and
        // ignored.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(localDir + "/" + filename))) {
            writer.write(body);
            writer.flush();
            writer.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void report(Throwable exc) {
        // Second-precision timestamp that starts the filename.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        Date date = new Date();
        String dateStr = formatter.format(date);

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exc.printStackTrace(pw);

        if (packageInfo != null) {
            // Only report from versions at or above the configured minimum version code
            if (packageInfo.versionCode >= AppProperties.getInt("CustomExceptionHandler.minUploadVersionCode", 120)) {
                Runtime rt = Runtime.getRuntime();
                // Used heap is allocated minus free; 60 MiB allocated with 10 MiB free and a 256
                // MiB maximum gives heap:50/256.
                long usedMb = rt.totalMemory() - rt.freeMemory();
                usedMb = usedMb / (1024 * 1024);

                String cause = exc.getMessage();
                String threadName = Thread.currentThread().toString();
                // Header: version, thread, heap, then props of thread id, Android ID, locale,
                // encoded manufacturer and model, OS release and SDK level; then the message,
                // printed as null when absent, and the full trace.
                String errorReport = appVersion + " " + threadName + " heap:" + usedMb + "/" + maxHeapMb
                        + " props{" + Thread.currentThread().getId() + "," + androidId + "," + locale + ","
                        + manufacturer + "," + model + "," + android.os.Build.VERSION.RELEASE + ","
                        + android.os.Build.VERSION.SDK_INT + "} \n" + cause + "\n" + sw.toString();
                pw.close();
                String filename = dateStr + "-" + appVersion + ".stacktrace";
                // If this is a local crash reporter, we should save to file.
                if (localDir != null) {
                    saveToFile(errorReport, filename);
                }
                // If we have an upload URL, perform the upload.
                if (uploadUrl != null && !StringUtil.isEmpty(uploadUrl)) {
                    // The new thread is joined at once, so report returns only after
                    // postStackTrace has returned.
                    Thread t = new Thread(() -> {
                        uploadReport(errorReport, filename);
                    });
                    t.start();
                    try {
                        t.join();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exc) {
        // Only a crash waits for the upload to finish; logError and report callers do not block.
        awaitUpload = true;
        // The report is written and sent before the earlier handler sees the crash.
        report(exc);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exc);
        }
    }
}
