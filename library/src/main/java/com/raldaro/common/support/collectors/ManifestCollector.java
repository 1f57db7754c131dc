/*
 * Lists every file under a root directory, one line per file, for a support bundle. The
 * constructor builds a DirectoryWalker rooted there with an include pattern of "*". addExclude
 * narrows that same walker. collect asks the walker for its included entries and prints them in
 * the order returned. Permission, ownership and symlink details are added only when NativeFile
 * reported itself enabled at construction time.
 */
package com.raldaro.common.support.collectors;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.support.DataCollector;
import com.raldaro.common.support.Logger;
import com.raldaro.common.support.utils.DirectoryWalker;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ManifestCollector implements DataCollector {
    /**
     * Timestamps come out in ISO-8601 style in local time, with the zone as a numeric offset such
     * as +0000.
     */
    public final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private final File mRootDir;
    private final String mName;
    private final boolean mHaveNative;
    private final DirectoryWalker mWalker;

    public ManifestCollector(final File rootDir, final String name) {
        mRootDir = rootDir;
        mName = name;
        // Read once here, so a later change in native support does not affect this instance.
        mHaveNative = NativeFile.isEnabled();
        mWalker = new DirectoryWalker(mRootDir);
        mWalker. addInclude("*");
    }

    public void collect(final OutputStream output, final Logger logger) throws Exception {

        // The PrintStream is neither closed nor flushed here, so the caller's stream stays open.
        final PrintStream stream = new PrintStream(output);

        stream.println("Manifest for " + mRootDir.getAbsolutePath() + "\n");

        final List files = mWalker.getIncludedFiles();
        final Iterator it = files.iterator();

        while (it.hasNext()) {
            final DirectoryWalker.Entry entry = (DirectoryWalker.Entry) it.next();

            NativeFile n = null;

            if (mHaveNative) {
                n = new NativeFile(entry.getFile());
            }

            // A native line reads: permissions, ownership, timestamp, padded size, relative name.
            // Without native support, only the last three fields appear.
            if (n != null) {
                stream.print(n.getPermissionsAsText());
                stream.print("  ");
                stream.print(n.getOwnership());
                stream.print("  ");
            }

            stream.print(DATE_FORMAT.format(new Date(entry.getFile().lastModified())));
            stream.print("  ");

            {
                final long length = entry.getFile().length();
                final String length_text = Long.toString(length, 10);

                stream.print(length_text);

                // Pads the decimal size to a 16-character column so names line up. A size of 1234
                // is followed by 12 spaces. A size with 16 or more digits gets no padding, because
                // the loop starts at zero or below.
                int padding = 16 - length_text.length();

                while (padding-- > 0) {
                    stream.append(' ');
                }
            }

            stream.print(entry.getRelativeName());

            // The symlink target is printed only with native support, since plain File gives no
            // symlink information here.
            if (n != null && n.isSymlink()) {
                stream.append(" -> ");
                stream.append(n.getSymlink());
            }

            stream.print("\n");
        }
    }

    public boolean enabled() {
        return true;
    }

    public String getCollectorName() {
        // The name still describes the collector when the root is null.
        if (mRootDir == null) {
            return "Badly configured manifest collector (" + mName + "), null root directory";
        }

        return mName + " manifest collector (" + mRootDir.getAbsolutePath() + ")";
    }

    public String getSuggestedLocation() {
        // The path is built with a literal slash. A name of "server" gives "manifests/server".
        return "manifests/" + mName;
    }

    public void addExclude(final String pattern) {
        mWalker.addExclude(pattern);
    }

}
