/*
 * A fixed-size pool with an unbounded queue: tasks beyond the thread count wait in line.
 */
package com.talravio.school.core.http;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 执行网络请求的线程池. Idle threads end after 30 s.
 */
public class DispatcherPool extends ThreadPoolExecutor {

	public DispatcherPool(int threads) {
		super(threads, threads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// Even core threads end after 30 s idle, so an unused pool holds no threads; new ones
		// start with the next task.
		allowCoreThreadTimeOut(true);
	}
}
