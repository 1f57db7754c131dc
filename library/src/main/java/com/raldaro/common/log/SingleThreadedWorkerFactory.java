/*
 * Gives each asynchronous target its own single-threaded worker.
 */
package com.raldaro.common.log;

public class SingleThreadedWorkerFactory implements AsyncWorkerFactory {

	public AbstractAsyncWorker createWorker(AsynchronousLogTarget target) {
		return new SingleThreadedAsyncWorker(target);
	}

}
