/*
 * Mutable holder that pairs a Symbol with an index and a count, and also keeps an items list that
 * callers set. Getters expose only the symbol, index and count.
 */
package app.feed;

import java.util.ArrayList;

public class ListEntry {
   private ArrayList items;
   private Symbol symbol;
   private int index;
   private int count;

   public int getIndex() {
      return this.index;
   }

   public int getCount() {
      return this.count;
   }

   public Symbol getSymbol() {
      return this.symbol;
   }

   public void setItems(ArrayList items) {
      this.items = items;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public void setSymbol(Symbol symbol) {
      this.symbol = symbol;
   }
}
