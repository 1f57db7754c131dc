package com.raldaro.common.support;

/**
 * Interface that allows progress information to be returned from the bundle creation process.
 */
public interface BundleProgressListener
{
	/**
	 * This method is called as soon as the bundle creation work is started.
	 */
	void started();
	
	/**
	 * This method is called when the bundle creation work is completed.
	 * 
	 * @param successful true if the bundle was created successfully, false if there was
	 *        an error creating the bundle
	 */
	void finished(boolean successful);
	
	/**
	 * Return information about how much work has been completed.
	 * 
	 * @param stage current stage of completion. 0 means that no work has been completed.
	 * @param maxStage highest stage number that will be reached during the bundle creation process.
	 *        The value of stage will range from 0 to maxStage (zero based counting).
	 *        
	 *        If stage does not reach maxStage before finished() is called, something
	 *        went wrong.
	 */
	void progessUpdate(int stage, int maxStage);
}
