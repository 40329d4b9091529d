/*
 * ProGate that unlocks every feature and offers no purchases: isPro and requirePro return true,
 * supportsPurchases returns false, and the lifecycle methods do nothing.
 */
package app.billing;

import android.content.Intent;

public class DefaultProGate implements ProGate {

   public DefaultProGate() {}


   /**
    * All features enabled or not.
    *
    * @return true if the feature is enabled.
    */
   @Override
   public boolean isPro() {
      return true;
   }

   @Override
   public void start2() {

   }

   @Override
   public void stop() {

   }

   @Override
   public boolean onActivityResult(int rc, int resultCode, Intent data) {
      return false;
   }


   @Override
   public boolean requirePro(String msgContext) {
      return true;
   }

   @Override
   public boolean supportsPurchases() {
      return false;
   }
}
