/*
 * Re-exposes the util jar enumerator and its three listener interfaces under the test package,
 * adding no behaviour of its own.
 */
package com.raldaro.common.test;

import java.io.InputStream;

/**
 * Enumerates the contents of Jar streams and
 * calls a {@link Listener} method for each entry.
 */
public class RecursiveJarEntryEnumerator
        extends com.raldaro.common.util.RecursiveJarEntryEnumerator {

    public interface Listener extends com.raldaro.common.util.RecursiveJarEntryEnumerator.Listener {
    }

    public interface ClassListener
            extends com.raldaro.common.util.RecursiveJarEntryEnumerator.ClassListener {
    }

    public interface RecursiveListener
            extends com.raldaro.common.util.RecursiveJarEntryEnumerator.RecursiveListener {
    }

    /**
     * This package's Listener extends the parent's, so the listener and stream pass unchanged to
     * the parent constructor.
     */
    public RecursiveJarEntryEnumerator(RecursiveJarEntryEnumerator.Listener listener,
                                       InputStream jarFileData) {
        super(listener, jarFileData);
    }
}
