/*
 * One shared instance, reachable only through INSTANCE, gives every thread it creates the same
 * name, AssetPackBackgroundExecutor.
 */
package assetpack;

import java.util.concurrent.ThreadFactory;

public final class AssetPackThreadFactory implements ThreadFactory {
  public static final AssetPackThreadFactory INSTANCE = new AssetPackThreadFactory();

  private AssetPackThreadFactory() {}

  @Override
  public Thread newThread(Runnable runnable) {
    return new Thread(runnable, "AssetPackBackgroundExecutor");
  }
}
