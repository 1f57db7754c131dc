package com.raldaro.common.support;

import java.io.File;

/**
 * A {@link Collector} that writes any number of files into a directory of the bundle.
 */
public interface FileCollector extends Collector
{
	/**
	 * Write this collector's files.
	 * 
	 * @param dir existing directory to write the files into
	 * @param logger logger for messages about the collection
	 * @throws Exception if the data can not be collected
	 */
	void collect(File dir, Logger logger) throws Exception;
}
