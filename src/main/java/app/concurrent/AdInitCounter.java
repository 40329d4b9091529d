package app.concurrent;

/**
 * A count that callers set, count down from other threads, and wait on until it reaches zero.
 */
public class AdInitCounter {
   private int count;

   public synchronized void setCount(int count) {
      this.count = count;
      if (count <= 0) notifyAll();
   }

   public synchronized void countDown() {
      if (count > 0 && --count == 0) notifyAll();
   }

   public synchronized void await() throws InterruptedException {
      while (count > 0) wait();
   }
}
