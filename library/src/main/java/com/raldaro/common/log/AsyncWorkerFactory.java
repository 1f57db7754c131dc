/*
 * Builds the worker that drains an asynchronous target's queue; DEFAULT is single-threaded.
 */
package com.raldaro.common.log;

public interface AsyncWorkerFactory {
	
	public AsyncWorkerFactory DEFAULT = new SingleThreadedWorkerFactory();
		
	public AbstractAsyncWorker createWorker(AsynchronousLogTarget target);	
	
}
