/*
 * An Executor extended with an isMainThread query for implementers to answer.
 */
package threading;

import java.util.concurrent.Executor;

public interface Dispatcher extends Executor {
  boolean isMainThread();
}
