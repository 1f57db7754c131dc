package com.raldaro.common.support;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.support.collectors.AIXSystemCollector;
import com.raldaro.common.support.collectors.BundleInfo;
import com.raldaro.common.support.collectors.HPUXSystemCollector;
import com.raldaro.common.support.collectors.HostUtilsCollector;
import com.raldaro.common.support.collectors.JvmInfoCollector;
import com.raldaro.common.support.collectors.LauncherCollector;
import com.raldaro.common.support.collectors.LinuxSystemCollector;
import com.raldaro.common.support.collectors.PlatformInfoCollector;
import com.raldaro.common.support.collectors.SolarisSystemCollector;
import com.raldaro.common.support.collectors.WindowsCollector;
import com.raldaro.common.support.utils.DirectoryWalker;
import com.raldaro.common.support.utils.FailSafeLogManager;
import com.raldaro.common.support.utils.FailSafeLogger;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.HostUtils;
import com.raldaro.common.util.SysInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bundle is used to create a support bundle for the Java application installed on this machine.
 * 
 * A bundle is created by using registered collectors to gather information. The information
 * that is collected is stored in a temp directory that is then zipped up. For more details, see the JavaDoc for
 * the {@link Collector} interface.
 * 
 * This class is NOT thread safe! It is NOT safe to modify collector information while createBundle is running. It
 * is not safe to call createBundle more than once concurrently.
 */
public class Bundle
{
	/**
	 * The time uses hyphens instead of colons, so the formatted value can go straight into a file
	 * name. Only use this inside the synchronized block in createBundleFile.
	 */
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

	private static final String BUNDLE_BASENAME = "supportbundle-";
	private static final String BUNDLE_EXTENSION = ".zip";

	// Automatically registered collectors.
	private final Class[] mDefaultCollectors = new Class[] { JvmInfoCollector.class, WindowsCollector.class,
		LinuxSystemCollector.class, AIXSystemCollector.class, HPUXSystemCollector.class,
		SolarisSystemCollector.class, HostUtilsCollector.class, LauncherCollector.class,
		PlatformInfoCollector.class };

	private final String[] mDefaultJdk15Collectors = new String[] { "com.raldaro.common.support.collectors15.JvmThreadDumpCollector" };

	/** Name of this bundle. */
	private final String mBundleName;

	/** List of Collectors this bundle will collect from. */
	private List mCollectors;

	/**
	 * Name of the directory into which this bundle gets extracted.
	 */
	private String mDirectoryPrefix = null;

	/**
	 * Logger to which messages will be written during bundle creation.
	 */
	private final Logger mLogger;

	/**
	 * Name of the full bundle file. If this is null, the default name will be created automatically.
	 */
	private File mBundleFile = null;

	/**
	 * Create a new Bundle without the built in collectors.
	 *
	 * @param name name of the bundle
	 */
	public Bundle(String name)
	{
		this(name, false);
	}

	/**
	 * Create a new Bundle.
	 * 
	 * @param name name of the bundle. The bundle name is used to generate a temporary file/directory name;
	 *             characters that are not suitable for the filesystem are removed.
	 * @param includeDefaultCollectors add built in collectors.
	 */
	public Bundle(String name, boolean includeDefaultCollectors)
	{
		mBundleName = fixBundleName(name);
		// we don't expect a lot of collectors
		mCollectors = new ArrayList(10);

		mLogger = FailSafeLogger.get(Bundle.class);

		// BundleInfo is always registered first, whether or not default collectors are requested.
		BundleInfo bundleInfo = new BundleInfo();
		bundleInfo.setBundle(this);
		addCollector(bundleInfo);

		if (includeDefaultCollectors)
		{
			// add default collectors
			for (int i = 0; i < mDefaultCollectors.length; i++)
			{
				try
				{
					// Requires a public no-argument constructor. A failure is logged and the
					// remaining defaults are still added.
					Collector c = (Collector) mDefaultCollectors[i].newInstance();
					addCollector(c);
				}
				catch (Exception e)
				{
					mLogger.error("Could not load default collector " + mDefaultCollectors[i].getName(), e);
				}
			}

			// add default JDK 1.5 only collectors
			if (SysInfo.getJavaVersionNumber() >= 15)
			{
				for (int i = 0; i < mDefaultJdk15Collectors.length; i++)
				{
					try
					{
						// Returns null below Java 1.5, and addCollector ignores null. Only
						// BundleException is caught because load15Collector wraps every failure in
						// one.
						Collector c = load15Collector(mDefaultJdk15Collectors[i]);
						addCollector(c);
					}
					catch (BundleException be)
					{
						mLogger.error("Could not load extra collector " + mDefaultJdk15Collectors[i], be);
					}
				}
			}
		}
	}

	/**
	 * Returns the name of this bundle.
	 * 
	 * @return the name of the bundle
	 */
	public String getBundleName()
	{
		return mBundleName;
	}

	public void setBundleFile(File file)
	{
		mBundleFile = file;
		mLogger.info("Support bundle output file set to " + file);
	}

	public File getBundleFile()
	{
		return mBundleFile;
	}

	/**
	 * Add a new Collector to this bundle.
	 * 
	 * @param c new Collector to add, null is ignored.
	 */
	public void addCollector(Collector c)
	{
		if (c != null)
		{
			mCollectors.add(c);
		}
	}

	/**
	 * Gets all of the collectors registered for this bundle.
	 * 
	 * @return an un-modifiable List of Collectors
	 */
	public List getCollectors()
	{
		return Collections.unmodifiableList(mCollectors);
	}

	public boolean hasCollector(Collector c)
	{
		return mCollectors.contains(c);
	}

	/**
	 * Get all of the enabled collectors.
	 * 
	 * @return a list containing all of the enabled collectors
	 */
	private List getEnabledCollectors()
	{
		List collectors = new ArrayList();
		Iterator iter = mCollectors.iterator();
		while (iter.hasNext())
		{
			Collector c = (Collector) iter.next();
			if (!c.enabled())
			{
				continue;
			}
			collectors.add(c);
		}
		return collectors;
	}

	/**
	 * Create the bundle file. This is the same as calling {@link Bundle#createBundle(File, BundleProgressListener)} with
	 * a null BundleProgressListener.
	 * 
	 * @param destdir destination directory. The bundle will be written to a zip file in this directory
	 * @throws BundleException if there is a serious error creating the bundle
	 */
	public void createBundle(File destdir) throws BundleException
	{
		createBundle(destdir, new NullProgressListener());
	}

	/**
	 * Create the bundle file. This method is _not thread safe_, do not call it from multiple threads.
	 *
	 * @param destdir destination directory. The bundle will be written to a zip file in this directory
	 * @param listener to receive progress updates. May be null to ignore updates
	 * @throws BundleException if there is a serious error creating the bundle
	 */
	public void createBundle(File destdir, BundleProgressListener listener) throws BundleException
	{
		boolean success = false;
		List enabledCollectors = getEnabledCollectors();

		if (listener == null)
		{
			listener = new NullProgressListener();
		}

		// Stage count: one stage per enabled collector plus nine fixed steps. The fixed steps are
		// validation, destination dir, bundle file, temp dir, log setup, log restore, zip and
		// delete, and stage 0 is reported implicitly. With 3 collectors, numStages is 12 and
		// maxStage is 11, and the last update after the delete reports 11 of 11. Adding or
		// removing a progessUpdate step means changing the 9.
		int numStages = enabledCollectors.size() + 9; // total number of stages.
		int maxStage = numStages - 1; // highest numbered stage. Stages are zero based
		int stage = 0;
		try
		{
			listener.started();

			// Thrown after started(), so the finally still reports finished(false).
			if (enabledCollectors.size() == 0)
			{
				throw new BundleException("No data collectors registered, or no registered collectors enabled. No bundle can be created");
			}
			if (destdir.exists() && !destdir.isDirectory())
			{
				throw new BundleException("Specified destination is not a directory: " + destdir);
			}
			stage++;

			listener.progessUpdate(stage, maxStage);
			if (!destdir.exists() && !destdir.mkdirs())
			{
				throw new BundleException("Could not create specified destination directory: " + destdir);
			}
			stage++;

			listener.progessUpdate(stage, maxStage);
			// set the bundle file name, if it isn't already set
			if (mBundleFile == null)
			{
				try
				{
					mBundleFile = createBundleFile(mBundleName, destdir);
				}
				catch (IOException ioe)
				{
					throw new BundleException("Could not generate bundle file name", ioe);
				}
			}
			stage++;

			listener.progessUpdate(stage, maxStage);
			// The temp directory and the top-level folder inside the zip are named after the
			// bundle file without ".zip". For example, supportbundle-App-host-<time>.zip becomes
			// supportbundle-App-host-<time>. A caller-set file without ".zip" is used whole.
			mDirectoryPrefix = mBundleFile.getName();
			if (mDirectoryPrefix.endsWith(BUNDLE_EXTENSION))
			{
				mDirectoryPrefix = mDirectoryPrefix.substring(0, mDirectoryPrefix.length() - BUNDLE_EXTENSION.length());
			}
			File bundledir = new File(destdir, mDirectoryPrefix);
			// mkdirs returns false when the directory already exists, so a leftover temp dir with
			// this name stops bundle creation.
			if (!bundledir.mkdirs())
			{
				throw new BundleException("Could not create temporary bundle directory: " + bundledir);
			}
			stage++;

			listener.progessUpdate(stage, maxStage);

			FileOutputStream fos = null;
			try
			{
				// set up logging to output to the supportbundle.log file in the bundle temp dir
				try
				{
					fos = new FileOutputStream(new File(bundledir, "supportbundle.log"));
					// send the FailSafeLogManager output to the bundle log file
					FailSafeLogManager.getInstance().setOutput(new PrintStream(fos));
				}
				catch (FileNotFoundException fnfe)
				{
					mLogger.error("Could not create bundle log file, using System.out instead", fnfe);
					FailSafeLogManager.getInstance().setOutput(System.out);
				}

				mLogger.info("Data collection started");
				stage++;

				listener.progessUpdate(stage, maxStage);
				Iterator iter = enabledCollectors.iterator();
				while (iter.hasNext())
				{
					Collector c = (Collector) iter.next();
					try
					{
						// One failing collector is logged and skipped. The stage still advances,
						// so progress can reach maxStage.
						processCollector(c, bundledir);
					}
					catch (BundleException be)
					{
						mLogger.error("Could not collect data from " + c.getCollectorName(), be);
					}
					stage++;

					listener.progessUpdate(stage, maxStage);
				}
			}
			finally
			{
				// This is logged before the output is closed, so the message still lands in
				// supportbundle.log and goes into the zip.
				mLogger.info("Data collection complete, starting to zip the support bundle");
				// When fos is null the output was already switched to System.out in the catch, so
				// there is nothing to undo.
				if (fos != null)
				{
					// unset the logging
					FailSafeLogManager.getInstance().closeOutput();
					FailSafeLogManager.getInstance().setOutput(System.out);
				}
				CommonFileUtil.close(fos);
				stage++;

				listener.progessUpdate(stage, maxStage);
			}

			createZip(bundledir, mBundleFile, mLogger, mDirectoryPrefix);
			stage++;

			listener.progessUpdate(stage, maxStage);
			deleteBundleDir(bundledir, mLogger);
			stage++;

			listener.progessUpdate(stage, maxStage);
			success = true;
		}
		finally
		{
			listener.finished(success);
		}
	}

	/**
	 * Fix up the bundle name. The main purpose of this is to ensure that we don't generate
	 * a file name that is not suitable for use on the filesystem.
	 * 
	 * @param name name to change
	 * @return fixed up name that is suitable for use on the filesystem
	 */
	private static String fixBundleName(String name)
	{
		// strip spaces, slashes, backslashes, colons, wildcards and hyphens
		name = name.replaceAll("[ /\\\\:*?-]", "");

		return name;
	}

	/**
	 * Load a JDK 1.5 only collector. This is done at run time by class name so that the collector
	 * class is only loaded on a 1.5 or later VM.
	 * 
	 * @param classname the name of the class to load
	 * @return an instantiated instance of the given collector, or null if this is not a Java 1.5
	 *         VM.
	 * @throws BundleException if there is a problem creating the class
	 */
	private Collector load15Collector(String classname) throws BundleException
	{
		Collector c = null;

		if (SysInfo.getJavaVersionNumber() >= 15)
		{
			try
			{
				Class clazz = Class.forName(classname);
				c = (Collector) clazz.newInstance();
			}
			catch (Exception e)
			{
				throw new BundleException("Could not load JDK 1.5 specific collector: " + classname, e);
			}
		}
		return c;
	}

	/**
	 * Process a single collector.
	 * 
	 * @param c Collector to process
	 * @param destdir the directory to collect the data into
	 * @throws BundleException if the collector can not be processed correctly
	 */
	private void processCollector(Collector c, File destdir) throws BundleException
	{
		// The default location is the simple class name, e.g. com.a.FooCollector becomes
		// FooCollector. Without a package, lastIndexOf gives -1 and the whole name is kept.
		String name = c.getSuggestedLocation();
		if (name == null)
		{
			name = c.getClass().getName();
			name = name.substring(name.lastIndexOf(".") + 1);
		}
		File dest = new File(destdir, name);
		Logger logger = FailSafeLogger.get(c.getClass());

		mLogger.info("Starting collection from " + c.getCollectorName());
		boolean recognized = false;
		// The FileCollector and DataCollector checks are independent, not else-if, so a class
		// implementing both is run both ways.
		if (c instanceof FileCollector)
		{
			recognized = true;
			// A FileCollector gets dest as a directory to fill.
			if (!dest.isDirectory() && !dest.mkdirs())
			{
				throw new BundleException("Could not create output directory for collector " + c.getCollectorName() + ": " + dest);
			}

			FileCollector f = (FileCollector) c;

			try
			{
				f.collect(dest, logger);
			}
			catch (Exception e)
			{
				throw new BundleException("Could not collect data using: " + c.getCollectorName(), e);
			}
		}
		if (c instanceof DataCollector)
		{
			recognized = true;
			// A DataCollector gets dest as a single file. A suggested location may contain
			// subdirectories, so the parent chain is created.
			File parent = dest.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs())
			{
				throw new BundleException("Could not create output directory for collector " + c.getCollectorName() + ": " + parent);
			}

			DataCollector d = (DataCollector) c;
			OutputStream output = null;
			try
			{
				// An existing file at dest is overwritten.
				output = new FileOutputStream(dest);
				d.collect(output, logger);
				output.flush();
			}
			catch (Exception e)
			{
				throw new BundleException("Could not write output of " + c.getCollectorName() + " to " + dest, e);
			}
			finally
			{
				CommonFileUtil.close(output);
			}
		}
		if (!recognized)
		{
			throw new BundleException("Unknown collector type: " + c.getCollectorName() + ": " + c.getClass().getName());
		}
		mLogger.info("Finished collection from " + c.getCollectorName());

	}

	/**
	 * Create the full bundle file name.
	 *
	 * @param bundleName name to prepend on the bundle. May not be null
	 * @param basedir directory to use to create the file. May not be null
	 * @return File object describing the new file. The file has been created when this object is returned.
	 * @throws java.io.IOException if we can not create the file
	 */
	public static File createBundleFile(String bundleName, File basedir) throws IOException
	{
		// Locking on the class guards the shared DATE_FORMAT, which SimpleDateFormat does not make
		// thread safe. It also serializes name selection within this JVM.
		synchronized (Bundle.class)
		{
			// keep trying until we get a file name that doesn't exist
			int count = 0;
			String hostname = getHostname();
			long now = System.currentTimeMillis();
			// Up to 10 tries. Each try moves the timestamp forward by one second because the name
			// only has second resolution, so the tries cover 10 consecutive seconds. createNewFile
			// only succeeds for a file that did not exist, so two callers can never get the same
			// name. An IOException just moves on to the next try.
			while (count < 10)
			{
				// The result looks like supportbundle-<name>-<host>-yyyy-MM-ddTHH-mm-ss.zip.
				// Hostname and start time are read once, before the loop.
				String prefix = BUNDLE_BASENAME + bundleName + "-" + hostname + "-" + DATE_FORMAT.format(new Date(now));
				String name = prefix + BUNDLE_EXTENSION;
				File result = new File(basedir, name);

				try
				{
					if (result.createNewFile())
					{
						// Permissions are only set when NativeFile is enabled. Otherwise the file
						// keeps whatever the platform gives it.
						if (NativeFile.isEnabled())
						{
							NativeFile file = new NativeFile(result);
							file.setPermissions(420);
						}
						return result;
					}
				}
				catch (IOException ioe)
				{
					// ignore this exception
				}
				count++;
				now += 1000;
			}
			throw new IOException("Could not find a file name for the support bundle after " + count + " tries");
		}
	}

	/**
	 * Get the host name. If we can not determine it, just return the string "localhost"
	 * 
	 * @return host name for this system
	 */
	private static String getHostname()
	{
		String name = "localhost";

		try
		{
			InetAddress localhost = InetAddress.getLocalHost();
			name = localhost.getHostName();
		}
		catch (Exception e)
		{
			// Any lookup failure falls back to "localhost".
			name = "localhost";
		}

		if (HostUtils.isValidIPAddress(name))
		{
			// if we have a valid IP, make sure it isn't in a format that may be confused with a directory
			name = name.replace('.', '-');
			name = name.replace(':', '-');
		}
		else
		{
			// if this is an FQHN, use the short name
			int index = name.indexOf(".");
			if (index != -1)
			{
				name = name.substring(0, index);
			}
		}

		return name;
	}

	/**
	 * Create a zip file of the given directory.
	 * 
	 * @param bundledir Directory to create the zip from
	 * @param zipfile file to write the zip to
	 * @param logger to log errors to
	 * @param dirPrefix name of the bundle for putting into the zip
	 * @throws BundleException if we can not create a zip of the directory
	 */
	private static void createZip(File bundledir, File zipfile, Logger logger, String dirPrefix) throws BundleException
	{
		ZipOutputStream zos = null;
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipfile)));
			zos.setLevel(Deflater.BEST_COMPRESSION);

			DirectoryWalker walker = new DirectoryWalker(bundledir);
			walker.addInclude("*");

			List files = walker.getIncludedFiles();
			Iterator it = files.iterator();
			while (it.hasNext())
			{
				DirectoryWalker.Entry entry = (DirectoryWalker.Entry) it.next();
				try
				{
					// A file that cannot be added is logged and the zip continues with the rest.
					addFile(zos, entry.getRelativeName(), entry.getFile(), dirPrefix);
				}
				catch (IOException ioe)
				{
					logger.error("Could not add file " + entry.getFile(), ioe);
				}
			}

			zos.finish();
		}
		catch (IOException ioe)
		{
			throw new BundleException("Could not create zipped bundle: " + zipfile, ioe);
		}
		finally
		{
			CommonFileUtil.close(zos);
			// Runs even when zipping failed, because createBundleFile already created the file.
			if (zipfile.exists() && NativeFile.isEnabled())
			{
				try
				{
					NativeFile file = new NativeFile(zipfile);
					file.setPermissions(420);
				}
				catch (IOException e)
				{
					logger.ignoredException("Could not set permissions on the zip file", e);
				}
			}
		}
	}

	/**
	 * Add a file to an open Zip.
	 * 
	 * @param zos ZipOutputStream to write to
	 * @param name name of the file as it will appear in the zip
	 * @param file File object to read data from
	 * @param dirPrefix name of the bundle or directory to use in the bundle
	 * @throws IOException if there is a problem
	 */
	private static void addFile(ZipOutputStream zos, String name, File file, String dirPrefix) throws IOException
	{
		// make sure we have a *nix style name
		name = name.replace('\\', '/');
		// Backslashes are converted first so Windows relative names pass the same leading-slash
		// check. Both "/a/b.txt" and "a/b.txt" become "<dirPrefix>/a/b.txt".
		if (name.startsWith("/"))
		{
			name = dirPrefix + name;
		}
		else
		{
			name = dirPrefix + "/" + name;
		}
		BufferedInputStream bis = null;
		try
		{
			bis = new BufferedInputStream(new FileInputStream(file));
			ZipEntry entry = new ZipEntry(name);
			entry.setSize(file.length());
			entry.setTime(file.lastModified());
			// No closeEntry here. The next putNextEntry or zos.finish() closes this entry.
			zos.putNextEntry(entry);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = bis.read(buffer)) != -1)
			{
				zos.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			CommonFileUtil.close(bis);
		}
	}

	/**
	 * Delete a directory.
	 * 
	 * @param bundledir a directory to delete
	 * @param logger for ignorable exception logging 
	 * @throws BundleException if we can not delete the directory
	 */
	private void deleteBundleDir(File bundledir, Logger logger) throws BundleException
	{
		if (SysInfo.isWindows())
		{
			// try to give the GC time to clean up and release the file(s) in the bundle directory
			System.gc();
			int count = 0;
			IOException savedException = null;
			// Up to 5 delete attempts with a 1 second pause before each retry, so at most about 4
			// seconds of waiting. Only the last failure is thrown.
			while (count < 5)
			{
				if (count > 0)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
						logger.ignoredException("Interrrupted while sleeping, ignored", ie);
					}
				}
				try
				{
					CommonFileUtil.deleteDirectory(bundledir);
					// if this throws, we won't get here, so set the exception null
					savedException = null;
					break;
				}
				catch (IOException ioe)
				{
					logger.ignoredException("Attempt " + count + " to delete the bundle temp dir on Windows", ioe);
					savedException = ioe;
				}
				count++;
			}
			if (savedException != null)
			{
				throw new BundleException("Could not delete temp bundle dir " + bundledir, savedException);
			}
		}
		else
		{
			// Other platforms get one attempt, and a failure is thrown at once.
			try
			{
				CommonFileUtil.deleteDirectory(bundledir);
			}
			catch (IOException ioe)
			{
				throw new BundleException("Could not delete temp bundle dir " + bundledir, ioe);
			}
		}
	}

	/**
	 * Zips an existing directory into a new bundle file without running any collectors. Exit code
	 * 1 means bad arguments or a failure, 0 means success.
	 */
	public static void main(String[] args)
	{
		FailSafeLogManager.getInstance().setOutput(System.out);
		Logger logger = FailSafeLogger.get(Bundle.class);

		if (args.length != 3)
		{
			logger.error("Usage: <dest dir for bundle> <dir containing file to include> <bundle name>");
			System.exit(1);
		}

		File destdir = new File(args[0]);
		File srcdir = new File(args[1]);
		String name = args[2];

		if (!destdir.isDirectory())
		{
			logger.error("Destination directory " + destdir.getAbsolutePath() + " does not exist or is not a directory.");
			System.exit(1);
		}
		if (!srcdir.isDirectory())
		{
			logger.error("Source directory " + srcdir.getAbsolutePath() + " does not exist or is not a directory.");
			System.exit(1);
		}

		File bundleFile = null;
		try
		{
			bundleFile = createBundleFile(fixBundleName(name), destdir);
		}
		catch (IOException e)
		{
			logger.error("Could not create support bundle archive.", e);
			System.exit(1);
		}

		String dirPrefix = bundleFile.getName();
		if (dirPrefix.endsWith(BUNDLE_EXTENSION))
		{
			dirPrefix = dirPrefix.substring(0, dirPrefix.length() - BUNDLE_EXTENSION.length());
		}

		try
		{
			createZip(srcdir, bundleFile, logger, dirPrefix);
		}
		catch (BundleException e)
		{
			logger.error("Could not create bundle file: " + bundleFile.getAbsolutePath(), e);
			System.exit(1);
		}

		logger.info("Support bundle file created: " + bundleFile.getAbsolutePath());
		System.exit(0);
	}

	/**
	 * Used when no listener is given, so createBundle never has to check for null.
	 */
	private final static class NullProgressListener implements BundleProgressListener
	{
		public void started()
		{
		}

		public void finished(boolean successful)
		{
		}

		public void progessUpdate(int stage, int maxStage)
		{
		}
	}
}
