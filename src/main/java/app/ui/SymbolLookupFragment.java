/*
 * Lets the user type one or more ticker symbols, shows lookup results while they type, and adds
 * chosen symbols to the watchlist and default group before opening the symbol detail screen. Input
 * with a comma goes through addSymbols as a batch. Otherwise lookupSymbol checks the text and
 * applies the selected exchange's index prefix or suffix, and addSymbol either opens an existing
 * symbol or checks a new one on a background thread by syncing its quote. A symbol whose quote
 * fails waits in pendingSymbol until the user answers the "Add Invalid Symbol" dialog. The
 * isPaused flag, set in onSaveInstanceState and cleared in onResume, stops fragment transactions
 * after state is saved.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fennevel.MainActivity;
import com.fennevel.SymbolDetailsFragment;
import com.fennevel.StockSpyApp;
import com.fennevel.custom.BaseFragment;
import com.fennevel.custom.CustomButton;

import app.chart.ui.SymbolCellView;
import app.core.ActivityHolder;
import app.core.EventBus;
import app.core.FeatureFlags;
import app.crumb.SymbolQuoteSync;
import app.data2.RowFilter;
import app.data2.SymbolListQuoteFetcher;
import app.feed.AppProperties;
import app.feed.Exchange;
import app.feed.ExchangeRegistry;
import app.feed.FeedTemplate;
import app.feed.LookupListener;
import app.feed.RecentSymbolsStore;
import app.feed.SelectionHolder;
import app.feed.Symbol;
import app.feed.WatchlistStore;
import app.feed.SymbolGroup;
import app.feed.SymbolGroupManager;
import app.feed.SymbolLookup;
import app.format.Analytics;
import app.util.FragmentUtils;
import app.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SymbolLookupFragment extends BaseFragment {

    private EditText symbolInput;
    private TextView newSymbolsLabel;
    private View rootView;
    /**
     * This is the results adapter's backing list. It starts with recent symbols still in the
     * watchlist, and lookup results later replace its contents in place. It is a raw type, so
     * readers cast entries to Symbol.
     */
    private ArrayList recentSymbols = new ArrayList<Symbol>();
    /**
     * saveSymbol inserts into this group only when setListener has supplied one.
     */
    private SymbolGroup listener;
    /**
     * Created in onCreateView and replaced on each onStart by refreshExchangeButton, and the text
     * watcher always reads the current one.
     */
    private SymbolLookup symbolSearch;
    private ListView symbolList;
    /**
     * True from onSaveInstanceState until the next onResume. While it is true, back stack pops and
     * fragment swaps are skipped.
     */
    private boolean isPaused;
    /**
     * Written on the validation thread and read on the UI thread by onAddConfirmed when the user
     * confirms.
     */
    private Symbol pendingSymbol;
    /**
     * Stays null until the first validation shows a dialog, and each validation replaces it.
     */
    private ProgressDialog progressDialog;
    private BaseAdapter resultsAdapter;

    /**
     * Posted to the UI thread as soon as the quote sync returns. The finally block in
     * validateAndAddSymbol posts a second, guarded dismissal.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Button callbacks for the error dialogs. They only cancel the dialog, and the button index is
     * ignored.
     */
    private static void cancelSpacesDialog(DialogInterface dialog, int b) {
        dialog.cancel();
    }
    private static void cancelMissingDialog(DialogInterface dialog, int b) {
        dialog.cancel();
    }
    private static void cancelNoDialog(DialogInterface dialog, int b) {
        dialog.cancel();
    }


    /**
     * This is the "Yes" handler of the invalid-symbol dialog, and it adds the pending symbol
     * anyway.
     */
    private DialogInterface.OnClickListener createAddListener() {
        return (d,b) -> this.onAddConfirmed(d,b);
    }

    private DialogInterface.OnClickListener createNoListener() {

        return (d,b) -> cancelNoDialog(d, b);
    }

    /**
     * The dialog is dismissed only while the holder activity is neither finishing nor destroyed,
     * because a dialog whose window is gone can throw when touched.
     */
    private void dismissProgressIfActive() {
        if (!ActivityHolder.getActivity().isFinishing() && progressDialog != null && !ActivityHolder.getActivity().isDestroyed()) progressDialog.dismiss();
    }

    private void showValidatingDialog(Symbol sym) {
        Log.i("SymbolLookupFrag","Showing validation message" + sym);
        // The dialog is indeterminate, with an empty title.
        progressDialog = ProgressDialog.show(getActivity(),"","Validating Symbol...",true);
    }

    /**
     * "No" cancels the dialog and leaves pendingSymbol set, and a later validation overwrites it.
     */
    private void showInvalidSymbolDialog() {
        DialogInterface.OnClickListener yeslistener = createAddListener();
        DialogInterface.OnClickListener nolistener = createNoListener();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle("Add Invalid Symbol")
                .setMessage("The selected symbol doesn't appear to exist on the selected exchange. Prices & News may not be available for this symbol.\n\n Do you want to add the symbol anyways?")
                .setPositiveButton("Yes",yeslistener).setNegativeButton("No",nolistener);
        AlertDialog alert = b.create();
        alert.show();
    }

    private void setPendingSymbol(Symbol sym) {
        pendingSymbol = sym;
    }


    private void lookupSymbol(String symbol) {
        // Any space rejects the input outright, before exchange handling.
        if(symbol.contains(" ")) {
            new AlertDialog.Builder(getActivity()).setTitle("Invalid Symbol")
                    .setMessage("Symbols cannot contain spaces")
                    .setPositiveButton("OK", (dialog,date) -> cancelSpacesDialog(dialog, date)).create()
                    .show();
            return;
        } else {
            // Carets and dots are stripped only for the blank test, so input such as "^." or "..."
            // counts as missing. The unstripped symbol is what goes on to be added.
            String s = symbol.replaceAll("[\\^\\.]","").trim();
            if(StringUtil.isBlank(s)) {
                new AlertDialog.Builder(getActivity()).setTitle("Missing Symbol")
                        .setMessage("No symbol was specified")
                        .setPositiveButton("OK", (dialog,date) -> cancelMissingDialog(dialog, date)).create()
                        .show();
                return;
            }
        }


        ExchangeRegistry er = ExchangeRegistry.getInstance();
        Exchange e = er.getSelectedExchange();
        String sym = symbol;
        // For example, with "ABC" typed: an index exchange gives "^ABC"; a non-index exchange with
        // code "xy" gives "ABC.XY"; and no exchange, or an empty code, leaves "ABC" unchanged.
        if(e != null && e.isIndex()) {
            // index symbol for this exchange
            sym = String.format("^%s", symbol);
        } else {
            if (e == null || e.getExchangeCode().length() == 0) {
                // do nothing, no suffix for this exchange
            } else {
                boolean hasSuffix = symbol.contains(".");
                // append exchange symbol
                if(AppProperties.getBoolean("SymbolLookup.skipAddExchangeIfHasSuffix",true) && hasSuffix) {
                    Toast.makeText(ActivityHolder.getActivity(), "Skipping selected exchange suffix, your input has a suffix",
                            Toast.LENGTH_LONG).show();
                } else {
                    sym = String.format("%s.%s", symbol, e.getExchangeCode().toUpperCase());
                }
            }
        }
        addSymbol(sym);
    }

    /**
     * Runs on each onStart, so returning from ExchangeSelectFragment shows the newly selected
     * exchange or the "Select Exchange" prompt.
     */
    private void refreshExchangeButton() {
        Exchange e = ExchangeRegistry.getInstance().getSelectedExchange();
        CustomButton b = rootView.findViewById(AlertResIds.exchangeButton);
        if (e == null) {
            b.setText("Select Exchange");
            b.setButtonIcon(null);
        } else {
            b.setText(String.format(" %s", e.getExchangeName()));
            b.setButtonIcon(e.getLogo());
        }
        // A fresh lookup object with a fresh results listener replaces the one made in
        // onCreateView.
        symbolSearch = new SymbolLookup();
        symbolSearch.setListener(createResultsListener());
    }

    /**
     * Static accessors used by the anonymous adapter and text watcher to reach the fragment's
     * fields.
     */
    static SymbolLookup getSymbolSearch(SymbolLookupFragment symbolLookupFragment) {
        return symbolLookupFragment.symbolSearch;
    }

    static ArrayList getRecentSymbols(SymbolLookupFragment symbolLookupFragment) {
        return symbolLookupFragment.recentSymbols;
    }

    /**
     * Splits the input on commas, trims each part, skips empty parts and uppercases the rest.
     * Parts not in the watchlist are saved to the default group, and the others are listed as
     * already added.
     */
    private void addSymbols(String text) {
        String[] s = text.split(",");
        List added = new ArrayList();
        List alreadyAdded = new ArrayList();
        for (String symbol : s) {
            String sym = symbol.trim();
            if (sym.length() == 0) {
                continue;
            }
            Symbol symbol2 = new Symbol();
            symbol2.setSymbolCode(sym.toUpperCase());
            if (!WatchlistStore.getInstance().contains(symbol2)) {
                added.add(symbol2);
                addToDefaultGroup(symbol2);
            } else {
                alreadyAdded.add(symbol2);
            }
        }
        // The quote sync for every new symbol runs asynchronously and is started even when none
        // were added.
        StockSpyApp.getInstance().executeAsync(() -> syncPrices(added));

        // With exactly one new symbol, that symbol goes through finishAddSymbol instead of the
        // summary toast.
        if (added.size() == 1) {
            this.finishAddSymbol((Symbol) added.get(0));
            return;
        }
        // With nothing new and already-added symbols AAA and BBB, the message reads "Added 0 to
        // default group.\nAAA, BBB already added." With more than five already added, only their
        // count is shown.
        StringBuilder sb = new StringBuilder();
        sb.append("Added ");
        sb.append(added.size());
        sb.append(" to default group.");
        if (!alreadyAdded.isEmpty()) {
            sb.append("\n");
            int sz = alreadyAdded.size();
            if(sz > 5) {
                sb.append(sz);
                sb.append(" symbols ");
            } else {
                for (int i = 0; i < sz; i++) {
                    Symbol symbol4 = (Symbol) alreadyAdded.get(i);
                    if(i > 0) {
                        sb.append(", ");
                    }
                    sb.append(symbol4.getSymbolCode());
                }
            }
            sb.append(" already added.");
        }
        String str = sb.toString();

        Toast.makeText(ActivityHolder.getActivity(), str, Toast.LENGTH_LONG).show();
        try {
            // The pop happens only while the fragment is attached, the activity is alive and state
            // is unsaved. Any IllegalStateException from the fragment manager is printed and
            // swallowed.
            if (!isRemoving() && !isDetached()) {
                if (getActivity() != null && !getActivity().isFinishing() && !isPaused) {
                    getParentFragmentManager().beginTransaction();
                    getParentFragmentManager().popBackStack();
                    hideKeyboard();
                }
            }


        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Attaches the feeds FeedTemplate lists for the symbol before saving, so a saved symbol always
     * carries its feed listeners.
     */
    private void addToDefaultGroup(Symbol symbol) {
        ArrayList feeds = new ArrayList(10);
        feeds.addAll(FeedTemplate.getFeedsForSymbol(symbol));
        symbol.setListeners(feeds);
        saveSymbol(symbol);
    }


    private View.OnClickListener createSearchClickListener() {
        return v -> onSearchClicked(v);
    }

    private View.OnClickListener createCloseClickListener() {
        return v-> onCloseClicked(v);
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return (a,v,i,l) -> onRecentItemClicked(a,v,i,l);
    }

    private LookupListener createResultsListener() {
        return s -> showRecentSymbols(s);
    }

    private TextView.OnEditorActionListener createEditorActionListener() {
       return (v,i,k)-> onEditorAction(v,i,k);
    }

    private View.OnClickListener createExchangeClickListener() {
        return v->onExchangeClicked(v);
    }

    /**
     * Row ids are positions. Every row is a SymbolCellView, which makes the convertView cast below
     * hold.
     */
    private BaseAdapter createResultsAdapter() {
        return new BaseAdapter() {
            public int getCount() {
                return getRecentSymbols(SymbolLookupFragment.this).size();
            }

            public Object getItem(int position) {
                return getRecentSymbols(SymbolLookupFragment.this).get(position);
            }

            public long getItemId(int position) {
                return (long) position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                SymbolCellView view = (SymbolCellView) convertView;
                if (view == null) {
                    view = new SymbolCellView(getActivity());
                    view.setShowSimpleInfo(true);
                }
                Symbol symbol = (Symbol) getRecentSymbols(SymbolLookupFragment.this).get(position);
                // Null entries are not bound, and the view is returned as it is.
                if (symbol != null) {
                    view.bindSymbol(symbol, null);
                }
                return view;
            }
        };
    }

    private TextWatcher createTextWatcher() {
        return new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only the text after the last comma (char 44) is looked up. "AAA, bb" searches for
            // "bb", while "AAA," leaves nothing, so no lookup runs.
            public void afterTextChanged(Editable s) {
                String t = s.toString().trim();
                int lastIndexOfComma = t.lastIndexOf(44);
                if (lastIndexOfComma > -1) {
                    int i = lastIndexOfComma + 1;
                    t = t.substring(i).trim();
                }
                if (t.length() > 0) {
                    getSymbolSearch(SymbolLookupFragment.this).lookup(t);
                }
            }
        };
    }

    private MainActivity getMainActivity() {
        return ActivityHolder.getActivity();
    }


    private void submitSearch() {
        // Text is normalized and uppercased before routing, and any comma sends it down the batch
        // path.
        String symbol = StringUtil.normalize(getSymbolInput().getText().toString()).toUpperCase();
        if (symbol.indexOf(44) > -1) {
            addSymbols(symbol);
        } else {
            lookupSymbol(symbol);
        }
        hideKeyboard();
    }

    /**
     * Runs off the UI thread. The quote sync must finish before the PricesUpdateNotification event
     * is published for SymbolListQuoteFetcher.
     */
    private static void syncPrices(List list) {
        SymbolQuoteSync.syncQuotesInternal(list, RowFilter.REJECT_ALL, true);
        Log.i("SymbolLookupFrag","SymbolQuoteSync.syncPriceData posting notification " + list);
        EventBus.getInstance().publish("PricesUpdateNotification", SymbolListQuoteFetcher.class, null);
    }

    /**
     * Adds the symbol although its quote failed, and only then clears pendingSymbol.
     */
    private void onAddConfirmed(DialogInterface dialog,int which) {
        Symbol sym = getPendingSymbol();
        addToDefaultGroup(sym);
        this.finishAddSymbol(sym);
        setPendingSymbol(null);
    }
    private void onCloseClicked(View view) {
        getParentFragmentManager().popBackStack();
        hideKeyboard();
    }


    private void onSearchClicked(View view) {
        submitSearch();
    }

    /**
     * Contents are replaced in the same list object the adapter reads, and then the adapter is
     * told to redraw and scrolls to the top.
     */
    private void showRecentSymbols(ArrayList symbols) {
        this.recentSymbols.clear();
        this.recentSymbols.addAll(symbols);
        this.resultsAdapter.notifyDataSetChanged();
        this.symbolList.smoothScrollToPosition(0);
        this.newSymbolsLabel.setText("New Symbols: Default Group");
    }

    /**
     * In a comma list, tapping a result puts its code in place of the fragment typed after the
     * last comma. For example, "AAA, BB" plus CCC gives "AAA, CCC, " and ",BB" gives " CCC, ",
     * with the leading comma dropped. The cursor is moved to the end.
     */
    private void onRecentItemClicked(AdapterView a, View v, int i, long l) {
        Symbol symbol = (Symbol) this.recentSymbols.get(i);
        String t = StringUtil.normalize(getSymbolInput().getText().toString()).toUpperCase();
        int lastIndexOfComma = t.lastIndexOf(44);
        if (lastIndexOfComma > -1) {
            String sym = t.substring(0, lastIndexOfComma + 1).trim();
            sym = sym + " " + symbol.getSymbolCode() + ", ";
            if (sym.startsWith(",")) {
                sym = sym.substring(1);
            }
            getSymbolInput().setText(sym);
            getSymbolInput().setSelection(sym.length());
            return;
        }
        // Without a comma, the tapped code is added at once and skips the exchange prefix and
        // suffix rules in lookupSymbol.
        addSymbol(symbol.getSymbolCode());
    }

    /**
     * Puts the exchange picker over this page on the back stack. Its pop brings this fragment back
     * through onStart, which refreshes the exchange button.
     */
    private void onExchangeClicked(View view) {
        ExchangeSelectFragment exchangeFrag = new ExchangeSelectFragment();
        FragmentTransaction tx = getParentFragmentManager().beginTransaction();
        FragmentUtils.prepareTransaction(tx);

        tx.replace(AlertResIds.fragmentContainer, exchangeFrag);
        tx.addToBackStack(null);

        tx.commit();
    }


    private boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
        // The search is submitted on the GO action, or on action id 0 with key action 0
        // (ACTION_DOWN), as from a hardware Enter. Every action is reported as handled.
        if (i == EditorInfo.IME_ACTION_GO || (i == 0 && keyEvent.getAction() == 0)) {
            submitSearch();
        }
        return true;
    }


    private void showKeyboard() {
        // "input_method" is the input method service name, and flag 2 is SHOW_FORCED.
        InputMethodManager mgr = (InputMethodManager) ActivityHolder.getActivity().getSystemService("input_method");
        mgr.showSoftInput(symbolInput, 2);
        boolean showList = AppProperties.getBoolean("SymbolLookup.showListTip", true);
        if (showList) {
            // The flag is cleared before the tip is posted, so the tip appears only once per
            // stored property value, 500 ms later on the main thread.
            AppProperties.setBoolean("SymbolLookup.showListTip", false);
            // Get a handler that can be used to post to the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = ()-> showListTip();
            mainHandler.postDelayed(myRunnable, 500);

        }
    }

    private static void showListTip() {
        String text = AppProperties.getString("SymbolLookup.listTipTxt", "tip: start with a comma to add multiple symbols");
        Toast.makeText(ActivityHolder.getActivity(), text, Toast.LENGTH_LONG).show();

    }

    /**
     * Called from the scheduler thread. It returns quietly if the fragment has lost its activity
     * by the time the delay ends.
     */
    private void showKeyboardOnUi() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> this.showKeyboard());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(LayoutResources.symbolLookup, container, false);
        this.symbolInput = (EditText) rootView.findViewById(AlertResIds.symbolInput);
        this.symbolInput.requestFocus();
        this.symbolInput.addTextChangedListener(createTextWatcher());
        this.symbolInput.setOnEditorActionListener(createEditorActionListener());
        this.symbolInput.setImeActionLabel("GO", EditorInfo.IME_ACTION_GO);

        this.newSymbolsLabel = (TextView) rootView.findViewById(AlertResIds.newSymbolsLabel);
        // Stored recent names are kept only if the watchlist can still resolve them. The label
        // changes whenever the store returns any names, even if none resolve.
        List<String> symNames = new RecentSymbolsStore().getSymbols();
        if(symNames.size() > 0) {
            newSymbolsLabel.setText("Most Recent Symbols");
        }
        this.recentSymbols.clear();
        for (String symName : symNames) {
            Symbol sym = WatchlistStore.getInstance().findSymbol(symName);
            if (sym != null) {
                this.recentSymbols.add(sym);
            }
        }

        this.symbolList = (ListView) rootView.findViewById(AlertResIds.symbolList);

        this.symbolList.setOnItemClickListener(createItemClickListener());
        this.resultsAdapter = createResultsAdapter();
        this.symbolList.setAdapter(this.resultsAdapter);
        this.symbolSearch = new SymbolLookup();
        this.symbolSearch.setListener(createResultsListener());
        rootView.findViewById(AlertResIds.closeButton).setOnClickListener(createCloseClickListener());
        rootView.findViewById(AlertResIds.searchButton).setOnClickListener(createSearchClickListener());

        View exchBtn = rootView.findViewById(AlertResIds.exchangeButton);
        exchBtn.setOnClickListener(createExchangeClickListener());
        return this.rootView;
    }

    public void setListener(SymbolGroup list) {
        this.listener = list;
    }

    /**
     * The code is uppercased. A symbol not in the watchlist is validated on a new thread and
     * logged as an analytics event, and any analytics failure is printed and ignored.
     */
    public void addSymbol(String symName) {
        Symbol sym = new Symbol();
        sym.setSymbolCode(symName.toUpperCase());
        if (!WatchlistStore.getInstance().contains(sym)) {
            new Thread(() -> this.validateSymbolInBackground(sym)).start();
            try {
                Analytics.trackEvent("Symbol Lookup", "SymLookupAddSymbol", sym.getSymbolCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // An existing symbol opens the stored instance, not the new empty one.
        this.finishAddSymbol(WatchlistStore.getInstance().findSymbol(sym.getSymbolCode()));
    }

    private void validateSymbolInBackground(Symbol symbol) {
        validateAndAddSymbol(symbol);
    }

    /**
     * Must run on the UI thread. It shows the detail and makes the symbol current in the first
     * group that contains it. If no group has the code, it is added to the current group and the
     * selection is made with a null group.
     */
    public void finishAddSymbol(Symbol sym) {
        MainActivity mainActivity = getMainActivity();
        mainActivity.showSymbolDetail(sym);

        SymbolGroup group;
        // we added a new symbol
        if (!SymbolGroupManager.getInstance().hasSymbolName(sym.getSymbolCode())) {
            SymbolGroupManager.getInstance()
                    .getCurrentGroup().addSymbol(sym);
            group = null;
        } else {
            List<SymbolGroup> groups = SymbolGroupManager.getInstance().getGroupsContaining(sym);
            if (groups.size() > 0) {
                group = groups.get(0);
            } else {
                group = null;
            }
        }
        mainActivity.showSymbolGroupDetail(group);
        SelectionHolder.getInstance().setSelection(sym,group);
        // Flagged symbols stop here, after selection, without the page swap below.
        if(sym.isFlagged()) {
            FeatureFlags.getInstance().isEnabled();
            return;
        }
        try {
            if (!isRemoving() && !isDetached()) {

                if (getActivity() != null && !getActivity().isFinishing() && !isPaused) {
                    getMainActivity().getSymbolSource().setMultiFeedNewsList(null);

                    // The pop and the replace are both queued on the parent manager in this order,
                    // so the lookup page is removed and SymbolDetailsFragment takes its place.
                    // commitAllowingStateLoss lets the replace commit even after state is saved.
                    FragmentTransaction tx = getParentFragmentManager().beginTransaction();
                    getParentFragmentManager().popBackStack();

                    FragmentUtils.prepareTransaction(tx);

                    SymbolDetailsFragment symbolFrag = new SymbolDetailsFragment();
                    tx.replace(AlertResIds.fragmentContainer, symbolFrag);
                    tx.addToBackStack(null);
                    tx.commitAllowingStateLoss();
                    hideKeyboard();
                }
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    /**
     * Runs on a background thread, with UI work posted through runOnUiThread. The quote sync
     * blocks until done. An empty code adds nothing, a failed quote asks the user, and anything
     * else is added. The finally block always posts the guarded progress dismissal, even after an
     * exception.
     */
    public void validateAndAddSymbol(Symbol sym) {
        try {
            getActivity().runOnUiThread(() ->this.showValidatingDialog(sym));
            List symbols = Collections.singletonList(sym);

            SymbolQuoteSync.syncQuotesInternal(symbols, RowFilter.REJECT_ALL, true);
            Log.i("SymbolLookupFrag", "Validation Sync Done! " + sym);

            getActivity().runOnUiThread(() -> this.dismissProgress());
            boolean add = true;
            if(sym.getSymbolCode().length() != 0) {
                if (sym.hasQuoteFailed()) {
                    setPendingSymbol(sym);
                    ActivityHolder.getActivity().runOnUiThread(() -> this.showInvalidSymbolDialog());
                    add = false;
                }
            } else{
                add = false;
            }
            if (add) {
                ActivityHolder.getActivity().runOnUiThread(() -> addSymbolDirectly(sym));
            }
        } catch (Exception e) {
            Log.e("StdLog","Exception validating validateAndAddSymbol", e);
            ActivityHolder.getActivity().runOnUiThread(() -> Toast.makeText(ActivityHolder.getActivity(),
                    "Unable to validate symbol", Toast.LENGTH_LONG).show());
        } finally {
            ActivityHolder.getActivity().runOnUiThread(() -> this.dismissProgressIfActive());
        }
    }

    private void addSymbolDirectly(Symbol sym) {
        addAndSync(sym);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Same path as the confirmed-invalid case, minus clearing pendingSymbol.
     */
    public void addAndSync(Symbol symbol) {
        addToDefaultGroup(symbol);
        this.finishAddSymbol(symbol);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;

        Analytics.trackScreen("Symbol Lookup","SymbolLookupFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.isPaused = true;

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshExchangeButton();

        // The keyboard appears after a delay set by a property, 50 ms by default. shutdown still
        // lets the already-scheduled task run, and then the thread ends.
        int sleep = AppProperties.getInt("SymLookup.keyboardDelay", 50);
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        Runnable runnable = ()-> showKeyboardOnUi();
        service.schedule(runnable, sleep, TimeUnit.MILLISECONDS);
        service.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public EditText getSymbolInput() {
        return this.symbolInput;
    }

    public Symbol getPendingSymbol() {
        return pendingSymbol;
    }

    protected void hideKeyboard() {
        // Uses the input field's window token, so it needs the view to exist and the fragment to
        // have an activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService("input_method");
        imm.hideSoftInputFromWindow(this.symbolInput.getWindowToken(), 0);
    }

    /**
     * The symbol always goes first in the watchlist. The group insert, save and change notice
     * happen only when setListener has supplied a group.
     */
    public void saveSymbol(Symbol symbol) {
        WatchlistStore.getInstance().addFirst(symbol);
        if (this.listener != null) {
            this.listener.insertSymbol(symbol, 0);
            this.listener.save();
            SymbolGroupManager.getInstance().notifyGroupsChanged();
        }
    }
}
