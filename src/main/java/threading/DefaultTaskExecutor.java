/*
 * Pairs a Handler on the main looper, exposed both as an Executor and through postToMainThread,
 * with a SerialExecutor built around the executor passed to the constructor.
 */
package threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import work.runner.SerialExecutor;

public class DefaultTaskExecutor implements TaskExecutor {

	private final SerialExecutor serialExecutor;

	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Executes tasks on the UI thread. */
	private final Executor mainExecutor = new Executor() {
		@Override
		public void execute(Runnable command) {
			mainHandler.post(command);
		}
	};

	 /**
	  * Each instance wraps the given executor in its own new SerialExecutor, which
	  * getSerialExecutor then returns.
	  */
	 public DefaultTaskExecutor(Executor executor) {
		this.serialExecutor = new SerialExecutor(executor);
	}

	/** {@inheritDoc} */
	@Override
	public Executor getMainExecutor() {
		return mainExecutor;
	}

	/** {@inheritDoc} */
	@Override
	public void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/** {@inheritDoc} */
	@Override
	public SerialExecutor getSerialExecutor() {
		return serialExecutor;
	}
}
