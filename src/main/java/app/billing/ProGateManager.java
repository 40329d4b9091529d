package app.billing;

/**
 * A Singleton facade to get access to the current ProGate
 */
public class ProGateManager {

   private static ProGateManager instance = null;
   private ProGate gate = null;

   public ProGateManager() {}


   public static ProGateManager getInstance() {
      if (instance == null) {
         instance = new ProGateManager();
      }
      return instance;
   }

   public ProGate getGate() {
      if (gate == null) {
         // Gate is null, create Default.
         gate = new DefaultProGate();
      }
      return gate;
   }

   public void setGate(ProGate g) {
      this.gate = g;
   }

}
