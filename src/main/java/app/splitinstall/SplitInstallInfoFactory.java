/*
 * Wraps a FeedWorkerPool whose get returns a Context and returns a new SplitInstallInfo on every
 * get call.
 */
package app.splitinstall;

import android.content.Context;

import common.FeedWorkerPool;

public final class SplitInstallInfoFactory
    implements FeedWorkerPool {
  private final FeedWorkerPool delegate;

  public SplitInstallInfoFactory(FeedWorkerPool delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Object get() {
    // The delegate's value must be a Context, or the cast throws.
    return new SplitInstallInfo((Context) delegate.get());
  }
}
