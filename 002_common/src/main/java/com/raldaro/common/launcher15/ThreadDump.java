/*
 * Writes a plain-text diagnostic report of the running JVM: launcher details, OS and VM facts,
 * thread stacks, deadlocks, per-thread CPU time and memory use. All public dumpStack overloads end
 * in the private dumpStack(PrintStream, String), which prints the sections in a fixed order. Its
 * stack section uses the text from getNativeStack when a native method supplies one; otherwise it
 * uses Thread.getAllStackTraces grouped by thread group. The File variant renders the whole report
 * into memory, writes it to a newly created file and echoes it to standard output.
 * SimpleDateFormat and NumberFormat are not thread-safe, so each formatting call synchronizes on
 * the shared format object.
 */
package com.raldaro.common.launcher15;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.QuestHome;
import com.raldaro.common.util.SysInfo;
import com.raldaro.common.util.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class that can be used to dump the stack of the current program.
 */
public class ThreadDump
{
	private static final LogCategory CAT = LogCategory.getInstance(ThreadDump.class);

	private static final String                 NO_GROUP               = "<no group>";

	/**
	 * Hyphens separate the time fields instead of colons, so the formatted text can be used inside
	 * a file name.
	 */
	private static final DateFormat 
	                                            DATE_FORMAT            = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
											    
	/**
	 * At most one fraction digit, with grouping. For example, 1536.0 prints as "1,536" in an
	 * English locale, and 12.34 prints as "12.3".
	 */
	private static final NumberFormat           MEMORY_FORMAT          = NumberFormat.getNumberInstance();
	
	private static final String                 INDENT                 = "    ";
	
	private static final String                 UNDERLINE              = "------------------------------";
	
	static {
		MEMORY_FORMAT.setMaximumFractionDigits(1);
		MEMORY_FORMAT.setGroupingUsed(true);
	}
	
	/**
	 * Create a file using the default naming convention in the Quest state directory.
	 */
	public static void dumpStack()
	throws java.io.IOException
	{
		// The name is built from a timestamp at one-second resolution, so a second dump within the
		// same second gets the same name and fails in dumpStack(File).
		File file = null;
		synchronized (DATE_FORMAT) {
			file = QuestHome.getStateFile("quest-thread-dump-" + DATE_FORMAT.format(new Date()) + ".txt");
		}
		dumpStack(file);
	}
	
	/**
	 * Write the stack trace out to the specified file.  If the file already exists, this method will
	 * fail with an IOException.
	 * 
	 * This function will also print the stack trace to standard output as well as to the file.
	 */
	public static void dumpStack(String filename)
	throws IOException
	{
		dumpStack(new File(filename));
	}
	
	/**
	 * Write the stack trace out to the specified file.  If the file already exists, this method will
	 * fail with an IOException.
	 * 
	 * This function will also print the stack trace to standard output as well as to the file.
	 */
	public static void dumpStack(File file)
	throws IOException
	{
	
		// createNewFile both creates the file and reports whether it already existed, so an
		// existing dump is never overwritten.
		if (!file.createNewFile()) {
			throw new IOException("Cannot write the stack dump file " + file + ", it already exists");
		}
		
		String nativeStack = getNativeStack();
		
		// Rendering to memory first lets the file and standard output receive identical text,
		// instead of two reports with different timestamps and stacks.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		PrintStream         out        = null;
		try {
			out = new PrintStream(byteStream);
			dumpStack(out, nativeStack);
		} finally {
			CommonFileUtil.close(out);
		}
		
		try {
			out = new PrintStream(file);
			out.print(byteStream.toString());
		} finally {
			CommonFileUtil.close(out);
		}
		
		//  Change file permissions to rw for owner, read-only for everyone else.
		if (NativeFile.isEnabled()) {
			// Permissions are set only when native file support is enabled; otherwise the file
			// keeps the platform default.
			new NativeFile(file).setPermissions(0644);
		}
		
		System.out.println(byteStream.toString());
		CAT.log("threadDumpWritten", file.getAbsolutePath());
	}
	
	/**
	 * Print the stack information out the the specified PrintStream (usually
	 * System.out or System.err)
	 */
	public static void dumpStack(PrintStream out)
	throws IOException
	{
		String nativeStack = getNativeStack();
		
		dumpStack(out, nativeStack);
	}
	
	/**
	 * Sections print in this order: header, launcher, OS, VM, stacks, deadlocks, thread CPU,
	 * memory. A non-null nativeStack replaces the Java-level stack listing.
	 */
	private static void dumpStack(PrintStream out, String nativeStack)
	throws IOException
	{
		out.println();
		out.print("Stack Dump genererated ");
		synchronized (DATE_FORMAT) {
			out.print(DATE_FORMAT.format(new Date()));
		}
		out.println();
		
		dumpLauncherInfo(out);
		
		dumpOsInfo(out);
		
		dumpVMInfo(out);
		
		out.println("Stack Dump");
		out.println(UNDERLINE);
		out.println();
		
		// Taken before the branch, so the same snapshot is handed to dumpThreadDeadlocks even when
		// the native text is printed instead.
		Map<Thread, StackTraceElement[]> stack = Thread.getAllStackTraces();
		if (nativeStack != null) {
			out.println(nativeStack);
		} else {
			if (!ProcessInfo.isRunningInLauncher()) {
				out.println(" -- Not running in a standard launcher, lock on monitor info not available --");
				out.println("");
			}
			out.println("  -- Lock and Monitor information not available --");
			out.println("");
			
			// Threads are keyed by group name, and those without a group or group name go under
			// "<no group>". Groups with the same name merge into one list, and HashMap leaves the
			// order of groups unspecified.
			Map<String, List<ThreadInfo>> groups = new HashMap<String, List<ThreadInfo>>();
			for (Map.Entry<Thread, StackTraceElement[]> entry : stack.entrySet()) {
				Thread t = entry.getKey();
				String groupName = NO_GROUP;
				ThreadGroup group = t.getThreadGroup();
				if (group != null && group.getName() != null) {
					groupName = group.getName();
				}
				ThreadInfo info = new ThreadInfo();
				info.mThread = t;
				info.mTrace = entry.getValue();
				
				if (!groups.containsKey(groupName)) {
					List<ThreadInfo> list = new ArrayList<ThreadInfo>() ;
					groups.put(groupName, list);
				}
				
				groups.get(groupName).add(info);
			}
			
			for (Map.Entry<String, List<ThreadInfo>> entry : groups.entrySet()) {
				out.print("Thread Group: ");
				out.println(entry.getKey());
				out.println(UNDERLINE);
				for (ThreadInfo info : entry.getValue()) {
					dumpThreadTrace(info.mThread, info.mTrace, out);
				}
			}
		}
		
		dumpThreadDeadlocks(out, stack);
		
		dumpThreadUsage(out);
		
		dumpMemoryUsage(out);
	}
	
	private static void dumpLauncherInfo(PrintStream out)
	{
		out.println();
		out.println("Launcher Info:");
		out.println(UNDERLINE);
		// Outside a launcher, only a placeholder line is printed, because ProcessInfo is not
		// queried at all.
		if (ProcessInfo.isRunningInLauncher()) {
			out.print(INDENT);
			out.print("Launcher: ");
			out.println(ProcessInfo.getLauncher());
			
			out.print(INDENT);
			out.print("Process ID: ");
			out.println(ProcessInfo.getPid());
			
			out.print(INDENT);
			out.print("Process Title: ");
			out.println(ProcessInfo.getProcessTitle());
			
			String[] args = ProcessInfo.getVMOptions();
			out.print(INDENT);
			out.println("Process VM Args: ");
			for (int i = 0; i < args.length; i++) {
				out.print(INDENT);
				out.print(INDENT);
				out.println(args[i]);
			}
		} else {
			out.print(INDENT);
			out.println("(not running in a recognized launcher)");
		}
		out.println();
	}
	
	private static void dumpThreadUsage(PrintStream out)
	{
		out.println();
		out.println("Thread Usage:");
		out.println(UNDERLINE);
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		if (threadBean == null) {
			out.println("\tCould not access ThreadMXBean to check for thread usage.");
			return;
		}
		out.print(INDENT); out.print("Peek thread count: "); out.println(threadBean.getPeakThreadCount());
		out.print(INDENT); out.print("Current thread count: "); out.println(threadBean.getThreadCount());
		out.print(INDENT); out.print("Daemon thread count: "); out.println(threadBean.getDaemonThreadCount());
		out.print(INDENT); out.print("Total threads started: "); out.println(threadBean.getTotalStartedThreadCount());
		// Per-thread CPU times are listed only when the JVM both supports and has enabled thread
		// CPU timing; otherwise a single notice line is printed.
		if (threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled()){
			long[] ids = threadBean.getAllThreadIds();
			double totalTime = 0.0;
			// Starting at Integer.MIN_VALUE lets the first name set the width. If no thread
			// qualifies, the map is empty and the padding loop never runs.
			int threadNameMaxLength = Integer.MIN_VALUE;

			// A tree map keeps the thread names sorted
			Map<String, Double> threadCPU = new TreeMap<String, Double>();
			for (int i=0; i<ids.length; i++){
				// -1 means the thread is no longer alive
				if (threadBean.getThreadCpuTime(ids[i]) != -1){
					// Get time in miliseconds
					double threadCpuTime = threadBean.getThreadCpuTime(ids[i]) / (1000.0 * 1000);
					// A max depth of 0 fetches the thread's name without any stack frames. A null
					// result means the thread ended in the meantime, so it is skipped and not
					// counted in the total.
					java.lang.management.ThreadInfo threadInfo = threadBean.getThreadInfo(ids[i], 0);
					if (threadInfo == null) {
						continue;
					}
					// Track the total amount for percentages
					totalTime = totalTime + threadCpuTime;
					String name = threadInfo.getThreadName();
					threadCPU.put(name, threadCpuTime);
					// Remember the length of the longest name so the output can be aligned
					threadNameMaxLength = Math.max(threadNameMaxLength, name.length());
				}
			}

			// Print that data
			out.println();
			out.print(INDENT); out.println("Per thread CPU Times (active threads only):");
			out.print(INDENT); out.println("------------------------------");
			for (Map.Entry<String, Double> entry : threadCPU.entrySet()){
				out.print(INDENT); out.print(INDENT); out.print(entry.getKey());out.print(": ");
				// Pads each name to the longest one: a 4-character name with a maximum of 10 gets
				// 6 spaces, so the times line up.
				for (int f=0;f<threadNameMaxLength-entry.getKey().length();f++){out.print(' ');}
				out.print(entry.getValue());out.print(" ms (");
				// Calculate the percent of the total CPU time
				double percent = (entry.getValue()/totalTime)*100;
				synchronized (MEMORY_FORMAT) {
					out.print(MEMORY_FORMAT.format(percent));
				}
				out.println("%)");
			}

		} else {
			out.print(INDENT); out.println("** Thread CPU timing is not supported/enabled **");
		}
		out.println();
	}
	
	/**
	 * Converts bytes to megabytes with 1024 * 1024: 1610612736 bytes gives 1536.0, printed as
	 * "1,536 Mb".
	 */
	private static String getMemInMeg(long mem)
	{
		synchronized (MEMORY_FORMAT) {
			return MEMORY_FORMAT.format(mem/(1024.0*1024)) + " Mb";
		}
	}
	
	/**
	 * Prints one header line with name, daemon flag, id, priority, state and group, then each
	 * frame on its own line with double indent, then a blank line.
	 */
	private static void dumpThreadTrace(Thread t, StackTraceElement[] trace, PrintStream out)
	throws IOException
	{
		out.print(INDENT);
		out.print("Thread: ");
		out.print(t.getName());
		if (t.isDaemon())
			out.print(", daemon");
		out.print(", id=");
		out.print(t.getId());
		out.print(", priority=");
		out.print(t.getPriority());
		out.print(", state=");
		out.print(t.getState());
		out.print(", thread group=");
		ThreadGroup g = t.getThreadGroup();
		if (g != null)
			out.print(g.getName());
		else
			out.print("<no group>");
		out.println();
		for (int i = 0; i < trace.length; i++) {
			StackTraceElement element = trace[i];
			out.print(INDENT);
			out.print(INDENT);
			out.println(element.toString());
		}
		out.println();
	}
	
	/**
	 * Without a MemoryMXBean, the report falls back to Runtime figures, where used memory is total
	 * minus free. Otherwise it prints heap and non-heap summaries, followed by one line per memory
	 * pool.
	 */
	private static void dumpMemoryUsage(PrintStream out)
	{
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		if (memoryBean == null) {
			out.println("\tCould not access MemoryMXBean to report memory usage, falling back to basics.");
			MEMORY_FORMAT.setMaximumFractionDigits(1);
			
			out.println("Basic Memory Usage");
			out.println(UNDERLINE);
			out.println(" Free Memory: " + getMemInMeg(Runtime.getRuntime().freeMemory()));
			out.println(" Used Memory: " + getMemInMeg(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
			out.println("Total Memory: " + getMemInMeg(Runtime.getRuntime().totalMemory()));
			out.println("  Max Memory: " + getMemInMeg(Runtime.getRuntime().maxMemory()));
			out.println();
			return;
		}
		out.println("VM Memory Usage Summary");
		out.println(UNDERLINE);
		out.print(INDENT + "    Heap: "); out.println(memoryBean.getHeapMemoryUsage().toString());
		out.print(INDENT + "Non Heap: "); out.println(memoryBean.getNonHeapMemoryUsage().toString());
		out.print(INDENT + "Pending Finalization Count: ");
		out.println(memoryBean.getObjectPendingFinalizationCount());
		out.println("\n");
		
		// Memory pool info
		out.println("VM Memory Pools");
		out.println(UNDERLINE);
		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean pool : pools) {
			out.print(INDENT);
			out.print(pool.getName());
			out.print(": ");
			out.println(pool.getUsage());
		}
	}
	
	/**
	 * Runs two checks: monitor deadlocks through contention monitoring, then the broader
	 * findDeadlockedThreads called by reflection. A SecurityException in the second check returns
	 * early and skips the trailing blank line.
	 */
	private static void dumpThreadDeadlocks(PrintStream out, Map<Thread, StackTraceElement[]> stack) {
		out.println();
		out.println("Deadlocked Threads:");
		out.println(UNDERLINE);
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		if (threadBean == null) {
			out.println("\tCould not access ThreadMXBean to check for deadlocks.");
			return;
		}
		long[] deadlocked =  null;
		// Let's not do this if the thread management system doesn't support it
		if (threadBean.isThreadContentionMonitoringSupported()){
			// If it's not enabled, we'll turn it on and restore the previous setting afterwards
			boolean was_enabled = threadBean.isThreadContentionMonitoringEnabled();
			if (!was_enabled){threadBean.setThreadContentionMonitoringEnabled(true);}
			try {
				// Returns null rather than an empty array when no thread is deadlocked, so both
				// cases print the same message.
				deadlocked = threadBean.findMonitorDeadlockedThreads();
				if (deadlocked == null || deadlocked.length == 0) {
					out.println("\tno monitor deadlocked threads detected.");
				} else {
					for (int i = 0; i < deadlocked.length; i++) {
						out.println("\tThread with ID " + deadlocked[i] + " is marked as monitor deadlocked");
					}
				}
			} catch (SecurityException se) {
				out.println("Could not check monitor deadlocked threads: " + se.getMessage());
				se.printStackTrace(out);
			}
			// Restores the setting found before the check, so a dump does not leave contention
			// monitoring switched on.
			threadBean.setThreadContentionMonitoringEnabled(was_enabled);
		} // Ok cleaned up now.
		// Java 6 deadlocks
		try {
			// Looked up by reflection so the class still loads and runs where ThreadMXBean lacks
			// this method. The lookup then throws, and only a message is printed.
			Method m = ThreadMXBean.class.getDeclaredMethod("findDeadlockedThreads");
			Object temp = m.invoke(threadBean, (Object[])null);
			deadlocked = (long[])(long[])temp;
			if(deadlocked==null||deadlocked.length==0){
				out.println("\tno Java 6 deadlocked threads detected.");
			}else{
				for (int i = 0; i < deadlocked.length; i++) {
					out.println("\tThread with ID " + deadlocked[i] + " is marked as Java 6 deadlocked");
				}
			}
		} catch (SecurityException se){
			out.println("\tCould not check Java 6 deadlocked threads: " + se.getMessage());
			se.printStackTrace(out);
			return;
		} catch (Exception e) { // on a JVM before 1.6 the method is missing and the check is skipped
			out.println("\tCould not check Java 6 deadlocked threads: " + e.getMessage());
		}
		out.println("");
	}
	
	
	private static void dumpVMInfo(PrintStream out)
	{
		out.println("VM Info");
		out.println(UNDERLINE);
		
		RuntimeMXBean mbean = ManagementFactory.getRuntimeMXBean();
		// Without a RuntimeMXBean, vendor and version come from system properties, and uptime is
		// not reported.
		if (mbean != null) {
			out.print(INDENT); out.print("VM Name: "); out.println(mbean.getVmName());
			out.print(INDENT); out.print("VM Vendor: "); out.println(mbean.getVmVendor());
			out.print(INDENT); out.print("VM Version: "); out.print(SystemProperties.get("java.version"));
			out.print(" (");out.print(mbean.getVmVersion());out.println(")");
			out.print(INDENT); out.print("VM Uptime: "); out.println(mbean.getUptime());
		} else {
			out.print(INDENT);
			out.print(SystemProperties.get("java.vendor"));
			out.print(" ");
			out.print(SystemProperties.get("java.version"));
			out.print(" (");
			out.print(SystemProperties.get("java.vm.version"));
			out.println(")");
		}
		out.println();
	}
	
	private static void dumpOsInfo(PrintStream out)
	{
		out.println("OS Info");
		out.println(UNDERLINE);
		
		OperatingSystemMXBean mbean = ManagementFactory.getOperatingSystemMXBean();
		// Without an OperatingSystemMXBean, name, version and architecture come from system
		// properties, and the CPU count is omitted.
		if (mbean != null) {
			out.print(INDENT); out.print("OS Name: "); out.println(mbean.getName());
			out.print(INDENT); out.print("OS Version: "); out.println(mbean.getVersion());
			out.print(INDENT); out.print("OS Arch: "); out.println(mbean.getArch());
			out.print(INDENT); out.print("Available CPU Count: ");
			out.println(mbean.getAvailableProcessors());
		} else {
			out.print(INDENT); out.print(SystemProperties.get("os.name"));
			out.print(" "); out.print(SystemProperties.get("os.version"));
			out.print(" (");out.print(SystemProperties.get("os.arch"));
			out.println(")");
		}
		out.println();
	}
	
	/**
	 * Pairs a Thread with its stack trace for the grouped listing. It is separate from the
	 * java.lang.management.ThreadInfo used in dumpThreadUsage, which is therefore written out in
	 * full.
	 */
	private static final class ThreadInfo
	{
		private Thread mThread;
		private StackTraceElement[] mTrace;
	}
	
	// Native calls to get a nicer thread dump with more information.
	private static String getNativeStack()
	{
		// Stays null when no native dump is obtained, which makes the caller fall back to the
		// Java-level stack listing. An UnsatisfiedLinkError, meaning no native implementation is
		// linked, is logged as a normal case. Any other exception is logged as unexpected.
		String result = null;
		try{
			if(SysInfo.getVMVendor()==2){
				// We have an IBM vm.
				result = getIBMNativeThreadDump();
			}else if(SysInfo.isUnix()){
				result = getUnixNativeThreadDump();
			}else if(SysInfo.getJavaVersionNumber()>=16){
				// Windows Java 6 needs the location of the VM install, so pass java.home
				result = getWindowsJava6NativeThreadDump(SystemProperties.get("java.home"));
			}else{
				result = getWindowsJava5NativeThreadDump();
			}
		}catch(UnsatisfiedLinkError e){
			CAT.log("noNativeStackDump", e);
		}catch(Exception e){
			CAT.errorUnexpected("Could not obtain a thread dump from the native VM. Lock and monitor information will not be available.", e);
		}
		return result;
	}
	
	
	/**
	 * Each native method returns the whole dump as text; a null result leads to the same fallback
	 * as a failure.
	 */
	private static native String getIBMNativeThreadDump();
	
	private static native String getUnixNativeThreadDump();

	// Must pass in the install location of the vm
	private static native String getWindowsJava6NativeThreadDump(String vm);

	private static native String getWindowsJava5NativeThreadDump();

}
