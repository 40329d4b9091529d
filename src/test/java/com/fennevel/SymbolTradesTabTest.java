package com.fennevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AlertResIds;
import app.ui.ResourceIds;
import app.ui.TradeEntryFragment;
import app.ui.TradeTypeFragment;
import app.ui2.TradeLoader;
import app.ui2.TradeType;
import server.StandInServer;

/**
 * The TRADES tab of a symbol's details: trades entered through the trade form are replayed into
 * FIFO lots, and the tab shows the position and the realised P&L.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolTradesTabTest {
    static {
        System.setProperty("java.vendor.url", "http://www.android.com/");
    }

    private MainActivity activity;
    private View details;

    @Test
    public void tradesEnteredOnTheTradesTabMakeFifoLots() throws Exception {
        String server = "http://127.0.0.1:" + StandInServer.start();
        activity = NewsScreens.start(LaunchIntents.withServer(server));
        details = NewsScreens.openDetails(activity, "AAPL", true);
        // The header's Add Trade is shown on the TRADES tab alone, whose page saves what it enters.
        Button addTradeButton = details.findViewById(ResourceIds.addLinkButton);
        assertFalse(addTradeButton.isShown());
        View tab = TradeScreens.tradesPage(details);
        ExpandableListView list = tab.findViewById(AlertResIds.tradeList);
        View add = tab.findViewById(AlertResIds.addButton);

        // A trade with no quantity is refused by the form, which stays open with the error. The
        // header's Done and Close are edit mode's.
        assertTrue(addTradeButton.isShown());
        assertEquals("Add Trade", addTradeButton.getText().toString());
        assertFalse(details.findViewById(ResourceIds.doneButton).isShown() || details.findViewById(ResourceIds.closeButton).isShown());
        TradeEntryFragment refused = TradeScreens.openFormWith(activity, addTradeButton);
        price(refused, "100");
        refused.getView().findViewById(AlertResIds.trade_save_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("form still open", refused.isAdded());
        assertEquals("Number of shares required",
                String.valueOf(((TextView) refused.getView().findViewById(AlertResIds.trade_shares_input)).getError()));
        refused.getView().findViewById(AlertResIds.trade_cancel_button).performClick();
        Idle.until(() -> !refused.isAdded());
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

        // FIFO: the sell of 15 closes the first lot (10 at 100) and 5 of the second (10 at 110).
        addTrade(addTradeButton, TradeType.TradeBuy, "10", "100", 2024, 0, 2);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        addTrade(add, TradeType.TradeBuy, "10", "110", 2024, 0, 3);
        addTrade(add, TradeType.TradeSell, "15", "120", 2024, 1, 1);
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("L 5.00@110.00", text(AlertResIds.statsText));
        assertEquals("5.00", text(AlertResIds.shareText));
        // Realised: 10 x (120-100) + 5 x (120-110) = 250 over the closed cost 1000 + 550.
        assertEquals("+250.00 (16%)", text(AlertResIds.costText));

        // A short shows its own entry price as the average; the cover closes it with 10 x 10 won.
        addTrade(add, TradeType.TradeShort, "10", "50", 2024, 2, 1);
        assertEquals("L 5.00@110.00 Sh 10.00@50.00", text(AlertResIds.statsText));
        addTrade(add, TradeType.TradeCover, "10", "40", 2024, 2, 4);
        assertEquals("L 5.00@110.00", text(AlertResIds.statsText));
        assertEquals("+350.00 (18%)", text(AlertResIds.costText));
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));

        // Deleting the first buy would leave the sell without a lot: refused, nothing removed.
        select(list, 0);
        tab.findViewById(AlertResIds.deleteButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())
                .startsWith("Invalid State:"));
        assertEquals(5, list.getExpandableListAdapter().getChildrenCount(0));
        // Deleting the cover reopens the short.
        select(list, 4);
        tab.findViewById(AlertResIds.deleteButton).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("L 5.00@110.00 Sh 10.00@50.00", text(AlertResIds.statsText));

        // The trades are stored: the table holds the four left.
        assertEquals(4, TradeLoader.getInstance().readAllTrades().size());
    }

    private void select(ExpandableListView list, int child) {
        list.expandGroup(0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        long packed = ExpandableListView.getPackedPositionForChild(0, child);
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getExpandableListAdapter().getChildId(0, child));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private void price(TradeEntryFragment entry, String price) {
        ((TextView) entry.getView().findViewById(AlertResIds.trade_price_input)).setText(price);
    }

    private void addTrade(View button, TradeType type, String shares, String price, int year, int month, int day)
            throws Exception {
        TradeEntryFragment entry = TradeScreens.openFormWith(activity, button);
        View form = entry.getView();
        if (type != TradeType.TradeBuy) {
            form.findViewById(AlertResIds.trade_type_button).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The type list is shown under the same tag as the form, on top of it.
            Fragment types = activity.getSupportFragmentManager().findFragmentByTag("tradeEntryFragment");
            assertTrue("type list shown", types instanceof TradeTypeFragment);
            ListView list = types.getView().findViewById(AlertResIds.trade_type_list);
            int row = type.ordinal();
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Type: " + type.getLabel(), ((TextView) form.findViewById(AlertResIds.trade_type_button)).getText().toString());
        ((TextView) form.findViewById(AlertResIds.trade_shares_input)).setText(shares);
        price(entry, price);
        form.findViewById(AlertResIds.trade_date_button).performClick();
        ((DatePicker) form.findViewById(AlertResIds.trade_date_picker)).updateDate(year, month, day);
        form.findViewById(AlertResIds.trade_save_button).performClick();
        Idle.until(() -> !entry.isAdded());
        assertTrue(type.getLabel() + " " + shares + " saved", !entry.isAdded());
    }
}
