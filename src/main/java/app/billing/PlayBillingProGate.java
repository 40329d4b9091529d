/*
 * Grants pro access from Google Play subscriptions through the Play Billing library. start2 builds
 * and connects a BillingClient and subscribes to the subscribe and show-panel events. The first
 * successful setup in the process queues a task that loads purchases and SKU details. That task
 * stores the pro flag in the premium.account property, which isPro reads, and the details in
 * skuDetailsMap, which launchBillingFlow needs. Purchase updates acknowledge new purchases and can
 * only grant pro. Tasks run one at a time through pendingTasks under this object's lock, and stop
 * defers closing the connection until the running task finishes.
 */
package app.billing;

import app.ui.AlertResIds;
import app.ui.DividerResources;
import app.ui.LayoutResources;
import app.ui.ProSalesDialogFragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fennevel.MainActivity;
import com.fennevel.StockSpyApp;

import app.core.ActivityHolder;
import app.core.Event;
import app.core.EventBus;
import app.core.JsonConverter;
import app.core.Listener;
import app.data2.Logger2;
import app.feed.AppProperties;
import app.format.Analytics;

import app.concurrent.AdInitCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pro gate for Google Play Store
 */
public class PlayBillingProGate implements ProGate {

   /**
    * Null before start2 and after endBillingConnection; launchBillingFlow then falls into its
    * catch and shows a toast.
    */
   private BillingClient billingClient;
   /**
    * Built once from the validSubIds property by getValidSkus and then cached, so later property
    * changes are not seen.
    */
   private HashSet validSkus;

   /**
    * Maps SKU to SkuDetails; empty until querySkuCallback succeeds, and then replaced as a whole
    * rather than updated in place.
    */
   private HashMap skuDetailsMap;

   /**
    * The head of the list is the task currently running; the rest wait for finishTask. Guarded by
    * synchronizing on this.
    */
   private List pendingTasks = new ArrayList<Runnable>();

   /**
    * Set when stop arrives while a task is running, so finishTask closes the connection instead of
    * starting the next task.
    */
   private boolean disconnectPending;

   /**
    * Kept so stop can unsubscribe the same listener instances that start2 registered.
    */
   private Listener subscribeListener;
   private Listener showPanelListener;

   /**
    * Static, so purchases are queried only after the first successful setup in the process, even
    * across later start2 calls or new instances.
    */
   private static boolean setupDone = false;

   /**
    * Read once at class load from subscription.sku, falling back to sspro01; getProProductId uses
    * it only as its default.
    */
   private static final String proSku =  AppProperties.getStringOrDefault("subscription.sku", "sspro01");

   /**
    * Basic Constructor
    */
   public PlayBillingProGate() {
      skuDetailsMap = new HashMap();
   }

   /**
    * Handle showing the pro sales dialog
    *
    * @return a Listener for showing pro sales dialog.
    */
   private Listener createShowPanelListener() {
       return showPanelListener=(ev) -> onShowPanel(ev);
   }


   /**
    * Checks the given SKUs against the pro product ID and the valid subscription IDs.
    *
    * @param purchaseSkus HashSet of SKUs to check
    * @return true if any SKU matches the pro product ID or a valid subscription ID
    */
   private boolean containsProSku(HashSet<String> purchaseSkus) {
      for (String purchaseSku : purchaseSkus) {
         if (purchaseSku.equals(getProProductId())) {
            return true;
         }
      }

      // Look at all valid subscription IDs...
      for (String purchaseSku : (Set<String>) getValidSkus()) {
         if (purchaseSkus.contains(purchaseSku)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Launches the billing flow for the product given in the event, or for the pro product.
    */
   private void onBeginSubscribe(Event ev) {
      Map data = (Map)ev.getData();
      String productId;
      String fallbackProductId = getProProductId();

      // Any sub value is converted with toString; without data or a sub key, the pro product is
      // bought.
      if (data != null && data.containsKey("sub")) {
         productId = data.get("sub").toString();
      } else {
         productId = fallbackProductId;
      }

      launchBillingFlow(productId);
   }

   private void onShowPanel(Event ev) {
      String msgException = "unknown";

      Object data = ev.getData();

      // Non-map data, and a map without a source, both fall back to the source unknown.
      if (data instanceof Map) {
         Map details = (Map)data;
         msgException = (String)details.get("source");

         // Fall back when no source is given
         if (msgException == null) {
            msgException = "unknown";
         }
      }

      showDefaultProDialog(msgException);
   }

   /**
    * Acknowledgement callback; it only logs the purchase-update result it was given.
    */
   private static void onAcknowledgeResult(BillingResult invokingResult, BillingResult billingResult) {

      Logger2.logInfo("ODAccessCtx", "Purchased acknowleged on google play: " + invokingResult);
   }

   private void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
      // Response code 0 is OK in Play Billing; a failure is logged, but any purchases are still
      // processed below.
      if (billingResult.getResponseCode() != 0) {
         Logger2.debug("ODAccessCtx", "Error purchasing: " + billingResult.getDebugMessage());

         try {
            Analytics.logEvent("Subscription IAP", "Subscribe", "Failed~" + billingResult.getDebugMessage());
         } catch (Exception e) { // Ignore analytics exceptions.
            e.printStackTrace();
         }
      }

      if (purchases == null) {
         Logger2.debug("ODAccessCtx", "No existing purchases yet");

      } else {
         HashSet<String> skus = new HashSet<String>();

         for (Purchase purchase : purchases) {
            // Acknowledge purchases that are not acked yet...
            if((purchase.getPurchaseState() == 1) && (!purchase.isAcknowledged())) {
               AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                         .setPurchaseToken(purchase.getPurchaseToken())
                         .build();

               billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    (result -> onAcknowledgeResult(billingResult, result)));
            }

            // Code 7 means the item is already owned; this only logs, once per purchase in the
            // list.
            if (billingResult.getResponseCode() == 7) {
               Logger2.logInfo("ODAccessCtx", "Item already owned " + billingResult);
            }

            // Only completed purchases count toward pro, whatever their acknowledgement status.
            if (purchase.getPurchaseState() == 1) {
               List<String> ss = purchase.getSkus();

               skus.addAll(ss);
            }
         }

         // See if we can give the user a pro account
         if (containsProSku(skus)) {

            AppProperties.setBoolean("premium.account", true);
            EventBus.getInstance().publish("IAPPurchased", null);

            try {
               Analytics.logEvent("Subscription IAP", "Subscribe", "Completed");

            } catch (Exception e) { // Ignore analytics exceptions.
               e.printStackTrace();
            }

         }
      }
   }

   private static void closeBillingClient(BillingClient billingClient) {
      billingClient.endConnection();
   }

   /**
    * If a task is running, the close is deferred to finishTask; otherwise the connection ends now.
    */
   protected void disconnectIfIdle() {
      synchronized (this) {
         if (!pendingTasks.isEmpty()) {
            disconnectPending = true;
         } else {
            endBillingConnection();
         }
      }
   }

   protected void endBillingConnection() {
      // The client is captured locally so the async close acts on this instance even though the
      // field is nulled straight away.
      final BillingClient billingClient = this.billingClient;

      if (billingClient != null) {
         StockSpyApp.getInstance().executeAsync(() -> closeBillingClient(billingClient));
      }
      this.billingClient = null;
   }

   /**
    * @return the product ID from the app properties, defaulting to the subscription SKU
    */
   public String getProProductId() {
      // The proProductId property wins; otherwise the value read from subscription.sku at class
      // load is used.
      String trialSku2 = AppProperties.getStringOrDefault("proProductId", proSku);
      return trialSku2;
   }

   public Set getValidSkus() {
      if (validSkus == null) {
         // Expects a JSON array of SKU strings; the default lists the known subscription IDs.
         List skus = (List) JsonConverter.deserialize(AppProperties.getStringOrDefault("validSubIds",
                                                                                      "[\"sspro01\",\"sspro02\",\"sspro03\",\"sspro04\",\"sspro05\",\"stockspy.pro\"]"));

         validSkus = new HashSet(skus);
      }

      return validSkus;
   }

   /**
    * Queues a task that queries purchases and SKU details, then finishes the task.
    */
   protected synchronized void queryPurchases() {
      // The task issues two async queries and calls finishTask only after both callbacks have
      // counted down, so the next queued task does not overlap it.
      enqueueTask(new Runnable() {
         private void queryPurchasesCallback(final AdInitCounter counter, final BillingResult billingResult,
                                             List<Purchase> purchases) {
            // On failure, premium.account is left as it was; on success it is rewritten and can
            // turn false, revoking pro.
            if (billingResult.getResponseCode() == 0) {
               HashSet<String> allPurchases = new HashSet();

               for (Purchase purchase : purchases) {
                  if (purchase.getPurchaseState() == 1) {
                     allPurchases.addAll(purchase.getSkus());
                  }
               }

               Logger2.logInfo("ODAccessCtx", "queryPurchasesAsync - loaded purchases: " + allPurchases + " all statuses: " + purchases);

               AppProperties.setBoolean("premium.account", containsProSku(allPurchases));

            }

            // Counted down on every outcome, so the wait in run also ends when the query fails.
            counter.countDown();
         }

         private void querySkuCallback(final AdInitCounter counter, final BillingResult billingResult,
                                       List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == 0) {
               HashMap skuNames = new HashMap();

               for (SkuDetails details : skuDetailsList) {
                  skuNames.put(details.getSku(), details);
               }

               // A new map replaces all details at once; on failure, the previous map stays, which
               // starts out empty.
               skuDetailsMap = skuNames;

               Logger2.logInfo("ODAccessCtx", "querySkuDetailsAsync - loaded SKUs: " + skuDetailsMap);
            }

            counter.countDown();
         }

         @Override
         public void run() {
            final AdInitCounter counter = new AdInitCounter();

            // Two counts, one for each async query below.
            counter.setCount(2);

            Logger2.logInfo("ODAccessCtx", "Querying SKUs and Purchases...");

            billingClient.queryPurchasesAsync("subs",
                                     (billingResult, purchases) -> queryPurchasesCallback(counter, billingResult, purchases));

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            // Details are requested only for the valid subscription SKUs, so a product ID outside
            // that list is never found by launchBillingFlow.
            params.setSkusList(new ArrayList(getValidSkus()))
                  .setType("subs");

            // leverage querySkuDetails Method
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList)
                  -> querySkuCallback(counter, billingResult, skuDetailsList));

            try {
               counter.await();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // Runs even if the wait was interrupted, so the queue still advances.
            finishTask(this);
         }
      });
   }

   @Override
   public boolean isPro() {
      // Reads only the stored property; it does not contact Play.
      return AppProperties.getBoolean("premium.account", false);
   }

   @Override
   public void start2() {
      PurchasesUpdatedListener purchasesUpdatedListener = createPurchasesListener();

      // Needs a current activity from ActivityHolder at the time start2 runs.
      billingClient = BillingClient
           .newBuilder(ActivityHolder.getActivity())
           .enablePendingPurchases().setListener(purchasesUpdatedListener)
           .build();

      // Start set up process
      billingClient.startConnection(new BillingClientStateListener() {
         @Override
         public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() != 0) {
               Logger2.debug("STD", "Problem setting up In-app Billing: " + billingResult.getResponseCode());
            }

            // Only the first successful setup queries purchases; failures are logged and not
            // retried.
            if((billingResult.getResponseCode() == 0) && (!setupDone)) {
               setupDone = true;
               queryPurchases();
            }
         }

         @Override
         public void onBillingServiceDisconnected() {
         }
      });

      // The create methods store each listener in a field before it is subscribed, which stop
      // relies on.
      EventBus.getInstance().subscribe(createSubscribeListener(), "BeginGooglePlaySubscribe", null);

      EventBus.getInstance().subscribe(createShowPanelListener(), "ShowProIapPanel", null);
   }

   private PurchasesUpdatedListener createPurchasesListener() {
      return (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);
   }

   /**
    * Method to scrap the subscribe listener and recreate with a fresh copy
    *
    * @return a new Listener to be attached to the Class subscribeListener
    */
   private Listener createSubscribeListener() {
      return subscribeListener=(ev) -> onBeginSubscribe(ev);

   }

   @Override
   public void stop() {
      EventBus.getInstance().unsubscribe(subscribeListener, "BeginGooglePlaySubscribe", null);
      EventBus.getInstance().unsubscribe(showPanelListener, "ShowProIapPanel", null);
      disconnectIfIdle();
   }

   @Override
   public boolean onActivityResult(int rc, int resultCode, Intent data) {
      return false;
   }

   /**
    * The first task runs at once on the caller's thread while this lock is held; later tasks wait
    * in the list until finishTask starts them.
    */
   protected void enqueueTask(Runnable r) {
      synchronized (this) {
         if (pendingTasks.isEmpty()) {
            pendingTasks.add(r);
            r.run();
         } else {
            pendingTasks.add(r);
         }
      }
   }

   protected void finishTask(Runnable r) {
      synchronized (this) {
         // A deferred stop takes precedence: the connection ends and every queued task is dropped
         // without running.
         if (disconnectPending) {
            endBillingConnection();
            disconnectPending = false;
            // Cancel the tasks.
            pendingTasks.clear();
            return;
         }

         // Removes the finished task, then runs the new head on the calling thread, still inside
         // the lock.
         pendingTasks.remove(r);

         if (!pendingTasks.isEmpty()) {
            Runnable next = (Runnable) pendingTasks.get(0);
            next.run();
         }
      }
   }

   @Override
   public boolean requirePro(String msgContext) {
      // Checks a per-feature override before the account-wide flag; for example, msgContext news
      // checks hasPro.news.
      if (AppProperties.getBoolean("hasPro." + msgContext, false)) {
         return true;
      }
      if (this.isPro()) {
         return true;
      }

      // Show default the pro dialog.
      showDefaultProDialog(msgContext);
      return false;
   }

   @Override
   public boolean supportsPurchases() {
      return true;
   }

   /**
    * Shows the default pro dialog, title driven by app properties
    *
    */
   protected void showDefaultProDialog(String sourceTag) {
      String title;
      title = AppProperties.getStringOrDefault("subscribe.defaultDialogTitle", "Unlock StockSpy Pro!");
      showProDialogWithTitle(title, sourceTag);
   }

   /**
    * Shows the pro dialog, allowing callers to pass in custom text title.
    *
    * @param title title to be displayed in the dialog
    */
   protected void showProDialogWithTitle(String title, String sourceTag) {
      boolean useTextDialog;
      // useTextProDialog decides when it is set; otherwise proWebDialogFailed decides, then false,
      // so the fragment dialog is the default.
      useTextDialog = AppProperties.getBoolean("useTextProDialog", AppProperties.getBoolean("proWebDialogFailed", false));
      showProDialog(title, useTextDialog, sourceTag);
   }


   private void showProDialog(final String title, final boolean useTextDialog,
                              final String sourceTag) {
      final PlayBillingProGate closureGate = this;

      // Stores the source in proSource before the dialog is shown.
      AppProperties.setString("proSource", sourceTag);

      // The new thread only posts the dialog to the UI thread, so the analytics event below may be
      // logged before the dialog appears.
      Thread t = new Thread(() -> ActivityHolder.getActivity().runOnUiThread(() -> {
         if (useTextDialog) {
            closureGate.showSubscribeDialog(title);
         } else {
            closureGate.showProSalesDialog(sourceTag);
         }
      }));

      t.start();

      Analytics.logEvent("Subscription IAP", "showSubDialog", sourceTag);
   }

   protected void showProSalesDialog(String sourceTag) {
      androidx.fragment.app.FragmentActivity frActivity = ActivityHolder.getActivity();
      androidx.fragment.app.FragmentTransaction ft = frActivity.getSupportFragmentManager().beginTransaction();
      ProSalesDialogFragment proSalesFragment = new ProSalesDialogFragment();
      proSalesFragment.setSourceTag(sourceTag);

      ft.add(proSalesFragment, "ProSalesDialogFragment");
      // Only commit while the fragment manager is not destroyed.
      if (frActivity.getSupportFragmentManager().isDestroyed() == false) {
         ft.commitAllowingStateLoss();
      }
   }

   private static void onCancelClicked(Dialog alert, View view) {
      alert.dismiss();
   }

   private void showSubscribeDialog(String sn) {
      final MainActivity context = ActivityHolder.getActivity();

      final Dialog alert = new Dialog(context);
      alert.setTitle(sn);
      // Android requires window features to be requested before setContentView, so this order must
      // stay.
      alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
      alert.setContentView(LayoutResources.subscribeDialog);

      String msgText = "Instant StockSpy Pro access; NOW ONLY 99\u00A2/month!\n\n" +
           "Access technical overlays, UNLIMITED news feeds/trades/symbol groups/links and AUTOMATIC multi-device cloud sync/backup.";

      alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, DividerResources.dialogIcon);

      TextView msg = ((TextView) alert.findViewById(AlertResIds.messageText));
      // subscribe.messageText, when set, replaces the built-in text.
      msg.setText(AppProperties.getStringOrDefault("subscribe.messageText", msgText));

      Button subscribeButton = ((Button) alert.findViewById(AlertResIds.subscribeButton));
      Button cancelButton = ((Button) alert.findViewById(AlertResIds.cancelButton));

      subscribeButton.setOnClickListener((v) -> {
         onBuyClicked(alert, v);
      });

      cancelButton.setOnClickListener((argv) -> {
         onCancelClicked(alert, argv);
      });

      alert.show();
   }

   private void onBuyClicked(Dialog alert, View v) {
      // Starts the purchase before dismissing; the outcome arrives later in onPurchasesUpdated.
      launchProFlow();

      alert.dismiss();
   }

   private void launchProFlow() {
      launchBillingFlow(getProProductId());
   }

   private void launchBillingFlow(String productId) {
      try {
         // Details exist only after querySkuCallback has succeeded for this SKU; until then every
         // attempt shows the toast.
         SkuDetails skuDetails = (SkuDetails)skuDetailsMap.get(productId);

         if (skuDetails != null) {
            // Launch the billing flow
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                 .setSkuDetails(skuDetails)
                 .build();

            BillingClient bc = billingClient;

            int responseCode = bc.launchBillingFlow(ActivityHolder.getActivity(), purchaseParams).getResponseCode();

            // A non-zero code means the flow did not open; the user sees the same generic toast as
            // for the other failures.
            if (responseCode != 0) {
               Logger2.logInfo("ODAccessCtx", "Failed to launch billing flow response: " + responseCode + " sku: " + productId);
               Toast.makeText(ActivityHolder.getActivity(),
                              "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
            }
         } else {
            Logger2.logInfo("ODAccessCtx", "Failed to find product sku through Billing API" + productId);

            Toast.makeText(ActivityHolder.getActivity(),
                           "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
         }
      } catch (Exception e) {
         e.printStackTrace();

         Toast.makeText(ActivityHolder.getActivity(),
                        "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
      }
   }
}
