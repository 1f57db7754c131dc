package com.raldaro.common.support;

/**
 * A source of support bundle data. A Bundle asks each enabled collector for its data; a collector
 * is either a {@link DataCollector}, which writes one file, or a {@link FileCollector}, which fills
 * a directory.
 */
public interface Collector
{
	/**
	 * @return a human readable name for this collector, used in the bundle log and bundle info
	 */
	String getCollectorName();

	/**
	 * @return the path, relative to the bundle directory, where this collector's data goes, or null
	 *         to use the collector's simple class name
	 */
	String getSuggestedLocation();

	/**
	 * @return true if this collector should run on this system
	 */
	boolean enabled();
}
