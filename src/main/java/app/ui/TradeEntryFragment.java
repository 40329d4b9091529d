/*
 * Shows a dialog for entering one trade on the current symbol: date, type, price, shares and
 * commission. Save first validates the three numeric fields, showing an error on each invalid one.
 * If all pass, it remembers the commission text and publishes a "TradeAdded" event carrying the
 * built Trade. The dialog closes only when a "TradeAddSuccess" event arrives. The trade type is
 * picked in a separate TradeTypeFragment and comes back as an enum ordinal through a
 * "TradeTypeChanged" event. Both bus listeners are kept in fields so onDestroyView can unsubscribe
 * the same instances that onCreateView subscribed.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.Listener;
import app.core.NumberUtils;

import app.feed.AppProperties;
import app.feed.Symbol;

import app.ui2.Trade;
import app.ui2.TradeType;

import app.util.FragmentUtils;
import app.format.KeyboardUtils;
import app.text.StringUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TradeEntryFragment extends DialogFragment {

    private View rootView;

    private DatePicker datePicker;
    private Button cancelButton;
    private Button saveButton;
    private Button typeButton;
    private Button dateButton;
    private EditText priceInput;
    private EditText sharesInput;
    private EditText commissionInput;

    private Listener tradeTypeListener;

    private Listener tradeAddedListener;

    private TradeType tradeType;

    /**
     * Stores the lambda in the field before returning it; unsubscribing in onDestroyView only
     * works with this exact instance.
     */
    private Listener createTradeAddedListener() {
        return tradeAddedListener = (theEvent) -> {
            onTradeAdded(theEvent);
        };
    }

    private Listener createTradeTypeListener() {
        return tradeTypeListener = (theEvent) -> {
            onTradeTypeChanged(theEvent);
        };
    }

    private TextView getCommissionInput() {
        return commissionInput;
    }

    private DatePicker getDatePicker() {
        return datePicker;
    }

    private TextView getPriceInput() {
        return priceInput;
    }

    private TextView getSharesInput() {
        return sharesInput;
    }

    /**
     * Builds the date button's label from the picker, using the symbol's market-session time zone
     * for both the picked day and today. A picked day equal to today's day, month and year in that
     * zone reads "Today". Any other day is formatted as weekday, short month, day and four-digit
     * year, with names in the default locale.
     */
    private String formatTradeDate() {
        Calendar xiCal = new GregorianCalendar();

        TimeZone tz = getCurrentSymbol().getMarketSession().getTimeZone();
        xiCal.setTimeZone(tz);

        int dayOfMonth = getDatePicker().getDayOfMonth();
        int month = getDatePicker().getMonth();
        // DatePicker months are zero-based like Calendar months, so they pass straight through.
        xiCal.set(getDatePicker().getYear(), month, dayOfMonth);

        xiCal.set(Calendar.HOUR_OF_DAY, 0);
        xiCal.set(Calendar.MINUTE, 0);
        xiCal.set(Calendar.SECOND, 0);
        xiCal.set(Calendar.MILLISECOND, 0);

        GregorianCalendar today = new GregorianCalendar();
        today.setTimeZone(tz);

        int day = xiCal.get(Calendar.DAY_OF_MONTH);
        int month2 = xiCal.get(Calendar.MONTH);
        int year = xiCal.get(Calendar.YEAR);

        if ((day == today.get(Calendar.DAY_OF_MONTH)) && (month2 == today.get(Calendar.MONTH))
                && (year == today.get(Calendar.YEAR))) {
            return "Today";
        }

        Date date = xiCal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d yyyy");
        dateFormat.setTimeZone(tz);
        return dateFormat.format(date);
    }

    private Symbol getCurrentSymbol() {
        return ActivityHolder.getActivity().getSymbolSource().getSymbol();
    }

    private TradeType getTradeType() {
        return tradeType;
    }

    private void hideKeyboard() {
        // Hide the keyboard.
        KeyboardUtils.hideKeyboard(ActivityHolder.getActivity(), rootView);
    }

    private void onTradeAdded(Event theEvent) {
        FragmentUtils.dismiss(this);
    }

    private void onTradeTypeChanged(Event theEvent) {
        // The payload is a list position from TradeTypeFragment. Mapping it through values() works
        // only while the list and the enum share the same order.
        Integer whichType = (Integer) theEvent.getData();
        TradeType newType = TradeType.values()[whichType];
        setTradeType(newType);
    }

    private void onDateClicked(View v) {
        hideKeyboard();

        dateButton.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
    }

    private void onDateFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            hideKeyboard();
        }
    }

    private void onCancelClicked(View v) {
        hideKeyboard();
        FragmentUtils.dismiss(this);
    }

    private void onSaveClicked(View v) {
        hideKeyboard();
        saveTrade();
    }

    private void onTypeClicked(View v) {
        hideKeyboard();

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        TradeTypeFragment tradeType = new TradeTypeFragment();
        tradeType.setTradeType(this.tradeType);
        tradeType.show(ft, "tradeEntryFragment");
    }

    private void showKeyboard() {
        InputMethodManager imgr = (InputMethodManager) ActivityHolder.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(priceInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Despite its name, this only moves the call onto the UI thread. The 600 ms delay comes from
     * the scheduler in onStart.
     */
    private void showKeyboardDelayed() {
        ActivityHolder.getActivity().runOnUiThread(() -> {
            showKeyboard();
        });
    }

    /**
     * Returns null when the text cannot be parsed, including blank text. NumberFormat.parse reads
     * only a leading number, so "12abc" yields 12.
     */
    private Number parseNumber(String value, NumberFormat numberFormat) {
        Number retVal = null;

        try {
            retVal = numberFormat.parse(value);
        }
        catch (ParseException e) {
        }

        return retVal;
    }

    /**
     * Used only when building a trade, after validation. With the "Trade.parseWithNVU" flag set,
     * parsing goes to NumberUtils instead. Otherwise unparseable text becomes 0.0; for example, a
     * blank commission passes validation as null and is stored as 0.0 here.
     */
    private Number parseNumberOrZero(String value, NumberFormat numberFormat) {
        Number retVal = null;

        if (AppProperties.getBoolean("Trade.parseWithNVU", false)) {
            retVal = NumberUtils.parseDouble(value);
        }
        else {
            retVal = parseNumber(value, numberFormat);
            if (retVal == null) {
                Log.i("TradeEntryFragment", "safeParseZero: Couldn't parse returning zero for input: " + value);
                retVal = 0.0;
            }
        }

        return retVal;
    }

    /**
     * A missing commission is not an error, so the field is optional; only a negative value is
     * rejected.
     */
    private String commissionError(Number theValue) {
        String retVal = null;

        if ((theValue != null) && (NumberUtils.toDouble(theValue) < 0.0)) {
            retVal = "Commission cannot be negative";
        }

        return retVal;
    }

    private String priceError(Number theValue) {
        String retVal = null;

        if (theValue == null) {
            retVal = "Price required";
        }
        else if (NumberUtils.toDouble(theValue) < 0.0) {
            retVal = "Price cannot be negative";
        }

        return retVal;
    }

    private String sharesError(Number theValue) {
        String retVal = null;

        if (theValue == null) {
            retVal = "Number of shares required";
        }
        else if (NumberUtils.toDouble(theValue) < 0.0) {
            retVal = "Number of shares cannot be negative";
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog without a title bar.
        setStyle(STYLE_NO_TITLE, 0);
    }

    public void saveTrade() {
        if (validateInputs()) {
            // The cleaned commission text is saved only after validation passes, so rejected input
            // is never remembered.
            AppProperties.setString("tradeEntry.lastCommission", StringUtil.clean(getCommissionInput().getText().toString()));

            Trade theTrade = buildTrade();
            // The dialog stays open after this publish; onTradeAdded closes it when
            // "TradeAddSuccess" arrives.
            EventBus.getInstance().publish("TradeAdded", null, theTrade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResources.trade_entry_dialog, container, false);
        datePicker = rootView.findViewById(AlertResIds.trade_date_picker);
        cancelButton = rootView.findViewById(AlertResIds.trade_cancel_button);
        saveButton = rootView.findViewById(AlertResIds.trade_save_button);
        typeButton = rootView.findViewById(AlertResIds.trade_type_button);
        dateButton = rootView.findViewById(AlertResIds.trade_date_button);
        priceInput = rootView.findViewById(AlertResIds.trade_price_input);
        sharesInput = rootView.findViewById(AlertResIds.trade_shares_input);
        commissionInput = rootView.findViewById(AlertResIds.trade_commission_input);

        dateButton.setText(formatTradeDate());

        dateButton.setOnClickListener(v -> {
            onDateClicked(v);
        });

        datePicker.setOnFocusChangeListener((v, hasFocus) -> {
            onDateFocusChanged(v, hasFocus);
        });

        cancelButton.setOnClickListener(v -> {
            onCancelClicked(v);
        });

        saveButton.setOnClickListener(v -> {
            onSaveClicked(v);
        });

        typeButton.setOnClickListener(v -> {
            onTypeClicked(v);
        });

        // Must run after the views are bound, because setTradeType writes to typeButton.
        setTradeType(TradeType.TradeBuy);

        EventBus.getInstance().subscribe(createTradeTypeListener(), "TradeTypeChanged", null);
        EventBus.getInstance().subscribe(createTradeAddedListener(), "TradeAddSuccess", null);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getInstance().unsubscribe(tradeTypeListener, "TradeTypeChanged", null);
        EventBus.getInstance().unsubscribe(tradeAddedListener, "TradeAddSuccess", null);
    }

    public Trade buildTrade() {
        Trade theTrade = new Trade();

        String sharesString = StringUtil.clean(getSharesInput().getText().toString());
        String priceString = StringUtil.clean(getPriceInput().getText().toString());
        String commissionString = StringUtil.clean(getCommissionInput().getText().toString());

        theTrade.setSymbol(getCurrentSymbol());

        // With the US locale, "," is grouping and "." is decimal, so "1,250.5" parses to 1250.5.
        // Integral input comes back as a Long: "100" is stored as "100" and "12.5" as "12.5".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        Number price = parseNumberOrZero(priceString, numberFormat);
        Number shares = parseNumberOrZero(sharesString, numberFormat);
        Number commission = parseNumberOrZero(commissionString, numberFormat);

        theTrade.setPrice(price.toString());
        theTrade.setQuantity(shares.toString());
        theTrade.setCommission(commission.toString());

        // Builds the same midnight, market-zone date that formatTradeDate labels, so the stored
        // date matches the button text.
        Calendar xiCal = new GregorianCalendar();
        xiCal.setTimeZone(getCurrentSymbol().getMarketSession().getTimeZone());

        int dayOfMonth = getDatePicker().getDayOfMonth();
        int month = getDatePicker().getMonth();
        xiCal.set(getDatePicker().getYear(), month, dayOfMonth);

        xiCal.set(Calendar.HOUR_OF_DAY, 0);
        xiCal.set(Calendar.MINUTE, 0);
        xiCal.set(Calendar.SECOND, 0);
        xiCal.set(Calendar.MILLISECOND, 0);

        Date tradeDate = xiCal.getTime();
        theTrade.setDate(tradeDate);

        theTrade.setType(getTradeType());

        return theTrade;
    }

    @Override
    public void onStart() {
        super.onStart();

        Runnable task;
        // shutdown lets the already scheduled task still run after 600 ms, then the worker thread
        // ends. This gives the dialog time to show before the keyboard is requested for the price
        // field.
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

        task = () -> {
            showKeyboardDelayed();
        };

        worker.schedule(task, 600, TimeUnit.MILLISECONDS);
        worker.shutdown();
    }

    /**
     * Needs the view created, since it updates typeButton's "Type:" label along with the field.
     */
    public void setTradeType(TradeType theType) {
        this.tradeType = theType;

        String typeText = String.format("Type: %s", theType.getLabel());

        typeButton.setText(typeText);
    }

    public boolean validateInputs() {
        boolean retVal;

        String sharesString = StringUtil.clean(getSharesInput().getText().toString());
        String priceString = StringUtil.clean(getPriceInput().getText().toString());
        String commissionString = StringUtil.clean(getCommissionInput().getText().toString());

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

        // All three fields are checked without short-circuiting, so each shows its own error. A
        // null error clears any error left from an earlier attempt.
        String sharesError = sharesError(parseNumber(sharesString, numberFormat));
        sharesInput.setError(sharesError);

        String priceError = priceError(parseNumber(priceString, numberFormat));
        priceInput.setError(priceError);

        String commissionError = commissionError(parseNumber(commissionString, numberFormat));
        commissionInput.setError(commissionError);

        retVal = ((sharesError == null) && (priceError == null) && (commissionError == null));

        return retVal;
    }

    @Override
    public void onCancel(DialogInterface theDialog) {
        // Hides the keyboard on both cancel and dismiss so it does not stay open over the screen
        // below.
        hideKeyboard();

        super.onCancel(theDialog);
    }

    @Override
    public void onDismiss(DialogInterface theDialog) {
        hideKeyboard();

        super.onDismiss(theDialog);
    }

}
