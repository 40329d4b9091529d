/*
 * Singleton in-memory watchlist that holds Symbols in an ordered list plus a map from symbol code
 * to Symbol, filled from the database by load. Mutators persist through the Symbol (saveNewSymbol,
 * delete2) first, then update the list and the map together under the instance lock. whenReady
 * lets callers defer work until load has read the symbols and loaded trades. Tasks queued before
 * that point run in the order they were queued.
 */
package app.feed;

import app.ui2.TradeLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WatchlistStore {
   private static WatchlistStore instance;
   /**
    * Ordered watchlist; positions here are what indexOf, getAt and removeAt use.
    */
   private ArrayList symbols;
   /**
    * Lookup by symbol code, kept in step with the list by every method that changes the list.
    */
   private HashMap symbolIndex;
   private boolean ready = false;
   private Runnable pendingTask;

   private ArrayList getSymbolList() {
      return this.symbols;
   }

   /**
    * run2 starts only after run1 returns; an exception from run1 stops run2 from running.
    */
   private static void runInOrder(Runnable run1, Runnable run2) {
      run1.run();
      run2.run();
   }

   private void setSymbols(ArrayList symbols) {
      this.symbols = symbols;
   }

   public WatchlistStore() {
      this.setSymbols(new ArrayList(10));
      this.setSymbolIndex(new HashMap(10));
   }

   public static WatchlistStore getInstance() {
      // The singleton loads inside the class lock, so the first callers wait until loading and
      // markReady have finished.
      synchronized (WatchlistStore.class) {
         if (instance == null) {
            instance = new WatchlistStore();
            instance.load();
         }
      }

      return instance;
   }

   /**
    * No duplicate check is made here, unlike addFirst. A second Symbol with the same code replaces
    * the map entry, while both stay in the list.
    */
   public void addSymbol(Symbol sym) {
      sym.saveNewSymbol();
      synchronized (this) {
         this.getSymbolList().add(sym);
         this.getSymbolIndex().put(sym.getSymbolCode(), sym);
      }

   }

   public void clearAll() {
      synchronized (this) {
         this.getSymbolList().clear();
         this.getSymbolIndex().clear();
      }

   }

   public int getCount() {
      return this.getSymbolList().size();
   }

   /**
    * Finds the position with List.indexOf, which uses equals; a symbol not in the list is ignored.
    */
   public void removeSymbol(Symbol sym) {
      int idx = this.indexOf(sym);
      if (idx != -1) {
         this.removeAt(idx);
      }

   }

   /**
    * An index out of range throws before delete2 runs. The symbol is deleted through delete2
    * before the list and map are updated.
    */
   public void removeAt(int idx) {
      Symbol sym = (Symbol)this.getSymbolList().get(idx);
      sym.delete2();
      synchronized (this) {
         this.getSymbolList().remove(idx);
         this.getSymbolIndex().remove(sym.getSymbolCode());
      }

   }

   public Symbol findSymbol(String symbolCode) {
      return (Symbol)this.getSymbolIndex().get(symbolCode);
   }

   public HashMap getSymbolIndex() {
      return this.symbolIndex;
   }

   public List getAll() {
      return this.symbols;
   }

   public int indexOf(Symbol symbol) {
      return this.getSymbolList().indexOf(symbol);
   }

   /**
    * Returns -1 and stores nothing when the code is already known. Otherwise it saves the symbol,
    * puts it at position 0 and returns 0.
    */
   public int addFirst(Symbol symbol) {
      if (this.symbolIndex.get(symbol.getSymbolCode()) != null) {
         return -1;
      } else {
         symbol.saveNewSymbol();
         synchronized (this) {
            this.getSymbolList().add(0, symbol);
            this.getSymbolIndex().put(symbol.getSymbolCode(), symbol);
            return 0;
         }
      }
   }

   public void load() {
      // Clears first, so calling load again replaces the contents instead of appending to them.
      this.clearAll();
      synchronized (DatabaseHolder.getDatabase()) {
         List l = Symbol.loadAll();
         Iterator symIter = l.iterator();

         while(symIter.hasNext()) {
            Symbol sym = (Symbol)symIter.next();
            this.getSymbolIndex().put(sym.getSymbolCode(), sym);
            this.getSymbolList().add(sym);
         }
      }

      // Trades load after every symbol is in place, and only then do the pending tasks run.
      TradeLoader.getInstance().loadAllTrades();
      this.markReady();
   }

   /**
    * The symbol must already carry its new code. Only the map key moves; the list position stays
    * the same.
    */
   public void renameSymbol(Symbol symbol, String oldSymbolCode) {
      synchronized (this) {
         this.getSymbolIndex().remove(oldSymbolCode);
         this.getSymbolIndex().put(symbol.getSymbolCode(), symbol);
      }

   }

   protected synchronized void markReady() {
      // The task is cleared before it runs, so it runs once. It runs on the loading thread while
      // this object's lock is held.
      this.ready = true;
      if (this.pendingTask != null) {
         Runnable task = this.pendingTask;
         this.pendingTask = null;
         task.run();
      }

   }

   // Runs the task now if loading has finished, otherwise queues it after any earlier pending tasks.
   public synchronized void whenReady(Runnable task) {
      if (this.ready) {
         task.run();
      } else if (this.pendingTask != null) {
         Runnable oldpending = this.pendingTask;
         // Chains onto the existing task. Queuing A and then B gives a pending task that runs A
         // and then B.
         this.pendingTask = () -> {
            runInOrder(oldpending, task);
         };
      } else {
         this.pendingTask = task;
      }

   }

   public void setSymbolIndex(HashMap symbolIndex) {
      this.symbolIndex = symbolIndex;
   }

   public Symbol getAt(int i) {
      return (Symbol)this.getSymbolList().get(i);
   }

   public boolean contains(Symbol sym) {
      // Membership is decided by symbol code, not by object identity.
      return this.getSymbolIndex().get(sym.getSymbolCode()) != null;
   }

   public boolean containsKey(String s) {
      return this.getSymbolIndex().get(s) != null;
   }
}
