package com.raldaro.common.diagnostic;

import java.io.PrintStream;

/**
 * Used to enable a product or subsystem to provide debugging information specific
 * to that product.  This can then be dumped automatically or through an
 * explicit action from within the product.
 *
 */
public interface SnapshotProvider
{
    /**
     * This method should be supplied with an implementation that emits debugging
     * information on the output stream provided as an argument.
    */
    void diagnosticSnapshot(PrintStream s);
}
