/*
 * Implements an Ant task that feeds source files to a LogMessageCatalogGenerator and writes the
 * generator's dump to a destination file. Ant first fills the task's state through the adders, the
 * create methods and setDest. Nested include and exclude elements become Pattern objects, kept in
 * declaration order. When execute runs, they are compiled into a slash-delimited ResourceList and
 * passed to the generator's constructor. Every fileset is then scanned, then every file list, and
 * finally the output is written.
 */
package com.raldaro.common.tools.log.ant;

import com.raldaro.common.tools.log.LogMessageCatalogGenerator;
import com.raldaro.common.util.PatternList;
import com.raldaro.common.util.TokenizedPrefixMap;
import com.raldaro.common.util.regexp.Regexp;
import com.raldaro.common.util.regexp.RegexpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileList;
import org.apache.tools.ant.types.FileSet;

public final class LogMessageCatalogAntTask extends Task {
    private final Collection<FileSet> mFileSets = new ArrayList<FileSet>(1);
    private final Collection<FileList> mFileLists = new ArrayList<FileList>(1);
    /**
     * Each pattern is added in the order its element was declared, and makeBuilder appends them to
     * the builder in that same order.
     */
    private final Collection<Pattern> mPatterns = new ArrayList<Pattern>();
    private File mDestFile;

    public void addFileSet(FileSet fileSet) {
        mFileSets.add(fileSet);
    }

    public void addFileList(FileList fileList) {
        mFileLists.add(fileList);
    }

    /**
     * The Pattern is registered before Ant configures it, so its later setPattern and setRegex
     * calls are still seen when execute builds the ResourceList.
     */
    public Pattern createInclude() {
        Pattern p = new Pattern(true);
        mPatterns.add(p);
        return p;
    }

    public Pattern createExclude() {
        Pattern p = new Pattern(false);
        mPatterns.add(p);
        return p;
    }

    public void setDest(File destFile) {
        mDestFile = destFile;
    }

    public void execute() throws BuildException {
        // The patterns are read here rather than in the create methods, so their final settings
        // are used.
        LogMessageCatalogGenerator gen = new LogMessageCatalogGenerator(new ResourceList(mPatterns));
        for (FileSet fileSet : mFileSets) {
            // The names are relative to the fileset's directory and are joined to it in
            // processFileNames.
            String[] relFileNames = fileSet.getDirectoryScanner(getProject()).getIncludedFiles();
            File baseDir = fileSet.getDir(getProject());
            try {
                processFileNames(gen, baseDir, relFileNames);
            } catch (Exception ex) {
                // Any scan failure stops the remaining sources from being processed, and the
                // destination file is not written.
                throw new BuildException(ex);
            }
        }
        for (FileList fileList : mFileLists) {
            String[] relFileNames = fileList.getFiles(getProject());
            File baseDir = fileList.getDir(getProject());
            try {
                processFileNames(gen, baseDir, relFileNames);
            } catch (Exception ex) {
                throw new BuildException(ex);
            }
        }
        // The output is written only after every source has been scanned.
        try {
            FileOutputStream fos = new FileOutputStream(mDestFile);
            try {
                PrintWriter pw = new PrintWriter(fos);
                gen.dump(pw);
                // Closing the writer flushes its buffered output. The finally block still closes
                // the stream if dump throws.
                pw.close();
            } finally {
                fos.close();
            }
        } catch (IOException ex) {
            throw new BuildException(ex);
        }
    }

    private static void processFileNames(
        LogMessageCatalogGenerator gen,
        File baseDir,
        String[] relFileNames
    ) throws Exception {
        for (String fileString : relFileNames) {
            // Files are scanned in the order the scanner or list returned them.
            gen.scan(new File(baseDir, fileString));
        }
    }

    public static final class Pattern {
        private final boolean mInclude;
        private String mPattern;
        /**
         * The default is false, which passes true as appendPattern's second argument.
         */
        private boolean mRegex;

        private Pattern(boolean include) {
            mInclude = include;
        }

        public void setPattern(String pattern) {
            mPattern = pattern;
        }

        public void setRegex(boolean regex) {
            mRegex = regex;
        }

        private void appentToBuilder(ResourceList.Builder builder) {
            builder.appendPattern(mPattern, !mRegex, mInclude);
        }
    }

    private static final class ResourceList extends PatternList {
        public ResourceList(Collection<Pattern> patterns) {
            // '/' is the path delimiter, matching the delimiter the Builder uses.
            super("ResourceList", makeBuilder(patterns), '/');
        }

        private static Builder makeBuilder(Collection<Pattern> patterns) {
            Builder builder = new Builder();
            for (Pattern p : patterns) {
                p.appentToBuilder(builder);
            }
            return builder;
        }

        /**
         * Builders created by PatternList itself are also of this subclass, so they get the same
         * path-trailer handling.
         */
        protected RegexpElementBuilder createBuilder() {
            return new Builder();
        }

        private static class Builder extends RegexpElementBuilder {
            Builder() {
                super('/');
            }

            @Override
            protected void appendPrefixPattern(
                String pattern,
                TokenizedPrefixMap map,
                Object element
            ) {
                //  TokenizedPrefixMap does not match for a path trailer.  Make it do so.
                if (!pattern.endsWith("/")) {
                    // For example, "com/foo/Bar" gives lastDelim 7, the prefix "com/foo/" and the
                    // regex "^Bar($|/)". That regex matches "Bar" or "Bar/x" but not "Barx". With
                    // no slash, lastDelim is -1, the prefix is "" and the whole pattern becomes
                    // the regex.
                    int lastDelim = pattern.lastIndexOf('/');
                    String suffix = pattern.substring(lastDelim + 1);
                    suffix = "^" + RegexpUtil.escapeRegexpCharacters(suffix);
                    suffix += "($|/)";
                    pattern = pattern.substring(0, lastDelim + 1);    // Include the slash.
                    map.put(pattern, new Regexp(suffix), element);
                } else {
                    // A pattern ending in '/' is stored unchanged as a directory prefix.
                    map.put(pattern, element);
                }
            }
        }
    }
}
