/*
 * Shows the current symbol's price alerts in an expandable list with an active group and, when any
 * exist, a triggered group, and keeps them in step with local storage and a remote notification
 * service. Loading waits for a messaging token. reloadAlertModel then reads and sorts both lists,
 * drops triggered alerts older than a configured number of days, posts the lists to the UI thread,
 * and the server is asked which active alerts have fired. New alerts arrive as alertAddedAction
 * events and are saved, inserted in sorted order and, for some symbols, registered remotely.
 * Deletion acts on the single row held in selectedItems. Network work runs on background threads
 * or the app executor, while list and toast updates are posted to the UI thread.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fennevel.MainActivity;
import com.fennevel.StockSpyApp;
import com.fennevel.SymbolDetailsFragment;

import api.splits.StockSpyApi;

import app.chart.AbstractChartListener;
import app.core.ActivityHolder;
import app.core.DateUtils;
import app.core.Event;
import app.core.EventBus;
import app.core.IndexPath;
import app.core.JsonConverter;
import app.core.JsonNode;
import app.core.Listener;
import app.feed.AppProperties;
import app.feed.ChartSource;
import app.feed.Symbol;
import app.format.Analytics;

import alerts.AlertFragment;
import alerts.PriceAlert;

import app.widget.ListViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SymbolAlertsFragment extends InflatableView
{
    /**
     * Message shown when no messaging token is available. It is read once from AppProperties when
     * the class loads, with a built-in fallback.
     */
    public static final String serviceUnavailMsg;
    
    static {
        serviceUnavailMsg = AppProperties.getStringOrDefault("AlertsSvcUnavailMsg", "Alerts Service Unavailable. Try later.");
    }

    private MainActivity activity = null;
    private SymbolDetailsFragment fragmentHost;

    private BaseExpandableListAdapter adapter;
    private AbstractChartListener symbolListener;
    /**
     * Kept in fields so onRelease can unsubscribe the same instances that onViewInflated
     * subscribed.
     */
    private Listener addedListener;
    private Listener reloadListener;

    /**
     * Holds at most one IndexPath, because toggleSelection clears it before adding. It is created
     * in onViewInflated and read by the adapter for row colors and by deleteSelectedAlert.
     */
    private HashSet selectedItems;
    private ExpandableListView listView;
    private Button deleteButton;
    /**
     * Scratch path that getChildView overwrites for each row's selection lookup; it is not the
     * user's selection.
     */
    private IndexPath selectedPosition;
    private String logTag = "AlertsTabProv";
    private Button addButton;
    /**
     * Replaced wholesale by applyAlertLists with lists sorted in reloadAlertModel, and kept sorted
     * so onAlertAdded can binary-search for insertion points.
     */
    private List activeAlerts;
    private List triggeredAlerts;

    public SymbolAlertsFragment(MainActivity activity, SymbolDetailsFragment host) {
        super(activity, LayoutResources.symbolAlerts);

        this.activity = activity;
        this.fragmentHost = host;

        activeAlerts = new ArrayList<PriceAlert>();
        triggeredAlerts = new ArrayList<PriceAlert>();
    }

    private Listener createAddedListener() {
        return addedListener = new Listener() {
            @Override
            public void onEvent(Event event) {
                SymbolAlertsFragment.this.onAlertAdded(event);
            }
        };
    }

    private Listener createReloadListener() {
        return reloadListener = new Listener() {
            @Override
            public void onEvent(Event event) {
                SymbolAlertsFragment.this.onAlertsChanged(event);
            }
        };
    }

    /**
     * Runs off the UI thread. It posts the symbol and token payload and gives up on a null reply
     * or an empty "results" list. Each result's "_id" is matched to an active alert by object id;
     * "triggered" is in seconds, so 90 becomes new Date(90000). Results with no local match are
     * only logged and collected. If anything matched, the model is reloaded from storage and a
     * toast is posted to the UI thread.
     */
    private void checkTriggeredAlerts(String serializedAlerts, ArrayList activeModel) {
        String resultString = StockSpyApi.postSigned("/symbolTriggeredPriceAlerts", serializedAlerts);
        if (resultString == null) {
            return;
        }

        Log.i(logTag, "checkForTriggered Triggered: " + resultString);
        Object result = JsonConverter.deserialize(resultString);
        JsonNode parser = new JsonNode(result);
        List triggeredAlerts = parser.member("results").asList();
        if (triggeredAlerts.size() == 0) {
            return;
        }

        // Keyed by object id so each server result finds its local alert in one lookup; for a
        // duplicate id the last alert wins.
        HashMap alertsByKey = new HashMap();
        for (Object alert : activeModel) {
            PriceAlert priceAlert = (PriceAlert) alert;
            alertsByKey.put(priceAlert.getObjectId(), priceAlert);
        }
        boolean reload = false;
        List triggeredMissing = new ArrayList();
        for (Object alert : triggeredAlerts) {
            JsonNode triggeredAlert = new JsonNode(alert);
            String objectId = triggeredAlert.member("_id").getValue().toString();
            Number triggeredTime = (Number) triggeredAlert.member("triggered").getValue();

            PriceAlert priceAlert = (PriceAlert) alertsByKey.get(objectId);
            if (priceAlert != null) {
                priceAlert.markTriggered(new Date(triggeredTime.longValue() * 1000));
                reload = true;
            } else {
                Log.i(logTag, "checkForTriggered: triggered alert found on server but no matching alert on client!");
                triggeredMissing.add(triggeredAlert);
            }
        }

        if (reload) {
            reloadAlertModel();

            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SymbolAlertsFragment.this.showTriggeredToast();
                }
            });
        }
    }

    private BaseExpandableListAdapter createAdapter()
    {
        // Every new adapter resets the scratch path.
        this.selectedPosition = new IndexPath(0, 0);

        adapter = new BaseExpandableListAdapter() {
            public Object getChild(int groupPosition, int childPosition) {
                List alerts = SymbolAlertsFragment.this.getAlertList(groupPosition);
                return (PriceAlert) alerts.get(childPosition);
            }

            public long getChildId(int groupPosition, int childPosition) {
                // Ids stay unique while a group has fewer than 1000 children, for example group 1,
                // child 3 gives 1003. hasStableIds below relies on this.
                return groupPosition * 1000 + childPosition;
            }

            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
                // The shared scratch path is overwritten with this row's position just before the
                // selection check, so its value holds only within this call.
                IndexPath path = SymbolAlertsFragment.this.selectedPosition;
                path.setItem(childPosition);
                path.setSection(groupPosition);

                ChildViewHolder holder = ListViewUtils.getChildViewHolder(view, viewGroup,
                        android.R.layout.simple_list_item_1, "ALERT");
                PriceAlert value = (PriceAlert) SymbolAlertsFragment.this.getAlertList(groupPosition).get(childPosition);
                holder.titleView.setText(value.describe());

                // Active rows default to color 0, which is transparent, and triggered rows to
                // light gray; a selected row overrides both.
                if (groupPosition == 0) {
                    //active
                    SymbolAlertsFragment.this.setRowColor(holder, SymbolAlertsFragment.this.selectedPosition, 0);
                } else {
                    //triggered
                    SymbolAlertsFragment.this.setRowColor(holder, SymbolAlertsFragment.this.selectedPosition, Color.LTGRAY);
                }

                return holder.row;
            }

            public int getChildrenCount(int groupPosition) {
                return SymbolAlertsFragment.this.getAlertList(groupPosition).size();
            }

            public Object getGroup(int groupPosition) {
                // Without remote support the only group header is a notice, whatever the position.
                if (!SymbolAlertsFragment.this.isRemoteAlertsSupported()) {
                    return "Alerts available for US symbols";
                }

                if (groupPosition == 1) {
                    return "Triggered Alerts";
                } else {
                    if (SymbolAlertsFragment.this.getActiveAlerts() == null || SymbolAlertsFragment.this.getActiveAlerts().isEmpty()) {
                        return "No Active Price Alerts";
                    } else {
                        return "Active Price Alerts";
                    }
                }
            }

            public int getGroupCount() {
                // The active group always exists, even when it is empty, so its header can say
                // there are no alerts. The triggered group is added only when it has entries.
                int groupCount = 1;
                if (SymbolAlertsFragment.this.getTriggeredAlerts().size() > 0) {
                    groupCount = 2;
                }

                return groupCount;
            }

            public long getGroupId(int groupPosition) {
                return (long) groupPosition;
            }

            public View getGroupView(int groupPosition, boolean isExpanded,
                                     View view, ViewGroup viewGroup) {

                TextView textView = ListViewUtils.getGroupTextView(groupPosition, isExpanded, view, viewGroup);
                textView.setText(getGroup(groupPosition).toString());

                return textView;
            }

            public boolean hasStableIds() {
                return true;
            }

            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        };
        return adapter;
    }

    private View.OnClickListener createDeleteClickListener()
    {
        return new View.OnClickListener()  {
            public void onClick(View view) {
                SymbolAlertsFragment.this.deleteSelectedAlert(view);
            }
        };
    }

    private ExpandableListView.OnChildClickListener createChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                return SymbolAlertsFragment.this.onChildClicked(expandableListView, view, i, i1, l);
            }
        };
    }

    /**
     * Any index other than 1 yields the active list, so group 0 maps to active alerts.
     */
    private List getAlertList(int groupIndex) {
        List array = getActiveAlerts();
        if (groupIndex == 1) {
            // Triggered alerts
            array = getTriggeredAlerts();
        }

        return array;
    }

    private boolean isRemoteAlertsSupported() {
        return getSymbol2().isSsApiSupported();
    }

    /**
     * Must run on the UI thread because it changes the list the adapter reads and then notifies
     * the adapter. The new counts are published afterwards.
     */
    private void insertAlert(int atIndex, PriceAlert alert) {
        getActiveAlerts().add(atIndex, alert);
        adapter.notifyDataSetChanged();
        updateSymbolAlertFlag(activeAlerts, triggeredAlerts);
    }

    private static void showRegisterFailure() {
        Activity activity = ActivityHolder.getActivity();
        Toast.makeText(activity, "Failed to register alert for remote notificaitons", Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on a background thread. Registration fails when "objID" is missing, or when "success"
     * is present and not "true"; a missing "success" with an id counts as success. On success the
     * server id is stored on the alert, which lets checkTriggeredAlerts match server results to it
     * later.
     */
    private void registerPriceNotification(String serializedNoteData, PriceAlert newAlert) {
        String resultString = StockSpyApi.postSigned("/regFcmPriceNote", serializedNoteData);

        Object result = JsonConverter.deserialize(resultString);
        JsonNode parser = new JsonNode(result);
        Object objId = parser.member("objID").getValue();
        Object success = parser.member("success").getValue();
        if ((success != null && !success.toString().equals("true"))
                || objId == null) {
            Log.i(logTag, "/regFcmPriceNote: " + parser.getValue());
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SymbolAlertsFragment.showRegisterFailure();
                }
            });
            return;
        }

        newAlert.setObjectId(objId.toString());
    }

    private void onAlertAdded(Event event) {
        final PriceAlert newAlert = (PriceAlert) event.getPayload();
        // A non-null result from saveToDatabase is a message; it is shown as a toast and the add
        // stops.
        String id = newAlert.saveToDatabase();
        if (id != null) {
            Activity activity = ActivityHolder.getActivity();
            Toast.makeText(activity, id, Toast.LENGTH_LONG).show();
            return;
        }

        // binarySearch returns -(insertion point) - 1 when the alert is absent, so -3 becomes
        // index 2. If an equal alert is found, the new one goes in at that position. The active
        // list must be sorted, which reloadAlertModel and this insert keep true.
        int index = Collections.binarySearch(getActiveAlerts(), newAlert);
        if (index < 0) {
            index = -index - 1;
        }

        final int atIndex = index;
        // The insert is posted to the UI thread, while the remote registration below runs on its
        // own thread, so the two have no fixed order.
        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SymbolAlertsFragment.this.insertAlert(atIndex, newAlert);
            }
        });

        // Remote registration happens only when isCryptoOrPlain is true for the current symbol.
        if (!(getSymbol2().isCryptoOrPlain())) {
            return;
        }

        // The note data is serialized here so the thread receives a fixed string rather than
        // reading the alert later.
        final String serializedNoteData = JsonConverter.serialize(newAlert.toNoteData());
        new Thread(new Runnable() {
            public void run() {
                SymbolAlertsFragment.this.registerPriceNotification(serializedNoteData, newAlert);
            }
        }).start();
    }

    private void reloadAlerts() {
        startReloadThread();
    };

    /**
     * Posted to the UI thread, which then starts a worker thread to reload from storage.
     */
    private void onAlertsChanged(Event event) {
        ActivityHolder.getActivity().runOnUiThread(new Runnable(){
            public void run() {
                SymbolAlertsFragment.this.reloadAlerts();
            }
        });
    }

    private void showTriggeredToast() {
        Activity activity = ActivityHolder.getActivity();
        String message = "Alerts were triggered for " + SymbolAlertsFragment.this.getSymbol2().getSymbolCode();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs a messaging token; without one it only shows a toast. The first element of
     * selectedItems is the selection, since the set holds at most one path. The item index is
     * checked against the current list size because applyAlertLists may have replaced the lists
     * after the row was selected. Removal updates the list, storage, adapter and published counts
     * before the remote unregister starts.
     */
    private void deleteSelectedAlert(View view) {
        String fcmToken = StockSpyApp.getInstance().getFcmToken();
        if (fcmToken == null) {
            Activity context = ActivityHolder.getActivity();
            Toast.makeText(context, serviceUnavailMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        Object[] sorted = selectedItems.toArray();
        IndexPath selectedAlert = (IndexPath) sorted[0];
        List array = getAlertList(selectedAlert.getSection());
        if (selectedAlert.getItem() < array.size()) {
            Analytics.trackEvent("Symbol Price Alerts", "AlertDelete");

            PriceAlert alert = (PriceAlert) array.get(selectedAlert.getItem());
            array.remove(selectedAlert.getItem());
            alert.deleteFromDatabase();
            adapter.notifyDataSetChanged();
            updateSymbolAlertFlag(activeAlerts, triggeredAlerts);

            unregisterAlert(alert);
        }
    }

    /**
     * The path is built from the clicked child and group and toggled in selectedItems. Returning
     * false leaves the click unconsumed, so the list view still handles it.
     */
    private boolean onChildClicked(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        IndexPath indexPath = new IndexPath(childPosition, groupPosition);
        toggleSelection(indexPath);
        return false;
    }

    /**
     * Listener with an empty onDataChanged. onViewInflated adds it to the symbol source and
     * onRelease removes it.
     */
    public AbstractChartListener createEmptyListener() {
        return new AbstractChartListener() {
            @Override
            public void onDataChanged(Symbol symbol, ChartSource chartSource) {

            }
        };
    }

    /**
     * Needs a messaging token, as deletion does. The entry dialog is shown through the host
     * fragment's parent fragment manager under a fixed tag.
     */
    private void openAlertEntry(View view) {
        String fcmToken = StockSpyApp.getInstance().getFcmToken();
        if (fcmToken == null) {
            Activity context = ActivityHolder.getActivity();
            Toast.makeText(context, serviceUnavailMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        FragmentTransaction fragmentManager = fragmentHost.getParentFragmentManager().beginTransaction();
        AlertFragment alertFragment = new AlertFragment();
        alertFragment.show(fragmentManager, "priceAlertEntryFrag");
    }

    private static void showServiceUnavailable() {
        Activity activity = ActivityHolder.getActivity();
        Toast.makeText(activity, serviceUnavailMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Second and last attempt after the delay in loadWhenReady. If the token is still missing, a
     * toast is posted to the UI thread and no further retry is scheduled.
     */
    private void retryLoad() {
        if (StockSpyApp.getInstance().getFcmToken() == null) {
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SymbolAlertsFragment.showServiceUnavailable();
                }
            });
            return;
        }

        loadAlerts();
    }

    /**
     * Runs on the UI thread through showAlertLists. A new adapter is built on every call instead
     * of notifying the old one, which also resets the scratch path; selectedItems is kept.
     */
    private void applyAlertLists(List activeAlerts, List triggeredAlerts) {
        this.activeAlerts = activeAlerts;
        this.triggeredAlerts = triggeredAlerts;
        listView.setGroupIndicator(getContext().getResources().getDrawable(DividerResources.groupIndicator));
        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(createChildClickListener());
        ListViewUtils.configureList(listView);
    }

    private void reloadInBackground() {
        reloadAlertModel();
    }

    private void showUnregisterError(List staleTriggered) {
        String msg = "Error unregistering outdated alerts (" + staleTriggered.size() + ")";
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the app executor. Each stale alert is removed from storage first and then
     * unregistered remotely. A null reply flags an error but the loop goes on, so the single toast
     * reports how many alerts were stale, not how many failed.
     */
    private void unregisterStaleAlerts(List staleTriggered) {
        Log.i(logTag, "reloadPersistedModel: unregFcmPriceNote alerts: " + staleTriggered.size());
        boolean unregisterError = false;
        for (Object item : staleTriggered) {
            PriceAlert alert = (PriceAlert) item;
            alert.deleteFromDatabase();
            String serializedNoteData = JsonConverter.serialize(alert.toNoteData());
            String result = StockSpyApi.postSigned("/unregFcmPriceNote", serializedNoteData);
            if (result == null) {
                unregisterError = true;
            }
        }

        if (unregisterError) {
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SymbolAlertsFragment.this.showUnregisterError(staleTriggered);
                }
            });
        }
    }

    private void showUnregisterBackgroundError() {
        String msg = "There was an error unregistering background notifications";
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on its own thread. Only a null reply counts as failure, and it is reported with a toast
     * on the UI thread.
     */
    private void unregisterPriceNotification(String serializedNoteData) {
        String result = StockSpyApi.postSigned("/unregFcmPriceNote", serializedNoteData);
        if (result == null) {
            ActivityHolder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SymbolAlertsFragment.this.showUnregisterBackgroundError();
                }
            });
        }
    }

    private void runTriggeredCheck(String serializedAlerts, ArrayList activeAlerts) {
        checkTriggeredAlerts(serializedAlerts, activeAlerts);
    }

    /**
     * Runs on the app executor. The reload returns only active alerts. With none, the triggered
     * check is skipped; otherwise a further executor task asks the server, sending the symbol code
     * and the token.
     */
    private void checkAlertsWithToken(String fcmToken) {
        ArrayList activeAlerts = reloadAlertModel();
        Log.i(logTag, "Reloaded active count:" + activeAlerts.size());
        if (activeAlerts.size() > 0) {
            Log.i(logTag, "Active alerts exist checking if triggered");
            HashMap postMap = new HashMap();
            postMap.put("symbol", getSymbol2().getSymbolCode());
            postMap.put("token", fcmToken);
            final String serializedAlerts = JsonConverter.serialize(postMap);
            StockSpyApp.getInstance().executeAsync(new Runnable() {
                @Override
                public void run() {
                    SymbolAlertsFragment.this.runTriggeredCheck(serializedAlerts, activeAlerts);
                }
            });
        }
    }

    /**
     * With a token, loading starts at once. Without one, a single retry through retryLoad is
     * scheduled after 1500 ms.
     */
    private void loadWhenReady() {
        if (StockSpyApp.getInstance().getFcmToken() != null) {
            loadAlerts();
            return;
        }

        Runnable task = new Runnable() {
            public void run() {
                SymbolAlertsFragment.this.retryLoad();
            }
        };

        StockSpyApp.getInstance().scheduleDelayed(task, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * Publishes the current symbol with the triggered and active counts on "Symbol.hasAlerts"; it
     * is called after each change to either list.
     */
    private void updateSymbolAlertFlag(List activeAlerts, List triggeredAlerts) {
        HashMap params = new HashMap();
        params.put("symbol", getSymbol2());
        params.put("triggeredSize", triggeredAlerts.size());
        params.put("activeSize", activeAlerts.size());
        EventBus.getInstance().publish("Symbol.hasAlerts", null, params);
    }

    /**
     * Callers run on background threads, so the list swap is posted to the UI thread.
     */
    private void showAlertLists(List activeAlerts,  List triggeredAlerts) {
        Log.i(logTag, "reloadAlertList: ");

        ActivityHolder.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SymbolAlertsFragment.this.applyAlertLists(activeAlerts, triggeredAlerts);
            }
        });
    }


    /**
     * Each call starts a new thread; overlapping reloads each run to completion.
     */
    private void startReloadThread() {
        new Thread(new Runnable() {
            public void run() {
                reloadInBackground();
            }
        }).start();
    }

    /**
     * Called from background threads, with UI changes going through showAlertLists. It loads both
     * lists for the current symbol and sorts them. When "SmyAlerts.removeStaleTriggered" is false,
     * every triggered alert is shown and none is removed. The returned list holds only the active
     * alerts.
     */
    private ArrayList reloadAlertModel() {
        String symbolCode = getSymbol2().getSymbolCode();
        ArrayList activeAlerts = new ArrayList();
        ArrayList newTriggered = new ArrayList();
        PriceAlert.loadAlertsInto(symbolCode, activeAlerts, newTriggered);

        Collections.sort(activeAlerts);
        Collections.sort(newTriggered);

        if (!AppProperties.getBoolean("SmyAlerts.removeStaleTriggered", true)) {
            showAlertLists(activeAlerts, newTriggered);
            updateSymbolAlertFlag(activeAlerts, newTriggered);
            return activeAlerts;
        }

        // Triggered alerts older than the kept number of days are dropped and unregistered
        int keepDays = AppProperties.getInt("SymAlerts.keepTriggeredDays", 5);
        // With the default of 5 days, 5 * 86400 = 432000, so interval is -432000 seconds. It is
        // passed to DateUtils.secondsSince with the current time to get the cut-off.
        double interval = -(double) (keepDays * 86400);

        Date now = new Date();
        Date threshold = DateUtils.secondsSince(interval, now);

        List filteredTriggered = new ArrayList();
        List staleTriggered = new ArrayList();
        for (Object item : newTriggered) {
            PriceAlert alert = (PriceAlert) item;
            // An alert triggered before the cut-off is stale; one triggered at or after it is
            // kept.
            if (alert.getTriggeredDate().before(threshold)) {
                staleTriggered.add(alert);
            } else {
                filteredTriggered.add(alert);
            }
        }

        Log.i(logTag, "reloadModel " + activeAlerts.size()
                + " newTriggered: " + newTriggered.size()
                + " staleTriggered: " + staleTriggered.size());

        // Only the kept triggered alerts are shown and counted. The stale ones are removed from
        // storage and unregistered on the executor afterwards.
        showAlertLists(activeAlerts, filteredTriggered);
        updateSymbolAlertFlag(activeAlerts, filteredTriggered);
        StockSpyApp.getInstance().executeAsync(new Runnable() {
            @Override
            public void run() {
                SymbolAlertsFragment.this.unregisterStaleAlerts(staleTriggered);
            }
        });

        return activeAlerts;
    }

    private void setRowColor(ChildViewHolder holder, IndexPath path, int defaultColor) {
        if (selectedItems.contains(path)) {
            holder.row.setBackgroundColor(ListViewUtils.getSelectionColor());
        } else {
            holder.row.setBackgroundColor(defaultColor);
        }
    }

    /**
     * Clicking the selected row clears the selection, and clicking any other row replaces it, so
     * at most one row is selected. The adapter is notified to recolor rows, and the delete button
     * follows the selection.
     */
    private void toggleSelection(IndexPath path) {
        if (selectedItems.contains(path)) {
            selectedItems.remove(path);
        } else {
            selectedItems.clear();
            selectedItems.add(path);
        }

        adapter.notifyDataSetChanged();
        updateDeleteButton();
    }

    /**
     * Matches registration: only symbols where isCryptoOrPlain is true were registered remotely,
     * so others skip the server call.
     */
    private void unregisterAlert(PriceAlert alert) {
        if (!(getSymbol2().isCryptoOrPlain())) {
            Log.i(logTag, "unregisterPriceNotification: isRemoteAlertsSupported = false");
            return;
        }

        final String serializedNoteData = JsonConverter.serialize(alert.toNoteData());
        new Thread(new Runnable() {
            public void run() {
                SymbolAlertsFragment.this.unregisterPriceNotification(serializedNoteData);
            }
        }).start();
    }

    protected List getActiveAlerts() {
        return activeAlerts;
    }

    /**
     * Returns the symbol the activity's symbol source holds at call time, so every request uses
     * whatever symbol is current then.
     */
    protected Symbol getSymbol2() {
        return activity.getSymbolSource().getSymbol();
    }

    protected List getTriggeredAlerts() {
        return triggeredAlerts;
    }

    private void updateDeleteButton() {
        deleteButton.setEnabled(!selectedItems.isEmpty());
    }

    /**
     * The token is read on the calling thread and captured by the executor task.
     */
    private void loadAlerts() {
        String fcmToken = StockSpyApp.getInstance().getFcmToken();

            StockSpyApp.getInstance().executeAsync(new Runnable() {
                public void run() {
                    SymbolAlertsFragment.this.checkAlertsWithToken(fcmToken);
                }
            });

    }

    /**
     * Undoes the three registrations made in onViewInflated, using the instances saved in fields.
     */
    @Override
    public void onRelease() {
        activity.getSymbolSource().removeListener(symbolListener);
        EventBus.getInstance().unsubscribe(addedListener, PriceAlert.alertAddedAction, null);
        EventBus.getInstance().unsubscribe(reloadListener, PriceAlert.triggeredNotificationChannel, null);
    }

    /**
     * selectedItems must exist before any adapter is built, because row rendering and clicks query
     * it. Adding alerts is enabled only when the symbol supports remote alerts.
     */
    @Override
    protected void onViewInflated(LayoutInflater inflater, View rootView) {
        selectedItems = new HashSet();
        listView = (ExpandableListView) rootView.findViewById(AlertResIds.alertsList);
        deleteButton = (Button) rootView.findViewById(AlertResIds.deleteAlertButton);
        addButton = (Button) rootView.findViewById(AlertResIds.addAlertButton);
        addButton.setEnabled(isRemoteAlertsSupported());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SymbolAlertsFragment.this.openAlertEntry(v);
            }
        });
        deleteButton.setOnClickListener(createDeleteClickListener());

        loadWhenReady();

        symbolListener = createEmptyListener();
        activity.getSymbolSource().addListener(symbolListener);

        EventBus.getInstance().subscribe(createAddedListener(), PriceAlert.alertAddedAction, null);
        EventBus.getInstance().subscribe(createReloadListener(), PriceAlert.triggeredNotificationChannel, null);
    }

    @Override
    public void onHide() {
        super.onHide();
        NotificationSetup.setupNotifications(true);
    }
}
