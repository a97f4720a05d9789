/*
 * Builds six named single-thread executors inside a lazily created singleton. Only execute()
 * exposes one of them, the shared-preferences executor. Each executor runs its queued tasks one at
 * a time on one non-daemon, maximum-priority thread, which is discarded after three idle seconds.
 * After each task, the executor unwraps the result of submitted tasks so that exceptions thrown
 * inside them are logged instead of being silently lost in the Future.
 */
package com.here.chat.common.support;

import com.daltavia.utils.DaltaviaLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

  private static final String tag = ThreadPoolManager.class.getSimpleName();
  private ExecutorService simpleTaskPool;
  private ExecutorService loginTaskPool;
  private ExecutorService sharePreferencesExecutor;
  private ExecutorService shareExecutor;
  private ExecutorService initExecutor;
  private ExecutorService friendsDataInitExecutor;

  private ThreadPoolManager() {
    // Every pool uses an unbounded queue with the PoolExecutor limits. Tasks sent to the same pool
    // therefore run strictly in submission order, while separate pools run in parallel with each
    // other.
    this.simpleTaskPool = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("SimpleTaskPool"));

    this.loginTaskPool = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("LoginTaskPool"));

    this.sharePreferencesExecutor = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(),
        new NamedThreadFactory("SharePreferencesExecutor"));

    this.shareExecutor = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("ShareExecutor"));

    this.initExecutor = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("InitExecutor"));

    friendsDataInitExecutor = new PoolExecutor(TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(),
        new NamedThreadFactory("mFriendsDataInitExecutor"));
  }

  public static ThreadPoolManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public final void execute(Runnable runnable) {
    // submit() wraps the runnable in a FutureTask. That wrapper is what lets afterExecute find and
    // log its exception. The returned Future is dropped, so callers cannot cancel the task or wait
    // for it.
    this.sharePreferencesExecutor.submit(runnable);
  }

  private static final class InstanceHolder {
    private static ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private InstanceHolder() {
    }
  }

  private final class NamedThreadFactory implements ThreadFactory {

    private final ThreadGroup group;
    private final String namePrefix;
    /**
     * Created per factory, so poolNumber is always 1 when the prefix is built. The first thread of
     * the simple pool is named SimpleTaskPool-1-thread-1, and the next one to be created takes
     * number 2.
     */
    private final AtomicInteger poolNumber = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    NamedThreadFactory(String tag) {
      SecurityManager securityManager = System.getSecurityManager();
      this.group =
          securityManager != null ? securityManager.getThreadGroup()
              : Thread.currentThread().getThreadGroup();
      this.namePrefix = tag + "-" + this.poolNumber.getAndIncrement() + "-thread-";
    }

    @Override
    public final Thread newThread(Runnable r) {
      // A stack size of 0 lets the VM choose its default.
      Thread thread =
          new Thread(this.group, r,
              this.namePrefix + this.threadNumber.getAndIncrement(),
              0L);
      // Threads inherit daemon status from the creating thread; this forces non-daemon.
      if (thread.isDaemon()) {
        thread.setDaemon(false);
      }

      thread.setPriority(Thread.MAX_PRIORITY);
      return thread;
    }
  }

  private static final class PoolExecutor extends ThreadPoolExecutor {

    public PoolExecutor(TimeUnit unit, BlockingQueue<Runnable> queue,
        ThreadFactory factory) {
      // Core size 0 with an unbounded queue still starts one worker when none is alive. The
      // maximum of 1 is never exceeded, because the queue never reports itself full. That worker
      // ends after 3 idle time units, which are seconds for every pool built here.
      super(0, 1, 3L, unit, queue,
          factory);
    }

    @Override
    protected final void afterExecute(Runnable runnable, Throwable throwable) {
      super.afterExecute(runnable, throwable);
      // Only tasks queued through submit() are Futures, and a FutureTask captures its own
      // exception rather than passing it in throwable. get() on a finished task rethrows that
      // failure as ExecutionException, and its cause is logged. Interruption and cancellation are
      // ignored.
      if (runnable != null && runnable instanceof Future) {
        Future future = (Future) runnable;
        if (future.isDone()) {
          try {
            future.get();
          } catch (InterruptedException e) {
          } catch (ExecutionException e) {
            DaltaviaLog.error(tag, "exception occured. runnalbe:" + runnable.toString());
            DaltaviaLog.logException(tag, e.getCause());
          } catch (CancellationException e) {
          } catch (Exception e) {
            DaltaviaLog
                .error(tag, "exception occured. runnalbe:" + runnable.toString());
            DaltaviaLog.logException(tag, e);
          }
        }
      }

    }

  }
}
