/*
 * Shares one process-wide executor that runs submitted tasks on a fixed pool of background
 * threads; callers get it through getInstance and pass work to execute.
 */
package com.galrovel.zplayads;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
  private static TaskExecutor instance = new TaskExecutor();
  // Background pool of four worker threads
  private Executor executor = Executors.newFixedThreadPool(4);
  private final Handler handler = new Handler();

  private TaskExecutor() {
  }

  public static TaskExecutor getInstance() {
    return instance;
  }

  public void execute(Runnable runnable) {
    // With all four threads busy, new tasks wait in the pool's queue.
    executor.execute(runnable);
  }
}
