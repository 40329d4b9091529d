/*
 * Each call to get builds a new single-thread executor whose thread comes from
 * UpdateListenerThreadFactory, passes it to InstanceChecks.check and returns it.
 */
package assetpack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import provider.FeedWorkerPool;
import provider.InstanceChecks;

public final class UpdateListenerExecutorSupplier implements FeedWorkerPool {
  @Override
  public Object get() {
    ExecutorService executorService =
        Executors.newSingleThreadExecutor(UpdateListenerThreadFactory.INSTANCE);
    InstanceChecks.check(executorService);
    return executorService;
  }
}
