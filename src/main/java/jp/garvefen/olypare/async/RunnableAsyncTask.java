/*
 * Runs doInBackground once on an ExecutorService and delivers the outcome on a Handler's thread.
 * executeOnExecutor moves the status from PENDING to RUNNING, calls onPreExecute on the caller's
 * thread and submits the worker. The worker runs doInBackground and sends its result through
 * postResult. InternalHandler then calls finish, which chooses onCancelled or onPostExecute and
 * sets FINISHED. mTaskInvoked lets only one of the worker and cancel post a result. By default
 * every task and plain Runnable shares one single-thread executor, so they run one after another.
 */
package jp.garvefen.olypare.async;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 非同期タスクを実行するための抽象クラスです。
 *
 * Progress keeps the type parameters of the AsyncTask form the subclasses use; no progress is published.
 */
public abstract class RunnableAsyncTask<Params, Progress, Result> {

	private static final String TAG = "RunnableAsyncTask";
	
	/**
	 * Names each thread it creates "AsyncTask #n", with n counting up from 1 across every thread
	 * made by this shared factory.
	 */
	private static final ThreadFactory mThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
		}
	};

	/**
	 * 単一スレッドのExecutorServiceです。
	 */
	public static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor(mThreadFactory);
	
	private static final ExecutorService sDefaultExecutor = SINGLE_THREAD_EXECUTOR;
	
	private static final int MESSAGE_POST_RESULT = 0x1;

	/**
	 * postResult passes one value, so data has length 1 even when the result is null, which the
	 * data[0] read in handleMessage relies on.
	 */
	private static class AsyncResult {
		final RunnableAsyncTask task;
		final Object[] data;

		AsyncResult(RunnableAsyncTask task, Object... data) {
			this.task = task;
			this.data = data;
		}
	}
	
	/**
	 * One handler on the main looper, shared by all tasks and created lazily in getMainHandler.
	 */
	private static InternalHandler sHandler;
	
	Handler mHandler;
	
	private final TaskWorker mWorker;
	/**
	 * Set by cancel, or when doInBackground throws, so finish reports either case through
	 * onCancelled.
	 */
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/**
	 * Whichever of the worker and cancel flips this first is the one that posts a result, so
	 * finish runs at most once.
	 */
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	/**
	 * 非同期処理のステータスを表す列挙型
	 */
	public enum Status {
		/**
		 * 処理が実行されていない状態
		 */
		PENDING,
		/**
		 * 処理中
		 */
		RUNNING,
		/**
		 * 処理が完了した状態
		 */
		FINISHED,
	}
	
	private Status mStatus = Status.PENDING;
	/**
	 * executeOnExecutor writes params just before submit, and call reads them on the executor
	 * thread.
	 */
	private static abstract class TaskWorker implements Callable<Object> {
		Object[] params;
	}

	private Future<?> mFuture;
	
	private static class InternalHandler extends Handler {
		public InternalHandler(Looper looper) {
			super(looper);
		}

		@SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
		@Override
		public void handleMessage(Message msg) {
			// The message carries its task, so one static handler can call finish on the right
			// instance.
			AsyncResult result = (AsyncResult) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				// There is only one result
				result.task.finish(result.data[0]);
				break;
			}
		}
	}

	/**
	 * メインルーパーに関連付けられたハンドラで RunnableAsyncTask のインスタンスを初期化します。
	 */
	public RunnableAsyncTask() {
		this(null);
	}

	/**
	 * 指定された Looper で RunnableAsyncTask のインスタンスを初期化します。
	 * 
	 * @param looper 実行Looper。null の場合はメインルーパーを使用します。
	 */
	public RunnableAsyncTask(Looper looper) {
		// A null looper or the main looper reuses the shared main handler; any other looper gets
		// its own InternalHandler.
		mHandler = (looper == null || looper == Looper.getMainLooper()) ?
				getMainHandler() : new InternalHandler(looper);

		mWorker = new TaskWorker() {
			@Override
			public Object call() {
				// If cancel already claimed the task, the worker returns without running
				// doInBackground or posting, because cancel has posted null itself.
				if (!mTaskInvoked.compareAndSet(false, true)) {
					return null;
				}
				Result result = null;
				try {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					result = doInBackground((Params[]) params);
					Binder.flushPendingCommands();
				} catch (Throwable tr) {
					// A throwing doInBackground counts as cancelled, and the throwable is rethrown
					// into the Future.
					mCancelled.set(true);
					throw tr;
				} finally {
					// Posting in finally means the handler still gets a callback after a throw,
					// with result still null, so onCancelled runs.
					postResult(result);
				}
				return result;
			}
		};

	}

	/**
	 * Runnable オブジェクトをデフォルトの Executor上で実行します。
	 * 
	 * @param runnable 任意のRunnable
	 */
	public static void execute(Runnable runnable) {
		sDefaultExecutor.execute(runnable);
	}

	/**
	 * The class lock ensures that concurrent constructors share a single main handler.
	 */
	private static Handler getMainHandler() {
		synchronized (RunnableAsyncTask.class) {
			if (sHandler == null) {
				sHandler = new InternalHandler(Looper.getMainLooper());
			}
			return sHandler;
		}
	}

	private Handler getHandler() {
		return mHandler;
	}

	private Result postResult(Result result) {
		Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
				new AsyncResult(this, result));
		message.sendToTarget();
		return result;
	}

	/**
	 * 非同期タスクの実行によって実際に達成したい処理を実装します。
	 * 
	 * @param params
	 *            非同期タスクのためにパラメータクラスの型を設定します。
	 * @return 実行結果を返します。
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * doInBackground(Params...) が実行される前に、タスクを実行したスレッド上で呼び出されます。
	 */
	protected void onPreExecute() {
	}

	/**
	 * doInBackground(Params...) の後、ハンドラのスレッド上で呼び出されます。
	 * 
	 * @param result doInBackground(Params...) の返値
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * キャンセルされた後、ハンドラのスレッド上で呼び出されます。
	 */
	protected void onCancelled() {
	}

	/**
	 * このタスクをキャンセルします
	 * 
	 * @param mayInterruptIfRunning 実行中のタスクに割り込んだり停止しようとするなら true、
	 *                                開始される前のタスクのみキャンセルするなら false。
	 * @return キャンセルが成功した場合 true、失敗した場合（正常にキャンセルされていない場合など） false。
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		// With no Future yet, because the task was never executed, cancel only sets the flag and
		// reports true, and a later executeOnExecutor then returns null.
		boolean cancelled = (mFuture == null) || mFuture.cancel(mayInterruptIfRunning);
		// If the Future was cancelled before the worker started, call never runs, so cancel posts
		// null to get onCancelled delivered. If the worker has already claimed mTaskInvoked, the
		// worker's finally posts instead.
		if (mFuture != null && cancelled && mTaskInvoked.compareAndSet(false, true)) {
			postResult(null);
		}
		return cancelled;
	}

	/**
	 * 非同期タスクを最後まで実行する前に処理をキャンセルしたかどうかを返します。
	 * 
	 * @return タスクがキャンセルされた場合 true、そうでない場合 false。
	 */
	public boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Runs on the handler thread. A cancelled task gets onCancelled and never onPostExecute, even
	 * if doInBackground returned a value.
	 */
	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled();
		} else {
			onPostExecute(result);
		}
		mStatus = Status.FINISHED;
	}
    
	/**
	 * デフォルトの Executor を使用して非同期タスクを実行します。
	 * 
	 * @param params 非同期タスクのためにパラメータクラスの型を設定します。
	 * @return 当オブジェクトを返します。
	 */
	public final RunnableAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(sDefaultExecutor, params);
	}

	/**
	 * 指定された ExecutorService を使用して非同期タスクを実行します。
	 * 
	 * @param exec タスクを実行する ExecutorService。
	 * @param params 非同期タスクのためにパラメータクラスの型を設定します。
	 * @return 当オブジェクトを返します。キャンセル済みの場合は null を返します。
	 */
	public final RunnableAsyncTask<Params, Progress, Result> executeOnExecutor(ExecutorService exec,
			Params... params) {
		// A task cancelled before it is executed returns null here without running, and its status
		// stays PENDING.
		if (isCancelled())
			return null;
		
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task:"
						+ " the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed "
						+ "(a task can be executed only once)");
			}
		}

		// The status changes before onPreExecute, so any second execute, even one made from inside
		// onPreExecute, throws.
		mStatus = Status.RUNNING;

		onPreExecute();

		mWorker.params = params;
		// The Future is kept so that cancel can stop the submitted worker.
		mFuture = exec.submit(mWorker);
		return this;
	}

	/**
	 * 非同期タスクのステータスを取得します。
	 * 
	 * @return 非同期タスクのステータス
	 */
	public Status getStatus() {
		return mStatus;
	}
}
