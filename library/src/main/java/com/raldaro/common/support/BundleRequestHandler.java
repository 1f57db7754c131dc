package com.raldaro.common.support;

/**
 * Registered with the {@link BundleManager}, which calls it when a support bundle is requested.
 */
public interface BundleRequestHandler
{
	/**
	 * Create a support bundle.
	 * 
	 * @throws Throwable if the bundle can not be created
	 */
	void generateBundle() throws Throwable;
}
