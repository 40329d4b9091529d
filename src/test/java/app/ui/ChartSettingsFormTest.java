package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.fennevel.Idle;
import com.fennevel.LaunchIntents;
import com.fennevel.MainActivity;
import com.fennevel.ssgen.commonobjc.cacharts.CAPhoneLandscapeChartsCompositionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.chart.ChartLayerBase;
import app.chart.RsiChart;
import app.core.JsonConverter;
import app.data.ChartOptionsDocument;
import app.feed.AppProperties;
import app.overlay.OverlayType;
import server.StandInServer;

/**
 * The chart pane's settings form (ChartTabsController.openSettings): an overlay or a study switched
 * on and off there is saved in "chart.options" and shown in (and taken out of) the chart stack; a
 * fresh install starts with the 20-period SMA, and overlays the user removed stay removed when the
 * options are read again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class ChartSettingsFormTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private static Map savedOptions() {
        return (Map) JsonConverter.deserialize(AppProperties.getString("chart.options"));
    }

    private static Map savedOverlays() {
        return (Map) savedOptions().get("overlay");
    }

    private static CheckBox checkBox(View root, String title) {
        if (root instanceof CheckBox && title.equals(((CheckBox) root).getText().toString())) {
            return (CheckBox) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                CheckBox found = checkBox(g.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> overlayKeysOnPriceChart(CAPhoneLandscapeChartsCompositionView chart) {
        List<String> keys = new ArrayList<>();
        for (OverlayType o : chart.getPriceChart().getCandleLayer().getOverlayTypes()) {
            keys.add(o.getKey());
        }
        return keys;
    }

    @Test
    public void overlaysAndStudiesSwitchedInTheFormPersistInChartOptions() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, LaunchIntents.withServer(server)).setup().get();
        Idle.forMillis(300);
        CAPhoneLandscapeChartsCompositionView chart = activity.findViewById(AlertResIds.periodChart);

        // A fresh install: the default 20-period SMA is saved and drawn on the price pane.
        assertTrue("saved " + savedOverlays().keySet(), savedOverlays().containsKey("sma20"));
        assertTrue(overlayKeysOnPriceChart(chart).contains("sma20"));

        activity.findViewById(AlertResIds.chartSettingsButton).performClick();
        Idle.forMillis(300);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("chartSettings");
        assertNotNull("settings form shown", settings);
        View form = settings.getView();
        assertTrue(checkBox(form, "SMA (20)").isChecked());

        // EMA (50) on: saved, and on the price pane.
        CheckBox ema = checkBox(form, "EMA (50)");
        assertFalse(ema.isChecked());
        ema.performClick();
        Idle.forMillis(100);
        assertTrue(savedOverlays().containsKey("ema50"));
        assertTrue(overlayKeysOnPriceChart(chart).contains("ema50"));
        // ...and off again.
        ema.performClick();
        Idle.forMillis(100);
        assertFalse(savedOverlays().containsKey("ema50"));
        assertFalse(overlayKeysOnPriceChart(chart).contains("ema50"));

        // RSI on: saved with its period and added as a pane under the price pane.
        checkBox(form, "RSI: Relative Strength Index").performClick();
        Idle.forMillis(100);
        assertTrue(((List) savedOptions().get("studiesOrder")).size() == 1);
        Map rsi = (Map) ((Map) savedOptions().get("studies")).values().iterator().next();
        assertEquals("rsi", rsi.get("type"));
        int rsiPanes = 0;
        for (ChartLayerBase pane : chart.getCharts()) {
            if (pane instanceof RsiChart) rsiPanes++;
        }
        assertEquals(1, rsiPanes);
        checkBox(form, "RSI: Relative Strength Index").performClick();
        Idle.forMillis(100);
        assertTrue(((List) savedOptions().get("studiesOrder")).isEmpty());
        for (ChartLayerBase pane : chart.getCharts()) {
            assertFalse(pane instanceof RsiChart);
        }

        // Every overlay switched off: the options read again (as at the next start) keep none.
        for (Object key : new ArrayList<>(savedOverlays().keySet())) {
            OverlayType overlay = ChartOptionsDocument.getInstance().loadOverlay((String) key);
            ChartOptionsDocument.getInstance().toggleOverlay(overlay);
        }
        assertTrue(savedOverlays().isEmpty());
        assertTrue(new ChartOptionsDocument().getOverlays().isEmpty());
    }
}
