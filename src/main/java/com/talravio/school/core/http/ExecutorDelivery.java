/*
 * Hands a result to its request on the Handler's thread; with a main-looper handler, deliver runs
 * on the main thread, as Request expects.
 */
package com.talravio.school.core.http;

import android.os.Handler;

/**
 * 在指定Handler的线程上交付结果.
 */
public class ExecutorDelivery implements Delivery {

	private final Handler handler;

	public ExecutorDelivery(Handler handler) {
		this.handler = handler;
	}

	@Override
	public <T> void post(final Request<T> request, final Result<T> result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs later, in the Handler's queue order, not before post returns.
				request.deliver(result);
			}
		});
	}
}
