/*
 * Base for derivations fed by the threading bean: fixes the source name to
 * java.lang:type=Threading and keeps a ThreadMXBean, the platform one unless another is passed.
 */
package com.raldaro.common.management;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

abstract class ThreadMXBeanDerivation extends Derivation
{
	protected final ThreadMXBean mThreadMXBean;
	
	protected ThreadMXBeanDerivation()
	{
		this(ManagementFactory.getThreadMXBean());
	}
	
	protected ThreadMXBeanDerivation(ThreadMXBean threadMXBean)
	{
		super("java.lang:type=Threading");
		mThreadMXBean = threadMXBean;
	}
}
