package com.raldaro.common.support.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the files below a root directory whose relative names match an include glob and no
 * exclude glob. In a glob, '*' matches any text, '/' included, so "*" finds every file in every
 * subdirectory; '?' matches one character. Relative names are matched with '/' as separator.
 */
public class DirectoryWalker {
	private final File mRoot;
	private final List mIncludes = new ArrayList();
	private final List mExcludes = new ArrayList();

	public DirectoryWalker(File root) {
		mRoot = root;
	}

	public void addInclude(String glob) {
		mIncludes.add(toPattern(glob));
	}

	public void addExclude(String glob) {
		mExcludes.add(toPattern(glob));
	}

	/**
	 * @return a List of {@link Entry}, one per matching file, in name order within each directory
	 */
	public List getIncludedFiles() {
		List result = new ArrayList();
		walk(mRoot, "", result);
		return result;
	}

	private void walk(File dir, String prefix, List result) {
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);
			String relative = prefix + names[i];
			if (file.isDirectory()) {
				walk(file, relative + File.separator, result);
			} else if (matches(mIncludes, relative) && !matches(mExcludes, relative)) {
				result.add(new Entry(file, relative));
			}
		}
	}

	private static boolean matches(List patterns, String relative) {
		String name = relative.replace(File.separatorChar, '/');
		Iterator it = patterns.iterator();
		while (it.hasNext()) {
			if (((Pattern) it.next()).matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static Pattern toPattern(String glob) {
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/**
	 * One file found by the walker, with its name relative to the root directory.
	 */
	public static class Entry {
		private final File mFile;
		private final String mRelativeName;

		Entry(File file, String relativeName) {
			mFile = file;
			mRelativeName = relativeName;
		}

		public File getFile() {
			return mFile;
		}

		public String getRelativeName() {
			return mRelativeName;
		}
	}
}
