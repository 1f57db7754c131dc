package com.raldaro.common.support;

import java.io.OutputStream;

/**
 * A {@link Collector} that writes its data to a single file of the bundle.
 */
public interface DataCollector extends Collector
{
	/**
	 * Write this collector's data. The stream belongs to the caller and is not closed here.
	 * 
	 * @param output stream to write the data to
	 * @param logger logger for messages about the collection
	 * @throws Exception if the data can not be collected
	 */
	void collect(OutputStream output, Logger logger) throws Exception;
}
