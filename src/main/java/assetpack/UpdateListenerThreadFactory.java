/*
 * One shared instance, reachable only through INSTANCE, gives every thread it creates the same
 * name, UpdateListenerExecutor.
 */
package assetpack;

import java.util.concurrent.ThreadFactory;

public final class UpdateListenerThreadFactory implements ThreadFactory {
  public static final UpdateListenerThreadFactory INSTANCE = new UpdateListenerThreadFactory();

  private UpdateListenerThreadFactory() {}

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, "UpdateListenerExecutor");
  }
}
