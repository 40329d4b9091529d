package app.billing;

import android.content.Intent;

public interface ProGate  {
   boolean isPro();

   void start2();

   void stop();

   boolean onActivityResult(int rc, int resultCode, Intent data);

   /**
    * Test if a pro feature is enabled or not.
    *
    * If the feature is not enabled, and the calling context can show a pro dialog, then the dialog will be displayed.
    *
    * @param msgContext The feature context.
    * @return true if the feature is enabled.
    */
   boolean requirePro(String msgContext);

   /**
    * Is the gate involved with a billing solution?
    *
    * @return true for platforms that support purchases, false for all others.
    */
   boolean supportsPurchases();
}
