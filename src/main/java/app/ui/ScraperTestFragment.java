/*
 * A test screen that runs either a JavaScript snippet or an object scraper on text typed into the
 * input field. onCreateView inflates the layout, fills the input with a raw sample resource and
 * wires the run button. Each press starts a new thread that calls runScrape. If the input holds a
 * script tag, the script and context JSON are cut out and evaluated, and the result is posted back
 * into the input field. Otherwise the input is parsed as JSON configuration, the scraper runs on
 * the symbol typed in the url field, and a report is written to the log.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.feed.LinkTemplate;
import app.feed.WatchlistStore;
import app.core.JsonConverter;
import app.core.JsonNode;
import app.scraper.ScraperLogger;
import app.util.JavascriptEvaluator;

import com.fennevel.custom.BaseFragment;

import scraper.Finder;
import scraper.ObjectScraper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class ScraperTestFragment extends BaseFragment{
    private View rootView;
    private Button runButton;
    private EditText urlField;
    private EditText inputField;
    /**
     * Set by the scraper's logger callback during a scrape and read only when the scrape returns
     * null; it holds the last logged text, or null if nothing was logged.
     */
    private String failedPageText;

    /**
     * Appends the finder's class name after the prefix, then recurses into its children. Each
     * child call passes the same two-space prefix at every depth, and no separator is added
     * between names.
     */
    private void appendTree(Finder root, String prefix, StringBuilder builder) {
        //
        // Add the prefix and class
        //
        builder.append(prefix + root.getClass().getSimpleName());

        //
        // Add children recursively
        //
        if (root.getChildren() != null)
            for (Finder child: (ArrayList<Finder>) root.getChildren())
                appendTree(child, "  ", builder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //
        // Inflate the view
        //
        rootView = inflater.inflate(
                LayoutIds.fragment_scraper_test,
                container,
                false);

        //
        // Setup the title
        //
        ((TextView) rootView.findViewById(ViewIds.title_text)).setText("Tester");

        //
        // Pull references to inner views
        //
        runButton = (Button)rootView.findViewById(ViewIds.run_button);
        urlField = (EditText)rootView.findViewById(ViewIds.url_field);
        inputField = (EditText)rootView.findViewById(ViewIds.input_field);

        //
        // Load the sample data
        //
        try {
            InputStream sampleStream = this.getResources()
                    .openRawResource(RawIds.scraper_sample);
            // available gives the number of bytes readable without blocking, and that number is
            // used as the buffer size.
            int size = sampleStream.available();
            byte[] buffer = new byte[size];
            sampleStream.read(buffer);
            sampleStream.close();
            // Decodes the bytes with the platform default charset.
            String sampleData = new String(buffer);
            Log.i("", sampleData);

            inputField.setText(sampleData);
        } catch (Exception ex) {
            // Any failure is only logged, and the input field keeps whatever text the layout gave
            // it.
            Log.i("", ex.toString());
        }

        //
        // Add event handling delegates
        //
        runButton.setOnClickListener(createRunListener());

        return rootView;
    }

    //
    // Hookup the button handler
    //
    private View.OnClickListener createRunListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the work off the UI thread. Any exception is printed and swallowed, so a
                // failed run leaves the screen unchanged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        try {
                            runScrape();
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        };
    }

    //
    // Execute a scraping operation using the current inputs.
    //
    void runScrape(){
        String inputText = inputField.getText().toString();

        //
        // Check if we're running JavaScript
        //
        if (inputText.contains("<script>")){
            //
            // Extract the script and context JSON
            //
            int scriptStart = inputText.indexOf("<script>");
            // Example: for "<script>a=1</script><contextJson>{}</contextJson>", scriptStart is 0
            // and scriptEnd is 11. The substring keeps the opening tag, and replaceAll strips it,
            // leaving "a=1". If a tag is missing, indexOf gives -1, substring throws, and the
            // thread's catch prints the error.
            int scriptEnd = inputText.indexOf("</script>", scriptStart);
            int contextStart = inputText.indexOf("<contextJson>");
            // This end tag is searched from contextStart.
            int contextEnd = inputText.indexOf("</contextJson>", contextStart);
            String script = inputText.substring(scriptStart, scriptEnd)
                    .replaceAll("<script>", "");
            String inputJson = inputText.substring(contextStart, contextEnd)
                    .replaceAll("<contextJson>", "");

            //
            // Build the context variables
            //
            Object context = JsonConverter.deserialize(inputJson);

            //
            // Evaluate the JavaScript
            //
            Object result = JavascriptEvaluator.evaluateScript(script, context);

            //
            // Display the result
            //
            final String resultText = result.toString();
            // The view must be updated on the UI thread, so the result text is posted to it.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.setText(resultText);
                }
            });
        } else {
            ObjectScraper scraper = new ObjectScraper();
            scraper.setLogger(new ScraperLogger() {
                @Override
                public void log(String text) {
                    // Each log call overwrites the field, so only the latest text survives.
                    failedPageText = text;
                }
            });

            //
            // Parse our configuration JSON
            //
            Map<String, Object> config = (Map<String, Object>)
                    JsonConverter.deserialize(inputText);
            // Only the "objectScraper" entry becomes the finder tree, while the whole map also
            // feeds LinkTemplate.fromDict.
            Object jsonScraper = config.get("objectScraper");
            JsonNode rootNode = new JsonNode(jsonScraper);

            //
            // Configure and run the scraper
            //
            LinkTemplate template = LinkTemplate.fromDict(config);
            // Configuration must come before scrape, which uses the root node and the template.
            scraper.configure(rootNode, template);
            String symbol = urlField.getText().toString();
            // The url field is read as a symbol and resolved through WatchlistStore before scraping.
            Object output = scraper.scrape(WatchlistStore.getInstance().findSymbol(symbol));

            //
            // Print the status
            //
            StringBuilder sb = new StringBuilder();
            // This finder summary appears in the report only when the output is null.
            appendTree(scraper.getRootFinder(), "", sb);

            //
            // Print all data or any errors that ocurred
            //
            StringBuilder builder = new StringBuilder();
            builder.append("URL:" + scraper.getRawTemplate() + "\n\n");
            // A null output is treated as failure, so the report shows the finder tree and the
            // last logged page text instead of data.
            if (output == null) {
                String failedPage = "Errors:\n" + sb + "\n\n Failed Page Text: " + failedPageText;
                builder.append(failedPage);
            } else {
                builder.append(output.toString());
            }

            //
            // Print the status to LogCat
            //
            Log.e("OscrapeTestFragement", builder.toString());
        }
    }
}
