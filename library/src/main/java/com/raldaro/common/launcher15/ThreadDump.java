/*
 * Builds a plain-text diagnostic report of the running JVM and writes it to a PrintStream, a new
 * file, or both. The report lists launcher, OS, VM, memory, garbage collector and thread-usage
 * details, then deadlock checks and the thread group tree, and ends with a thread dump. The thread
 * dump comes from a platform-specific native method when one returns text, and otherwise from a
 * snapshot of Java stack traces grouped by thread group. Two static formatters are shared across
 * threads, so every use of them is wrapped in a synchronized block on the formatter itself.
 */
package com.raldaro.common.launcher15;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.CommonFileUtil;
import com.raldaro.common.util.CompareUtil;
import com.raldaro.common.util.HashUtil;
import com.raldaro.common.util.QuestHome;
import com.raldaro.common.util.SysInfo;
import com.raldaro.common.util.SystemProperties;
import com.raldaro.common.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadDump
{
   /**
    * Logs the written file path, a missing native library, and unexpected failures while fetching
    * the native dump.
    */
   private static final LogCategory CAT = LogCategory.getInstance(ThreadDump.class);
   /**
    * Label used wherever a thread has no thread group, or its group has a null name, so that
    * grouping and printing still get a non-null key.
    */
   private static final String NO_GROUP = "<no group>";

   /**
    * Produces timestamps with hyphens instead of colons, for example 2020-01-31T14-05-09, so the
    * value can go straight into a file name. SimpleDateFormat is not thread-safe, so callers lock
    * on this instance.
    */
   private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
   /**
    * Number formatter for percentages, megabytes and averages; it is shared and not thread-safe,
    * so access goes through formatDouble.
    */
   private static final NumberFormat DOUBLE_FORMAT = NumberFormat.getNumberInstance();
   /**
    * INDENT is four spaces and sets the nesting step; graphMemoryUsage also derives its bar width
    * from INDENT's length.
    */
   private static final String INDENT = "    ", UNDERLINE = "------------------------------";

   /**
    * Printed just before the thread stacks, so the native or fallback dump can be found in a long
    * report.
    */
   private static final String DUMP_BEGIN_MARKER = "------------------- Begin Thread Dump --------------------";

   /**
    * Sets up the shared formatter once: at most one fraction digit plus grouping, so 1234.56
    * prints as "1,234.6" in a locale that uses commas.
    */
   static
   {
      DOUBLE_FORMAT.setMaximumFractionDigits(1);
      DOUBLE_FORMAT.setGroupingUsed(true);
   }

   /**
    * Pairs a thread with the stack trace captured in the same getAllStackTraces snapshot, so the
    * grouped fallback dump prints consistent data.
    */
   private static final class ThreadInfo
   {
      private Thread mThread;
      private StackTraceElement[] mTrace;
   }

   /**
    * Writes the report to a new timestamped text file found through QuestHome.getStateFile. Two
    * calls within the same second produce the same name, and the second call then fails in
    * dumpStack(File).
    */
   public static void dumpStack() throws IOException
   {
      File file = null;
      // The lock guards only the shared date formatter and is released before the slow dump runs.
      synchronized (DATE_FORMAT)
      {
         file = QuestHome.getStateFile("quest-thread-dump-" + DATE_FORMAT.format(new Date()) + ".txt");
      }
      dumpStack(file);
   }

   public static void dumpStack(String filename) throws IOException
   {
      dumpStack(new File(filename));
   }

   /**
    * Builds the whole report in memory first, then writes it to the file and echoes it to standard
    * output. This way both copies hold identical text and no file stream stays open while the JVM
    * is being queried.
    */
   public static void dumpStack(File file) throws IOException
   {
      // createNewFile is atomic and refuses to overwrite, so an existing dump is never replaced;
      // the empty file it creates stays on disk if a later step throws.
      if (!file.createNewFile())
      {
         throw new IOException("Cannot write the stack dump file " + file + ", it already exists");
      }

      // Native stack capture runs before any formatting, so its snapshot is taken as close as
      // possible to the moment of the request.
      String nativeStack = getNativeStack();

      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      PrintStream out = null;
      try
      {
         out = new PrintStream(byteStream);
         dumpStack(out, nativeStack);
      }
      finally
      {
         // The in-memory stream must be closed (and flushed) before its bytes are read back by
         // toString below.
         CommonFileUtil.close(out);
      }

      try
      {
         // PrintStream(File) truncates the file that createNewFile just made, and print writes the
         // buffered text using the platform default charset.
         out = new PrintStream(file);
         out.print(byteStream.toString());
      }
      finally
      {
         CommonFileUtil.close(out);
      }

      // Permissions are set only when the native file helper is available; otherwise the file
      // keeps whatever mode the platform gave it.
      if (NativeFile.isEnabled()) {
          // 420 == 0644 (rw-r--r--)
          new NativeFile(file).setPermissions(420);
      }

      System.out.println(byteStream.toString()); // dump this to standard out too
      CAT.log("threadDumpWritten", file.getAbsolutePath());
   }

   /**
    * Writes the same report to a caller-supplied stream without creating a file; the caller keeps
    * ownership of the stream and must close it.
    */
   public static void dumpStack(PrintStream out) throws IOException
   {
      String nativeStack = getNativeStack();
      dumpStack(out, nativeStack);
   }

   /**
    * Section order is fixed: timestamp, launcher, OS, VM, memory, GC, thread usage, deadlocks,
    * group tree, then the thread dump. When nativeStack is null, the Java-level fallback prints
    * stacks grouped by thread group.
    */
   private static void dumpStack(PrintStream out, String nativeStack) throws IOException
   {
      out.println();
      out.print("Stack Dump genererated ");
      synchronized (DATE_FORMAT)
      {
         out.print(DATE_FORMAT.format(new Date()));
      }
      out.println();

      // Report on a few JVM details
      dumpLauncherInfo(out);
      dumpOsInfo(out);
      dumpVMInfo(out);
      dumpMemoryUsage(out);
      dumpGCUsage(out);
      dumpThreadUsage(out);

      // Locate any deadlocked threads
      Map<Thread, StackTraceElement[]> stack = Thread.getAllStackTraces();
      // One getAllStackTraces snapshot is taken here and reused by the fallback dump below, so
      // every thread listed there comes from the same moment.
      dumpThreadDeadlocks(out, stack);

      // Dump the ThreadGroup tree
      out.println();
      out.println("ThreadGroup tree:");
      out.println(UNDERLINE);
      // The tree walk starts from the topmost thread group, so it covers every group reachable
      // from it.
      dumpThreadTree(out, ThreadUtil.findRootThreadGroup(), "");
      out.println();

      // Dump all running threads and stack traces
      out.println(DUMP_BEGIN_MARKER);
      out.println();

      if (nativeStack != null)
      {
         // VM supports native stack dumps
         out.println(nativeStack);
      }
      else
      {
         // The launcher note is printed only outside a recognized launcher; the general lock and
         // monitor notice below is always printed on this path.
         if (!ProcessInfo.isRunningInLauncher())
         {
            out.println(" -- Not running in a standard launcher, lock and monitor info not available --");
            out.println("");
         }

         out.println("  -- Lock and Monitor information not available --");
         out.println("");

         // It was not supported, dump trimmed down stack traces.
         // Group stacks by thread group, then dump them out in group waves.
         Map<String, List<ThreadInfo>> groups = new HashMap<String, List<ThreadInfo>>();

         // Groups threads by group name, so two distinct groups with the same name share one list.
         // HashMap iteration means group order in the output is unspecified.
         for (Map.Entry<Thread, StackTraceElement[]> entry : stack.entrySet())
         {
            Thread t = entry.getKey();

            String groupName = NO_GROUP;
            ThreadGroup group = t.getThreadGroup();

            if (group != null && group.getName() != null)
            {
               groupName = group.getName();
            }

            ThreadInfo info = new ThreadInfo();
            info.mThread = t;
            info.mTrace = entry.getValue();

            // Creates the list the first time a group name is seen, so the add below always finds
            // a list.
            if (!groups.containsKey(groupName))
            {
               List<ThreadInfo> list = new ArrayList<ThreadInfo>();
               groups.put(groupName, list);
            }

            groups.get(groupName).add(info);
         }

         // Now take the grouped stacks and dump them out
         for (Map.Entry<String, List<ThreadInfo>> entry : groups.entrySet())
         {
            out.print("Thread Group: ");
            out.println(entry.getKey());
            out.println(UNDERLINE);

            for (ThreadInfo info : entry.getValue())
            {
               dumpThreadTrace(info.mThread, info.mTrace, out);
            }
         }
      }
   }

   /**
    * Prints the process details that ProcessInfo exposes when running under a recognized launcher;
    * otherwise a single placeholder line is printed.
    */
   private static void dumpLauncherInfo(PrintStream out)
   {
      out.println();
      out.println("Launcher Info:");
      out.println(UNDERLINE);

      if (ProcessInfo.isRunningInLauncher())
      {
         int i;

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
         
         // Each VM option is printed on its own line at double indent, so options containing
         // spaces stay readable.
         for (i = 0; i < args.length; i++)
         {
            out.print(INDENT);
            out.print(INDENT);
            out.println(args[i]);
         }
      }
      else
      {
         // Not running in a launcher we recognize
         out.print(INDENT);
         out.println("(not running in a recognized launcher)");
      }

      out.println();
   }

   /**
    * Prints thread counters from the ThreadMXBean and, when CPU timing is both supported and
    * enabled, a per-thread CPU table. The table shows each thread's share of the summed CPU time
    * and its share of VM uptime.
    */
   private static void dumpThreadUsage(PrintStream out)
   {
      out.println();
      out.println("Thread Usage:");
      out.println(UNDERLINE);

      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

      if (threadBean == null)
      {
         out.println("\tCould not access ThreadMXBean to check for thread usage.");
         return;
      }

      out.print(INDENT);
      out.print("Peek thread count: ");
      out.println(threadBean.getPeakThreadCount());
      out.print(INDENT);
      out.print("Current thread count: ");
      out.println(threadBean.getThreadCount());
      out.print(INDENT);
      out.print("Daemon thread count: ");
      out.println(threadBean.getDaemonThreadCount());
      out.print(INDENT);
      out.print("Total threads started: ");
      out.println(threadBean.getTotalStartedThreadCount());

      // getThreadCpuTime may throw if timing is unsupported, so both the supported and enabled
      // checks must pass before any per-thread query runs.
      if (threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled())
      {
         long[] ids = threadBean.getAllThreadIds();
         double totalTime = 0;
         // Tracks the longest thread name so the times can be aligned in one column; it stays at
         // MIN_VALUE only when the table has no rows, and then the padding loop never runs.
         int threadNameMaxLength = Integer.MIN_VALUE;
         List<ThreadTime> threadCPU = new ArrayList<ThreadTime>();
         for (int i = 0; i < ids.length; i++)
         {
            // A time of -1 means the thread is no longer alive or timing is unavailable for it, so
            // such threads are left out of both the table and the total.
            if (threadBean.getThreadCpuTime(ids[i]) != -1)
            {
               // Max depth 0 fetches only the name and no stack; null means the thread died
               // between the two calls.
               java.lang.management.ThreadInfo threadInfo = threadBean.getThreadInfo(ids[i], 0);
               if (threadInfo == null)
               {
                  continue;
               }
               // CPU time arrives in nanoseconds, and dividing by 1,000,000 gives milliseconds;
               // for example, 25,000,000 ns becomes 25.0 ms.
               double threadCpuTime = threadBean.getThreadCpuTime(ids[i]) / 1000000.0;
               totalTime += threadCpuTime;
               String name = threadInfo.getThreadName();
               
               threadCPU.add(new ThreadTime(name, threadCpuTime));
               threadNameMaxLength = Math.max(threadNameMaxLength, name.length());
            }
         }
         
         // ThreadTime sorts by name first, so rows appear alphabetically and not by CPU use.
         Collections.sort(threadCPU);
         
         out.println();
         out.print(INDENT);
         out.println("Per thread CPU Times (active threads only):");
         out.print(INDENT);
         out.println(UNDERLINE);
         out.print(INDENT);
         out.println("  Note: These values cannot be used for significant performance analysis.");
         out.print(INDENT);
         out.println("        They do not contain any metrics from any threads that ran and then");
         out.print(INDENT);
         out.println("        stopped so the percentages will be somewhat inaccurate.");
         out.println();
         
         long uptimeMS = ManagementFactory.getRuntimeMXBean().getUptime();
         
         boolean firstLine = true;
         
         for (ThreadTime entry : threadCPU)
         {
            out.print(INDENT);
            out.print(INDENT);
            
            out.print(entry.getName());
            out.print(": ");
            
            // Pads each name with spaces up to the longest name; for example, names of 4 and 10
            // characters give the shorter one 6 spaces of padding.
            for (int f=0; f < (threadNameMaxLength - entry.getName().length()); f++)
            {
               out.print(' ');
            }
            
            out.print(entry.getValue());
            out.print(" ms");
            
            // Worked example: 50 ms of a 200 ms total gives 25%, and 50 ms of a 10,000 ms uptime
            // gives 0.5%. The "of active" and "since VM start up" labels appear only on the first
            // row.
            double threadPCT = (entry.getValue() / totalTime) * 100.0;
            double uptimePCT = (entry.getValue() / (double) uptimeMS) * 100.0;
            
            out.print(" (");
            out.print(formatDouble(threadPCT));
            out.print("%");
            
            if (firstLine)
               out.print(" of active");
            
            out.print("/");
            out.print(formatDouble(uptimePCT));
            out.print("%");
            
            if (firstLine)
               out.print(" since VM start up");
               
            out.println(")");
            
            firstLine = false;
         }
      }
      else
      {
         out.print(INDENT);
         out.println("** Thread CPU timing is not supported/enabled **");
      }

      out.println();
   }

   /**
    * Dumps a thread trace, usually only used when a native VM stack dump is not available
    */
   private static void dumpThreadTrace(Thread t, StackTraceElement[] trace, PrintStream out)
         throws IOException
   {
      // Dump the thread name and attributes
      // ex: Thread: Finalizer, daemon, id=3, priority=8, state=RUNNABLE, thread group=system

      out.print(INDENT);
      // The line format matches the example in the comment above, with the group name or NO_GROUP
      // at the end.
      out.print("Thread: ");
      out.print(t.getName());
      if (t.isDaemon())
      {
         out.print(", daemon");
      }
      out.print(", id=");
      out.print(t.getId());
      out.print(", priority=");
      out.print(t.getPriority());
      out.print(", state=");
      out.print(t.getState());
      out.print(", thread group=");
      // A thread that has terminated returns a null group, so the name is read only when a group
      // exists.
      ThreadGroup g = t.getThreadGroup();
      if(g != null) {
          out.print(g.getName());
      }
      else {
          out.print(NO_GROUP);
      }
      out.println();

      // Loop through the stack trace and dump out the frame information
      for (int i = 0; i < trace.length; i++)
      {
         StackTraceElement element = trace[i];

         out.print(INDENT);
         out.print(INDENT);
         out.println(element.toString());
      }

      out.println();
   }

   /**
    * Prints one group line, its direct threads one level deeper, and then recurses into each
    * direct subgroup with the indent grown by INDENT, so depth in the output matches depth in the
    * group tree.
    */
   private static void dumpThreadTree(PrintStream out, ThreadGroup currentGroup, String currentIndent)
   {
      // First dump the current group
      // * ThreadGroup 'Main Thread Group' [max priority=10, thread count=2]

      int numThreadsInGroup = currentGroup.activeCount();

      out.print(currentIndent);
      // The thread count printed here is activeCount's estimate taken before enumeration, so it
      // can differ from the number of thread lines that follow.
      out.println("* ThreadGroup '" + currentGroup.getName() + "'" + " [max priority=" + currentGroup.getMaxPriority()
            + ", thread count=" + numThreadsInGroup + "]");
      currentIndent += INDENT;

      // Put all of the threads in this group into an array and get details
      Thread[] threadsInGroup = new Thread[numThreadsInGroup];
      // Enumeration is non-recursive, so subgroup threads are listed only under their own group.
      // The returned count, not the array length, bounds the loop, because threads may end between
      // the two calls.
      numThreadsInGroup = currentGroup.enumerate(threadsInGroup, false);

      // We have all of the threads in this thread group
      // Loop through and print out the details for each thread
      for (int i = 0; i < numThreadsInGroup; i++)
      {
         Thread t = threadsInGroup[i];

         // ex: - Thread: 'Finalizer' [(daemon), id=3, priority=8, state=RUNNABLE]
         out.print(currentIndent);
         out.print("- Thread: ");
         out.print("'" + t.getName() + "' [");

         if (t.isDaemon())
         {
            out.print("(daemon), ");
         }
         out.print("id=");
         out.print(t.getId());
         out.print(", priority=");
         out.print(t.getPriority());
         out.print(", state=");
         out.print(t.getState());
         out.print("]");
         out.println();
      }

      // After printing out the current group, get the children groups and descend into them
      int numGroupsInGroup = currentGroup.activeGroupCount();
      // Subgroups are sized and enumerated the same way as threads, again using the returned count
      // in case groups were destroyed in between.
      ThreadGroup[] subGroups = new ThreadGroup[numGroupsInGroup];
      numGroupsInGroup = currentGroup.enumerate(subGroups, false);

      for (int i = 0; i < numGroupsInGroup; i++)
      {
         dumpThreadTree(out, subGroups[i], currentIndent);
      }
   }

   /**
    * Dump what we can glean from the available GarbageCollectionMXBeans
    */
   private static void dumpGCUsage(PrintStream out)
   {
      // Prints, for each collector bean, its collection count, total time in seconds, average
      // milliseconds per collection and the memory pools it manages.
      out.println("GC activity");
      out.println(UNDERLINE);

      // Get the GC beans
      List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();

      for (GarbageCollectorMXBean bean : gcBeans)
      {
         out.println("  " + bean.getName() + ":");
         out.println("              Count: " + bean.getCollectionCount());
         out.println("               Time: " + getTimeInSeconds(bean.getCollectionTime()));
         // The average is printed only for a nonzero count, which avoids dividing by zero; for
         // example, 1500 ms over 3 collections prints as 500.
         if (bean.getCollectionCount() > 0)
         {
            out.println("    Time/Collection: " + formatDouble((double) bean.getCollectionTime() / bean.getCollectionCount()) + " (ms, avg)");
         }

         // Dump the memory pool names associated with this Garbage Collector
         for (String name : bean.getMemoryPoolNames())
         {
            out.println("        Memory pool: " + name);
         }
      }
   }

   /**
    * Dump what we can glean from the available MemoryMXBeans
    */
   private static void dumpMemoryUsage(PrintStream out)
   {
      // When the memory bean is unavailable, only the Runtime totals are printed and the method
      // returns early, so no graphs or pools appear.
      MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

      if (memoryBean == null)
      {
         out.println("\tCould not access MemoryMXBean to report memory usage, falling back to basics.");

         // Dump basic memory information we get from Runtime
         out.println("Basic Memory Usage");
         out.println(UNDERLINE);
         
         out.println(" Free Memory: " + getMemInMeg(Runtime.getRuntime().freeMemory()));
         // Used memory is derived as total minus free of the current heap; for example, 256 Mb
         // total with 100 Mb free prints as 156 Mb used.
         out.println(" Used Memory: " + getMemInMeg(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
         out.println("Total Memory: " + getMemInMeg(Runtime.getRuntime().totalMemory()));
         out.println("  Max Memory: " + getMemInMeg(Runtime.getRuntime().maxMemory()));
         
         out.println();
         
         return;
      }

      out.println("VM Memory Usage Summary");
      out.println(UNDERLINE);

      out.print(INDENT);
      out.print("Pending Finalization Count: ");
      out.println(memoryBean.getObjectPendingFinalizationCount());

      // Heap and non-heap summaries are drawn first, then one graph per memory pool in the order
      // the management factory returns them.
      graphMemoryUsage(out, "Heap", memoryBean.getHeapMemoryUsage());
      graphMemoryUsage(out, "Non - Heap", memoryBean.getNonHeapMemoryUsage());

      out.println("\n");
      out.println("VM Memory Pools");
      out.println(UNDERLINE);

      List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();

      for (MemoryPoolMXBean pool : pools)
      {
         graphMemoryUsage(out, pool.getName(), pool.getUsage());
      }
   }

   /**
    * Draws a three-line ASCII bar for one memory area: '#' for used, '|' at the committed mark,
    * and the right edge standing for max. Init, used and committed sizes follow in megabytes.
    */
   private static void graphMemoryUsage(PrintStream out, String name, MemoryUsage usage)
   {
      String indent = INDENT;

      double max;

      // An undefined max (-1) is replaced by the largest of init, committed and used, so the
      // fractions stay between 0 and 1. If all three are zero, 0/0 gives NaN, and NaN casts to a
      // width of 0.
      if (usage.getMax() == -1)
      {
         max = Math.max(usage.getInit(), Math.max(usage.getCommitted(), usage.getUsed()));
      }
      else
      {
         max = usage.getMax();
      }

      // Get the percentages
      double usedFraction = usage.getUsed() / max;
      // Both fractions are relative to the same max, so committed is never drawn as beyond max
      // when max is defined.
      double commitedFraction = usage.getCommitted() / max;

      // Create the boundaries for a graph totaling 80 chars wide
      int graphWidth = 80 - indent.length();

      // Remove the size taken up by the begin and end '+'s
      int barWidth = graphWidth - 2;
      // With the four-space indent, graphWidth is 76 and barWidth is 74 characters between the two
      // '+' signs.
      int maxWidth = barWidth;

      // Truncates toward zero; for example, a 0.5 fraction gives 37 columns. A full bar is
      // shortened by one column so the committed marker still fits inside the frame.
      int usedWidth = (int) (barWidth * usedFraction);
      if (usedWidth == maxWidth)
         usedWidth--;

      // Example: a 0.75 fraction gives (int) 55.5, which is 55 columns.
      int committedWidth = (int) (barWidth * commitedFraction);
      if (committedWidth == maxWidth)
         committedWidth--;

      // The gap is the spaces between the used fill and the '|' marker, clamped at zero in case
      // used exceeds committed. With 37 and 55 the gap is 18, and the right gap is 74 - 55 - 1 =
      // 18, so the interior totals 74.
      int usedCommitedGap = Math.max(0, committedWidth - usedWidth);
      int commitedMaxGap = Math.max(0, maxWidth - committedWidth - 1);

      // +--[Heap]------------------------------------------+

      String title = "--[" + name + "]--";
      // Dashes after the title fill the top line to barWidth. "--[Heap]--" is 10 characters and
      // leaves 64 dashes, while a title longer than 74 makes this negative.
      int remaining = barWidth - title.length();

      out.print(indent);
      out.print('+');
      out.print(title);
      // A negative count makes repeat print its out-of-range notice instead of dashes.
      repeat(out, '-', remaining);
      out.println('+');

      // +#############          |          + max (128 Mb)

      out.print(indent);
      out.print('+');
      repeat(out, '#', usedWidth);
      repeat(out, ' ', usedCommitedGap);
      out.print('|');
      repeat(out, ' ', commitedMaxGap);
      out.print('+');
      // The label shows the raw max, so an undefined max prints "-1 (undefined)" even though the
      // bar used a derived maximum.
      out.println(" max (" + getMemInMeg(usage.getMax()) + ")");

      out.print(indent);
      out.print('+');
      repeat(out, '-', barWidth);
      out.println('+');

      // Init, used and committed values, one per line

      out.println("          Init: " + getMemInMeg(usage.getInit()));
      out.println("          Used: " + getMemInMeg(usage.getUsed()));
      out.println("     Committed: " + getMemInMeg(usage.getCommitted()));

      out.println();
   }

   /**
    * Runs two deadlock checks in turn: the monitor-only check when contention monitoring is
    * supported, then findDeadlockedThreads through reflection. The stack map parameter is not read
    * here.
    */
   private static void dumpThreadDeadlocks(PrintStream out, Map<Thread, StackTraceElement[]> stack)
   {
      out.println();
      out.println("Deadlocked Threads:");
      out.println(UNDERLINE);

      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

      if (threadBean == null)
      {
         out.println("\tCould not access ThreadMXBean to check for deadlocks.");
         return;
      }

      long[] deadlocked = null;

      // Contention monitoring is switched on only for the duration of the check and then set back
      // to its earlier state, so the process setting is left as it was found.
      if (threadBean.isThreadContentionMonitoringSupported())
      {
         // Enable monitoring
         boolean was_enabled = threadBean.isThreadContentionMonitoringEnabled();
         if (!was_enabled)
         {
            threadBean.setThreadContentionMonitoringEnabled(true);
         }

         try
         {
            // Returns null or an empty array when no threads are deadlocked on monitors; both are
            // reported the same way.
            deadlocked = threadBean.findMonitorDeadlockedThreads();

            if (deadlocked == null || deadlocked.length == 0)
            {
               out.println("\tno monitor deadlocked threads detected.");
            }
            else
            {
               for (int i = 0; i < deadlocked.length; i++)
               {
                  out.println("\tThread with ID " + deadlocked[i] + " is marked as monitor deadlocked");
               }
            }
         }
         catch (SecurityException se)
         {
            out.println("Could not check monitor deadlocked threads: " + se.getMessage());
            se.printStackTrace(out);
         }

         // Reset monitoring
         threadBean.setThreadContentionMonitoringEnabled(was_enabled);
      }

      // Java 6 API
      try
      {
         // Looking the method up by name lets this run where ThreadMXBean lacks it. A missing
         // method raises NoSuchMethodException, which the generic catch below reports as a
         // message.
         Method m = ThreadMXBean.class.getDeclaredMethod("findDeadlockedThreads");
         // Passing a null argument array is accepted by Method.invoke for a no-argument method.
         Object temp = m.invoke(threadBean, (Object[]) null);
         deadlocked = (long[]) temp;

         if (deadlocked == null || deadlocked.length == 0)
         {
            out.println("\tno Java 6 deadlocked threads detected.");
         }
         else
         {
            for (int i = 0; i < deadlocked.length; i++)
            {
               out.println("\tThread with ID " + deadlocked[i] + " is marked as Java 6 deadlocked");
            }
         }
      }
      catch (SecurityException se)
      {
         out.println("\tCould not check Java 6 deadlocked threads: " + se.getMessage());
         se.printStackTrace(out);
         // A SecurityException ends the method early, so the trailing blank line is not printed on
         // this path.
         return;
      }
      catch (Exception e)
      {
         out.println("\tCould not check Java 6 deadlocked threads: " + e.getMessage());
      }

      out.println("");
   }

   /**
    * Prints VM name, vendor, version and uptime in milliseconds from the runtime bean, or vendor
    * and version system properties when the bean is null.
    */
   private static void dumpVMInfo(PrintStream out)
   {
      out.println("VM Info");
      out.println(UNDERLINE);

      RuntimeMXBean mbean = ManagementFactory.getRuntimeMXBean();
      if (mbean != null)
      {
         out.print(INDENT);
         out.print("VM Name: ");
         out.println(mbean.getVmName());
         out.print(INDENT);
         out.print("VM Vendor: ");
         out.println(mbean.getVmVendor());
         out.print(INDENT);
         out.print("VM Version: ");
         // Pairs the java.version property with the bean's VM version, since the two can differ.
         out.print(SystemProperties.get("java.version"));
         out.print(" (");
         out.print(mbean.getVmVersion());
         out.println(")");
         out.print(INDENT);
         out.print("VM Uptime: ");
         out.println(mbean.getUptime());
      }
      else
      {
         // Falback to system properties to get what info we can glean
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

   /**
    * Prints OS name, version, architecture and CPU count from the OS bean, falling back to the
    * matching system properties when the bean is null.
    */
   private static void dumpOsInfo(PrintStream out)
   {
      out.println("OS Info");
      out.println(UNDERLINE);

      OperatingSystemMXBean mbean = ManagementFactory.getOperatingSystemMXBean();
      if (mbean != null)
      {
         out.print(INDENT);
         out.print("OS Name: ");
         out.println(mbean.getName());
         out.print(INDENT);
         out.print("OS Version: ");
         out.println(mbean.getVersion());
         out.print(INDENT);
         out.print("OS Arch: ");
         out.println(mbean.getArch());
         out.print(INDENT);
         out.print("Available CPU Count: ");
         out.println(mbean.getAvailableProcessors());
      }
      else
      {
         // Fallback to system properties to get what info we can glean
         out.print(INDENT);
         out.print(SystemProperties.get("os.name"));
         out.print(" ");
         out.print(SystemProperties.get("os.version"));
         out.print(" (");
         out.print(SystemProperties.get("os.arch"));
         out.println(")");
      }

      out.println();
   }

   /**
    * Prints a character count times in one write. Negative counts, or counts above 150, print a
    * bracketed notice instead, which keeps a bad width from producing a huge or invalid line.
    */
   private static void repeat(PrintStream out, char c, int count)
   {
      if (count < 0 || count > 150)
      {
         out.print("(count out of range " + count + ")");
         return;
      }

      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < count; i++)
      {
         buffer.append(c);
      }

      out.print(buffer.toString());
   }

   private static String getMemInMeg(long mem)
   {
      // -1 is the management API's marker for an undefined size, so it is shown as text instead of
      // being converted.
      if (mem == -1)
      {
         return "-1 (undefined)";
      }

      // Converts bytes to binary megabytes; for example, 134,217,728 bytes becomes "128 Mb" and
      // 1,572,864 bytes becomes "1.5 Mb".
      return formatDouble(mem / (1024.0 * 1024.0)) + " Mb";
   }

   private static String formatDouble(double value)
   {
      // Locks the shared formatter because NumberFormat is not safe for concurrent use.
      synchronized (DOUBLE_FORMAT)
      {
         return DOUBLE_FORMAT.format(value);
      }
   }

   private static String getTimeInSeconds(final long timeInMilliseconds)
   {
      // Divides by 1000.00 so the result keeps its fraction; for example, 2500 ms becomes "2.5 s".
      return String.valueOf(timeInMilliseconds / 1000.00) + " s";
   }

   /**
    * Hands back a string containing a native thread dump. The format
    * of this content varies according to the type of VM and platform.
    *
    * @return a string containing a native thread dump, or null if no access
    */
   private static String getNativeStack()
   {
      // Stays null unless a native call returns text, and null tells dumpStack to use the
      // Java-level fallback.
      String result = null;

      // Picks exactly one native method based on VM vendor, then Unix, then the Java version
      // number. Each native method may itself return null on failure.
      try
      {
         // Vendor 2 is the IBM VM
         if (SysInfo.getVMVendor() == 2)
         {
            result = getIBMNativeThreadDump();
         }
         else if (SysInfo.isUnix())
         {
            result = getUnixNativeThreadDump();
         }
         else
         {
            if (SysInfo.getJavaVersionNumber() >= 16)
            {
                result = getWindowsJava6NativeThreadDump(SystemProperties.get("java.home"));
            }
            else
            {
                result = getWindowsJava5NativeThreadDump();
            }
         }
      }
      catch (UnsatisfiedLinkError e)
      {
         // Native library not available in this VM
         // Not a lot we can do about this, so log it, and move on
         CAT.log("noNativeStackDump", e);
      }
      catch (Exception e)
      {
         CAT.errorUnexpected("Could not obtain a thread dump from the native VM. Lock and monitor information will not be available.", e);
      }

      // Callers must handle null here, as dumpStack does by printing grouped Java stack traces
      // instead.
      return result;
   }

   /**
    * @return String containing the thread dump, or null if it failed
    */
   private static native String getIBMNativeThreadDump();

   /**
    * @return String containing the thread dump, or null if it failed
    */
   private static native String getUnixNativeThreadDump();

   /**
    * @return String containing the thread dump, or null if it failed
    */
   private static native String getWindowsJava6NativeThreadDump(String javahome);

   /**
    * @return String containing the thread dump, or null if it failed
    */
   private static native String getWindowsJava5NativeThreadDump();
   
   /**
    * Holds one table row of thread name and CPU milliseconds for dumpThreadUsage; ordering is by
    * name, then by time.
    */
   private static final class ThreadTime implements Comparable<ThreadTime>
   {
      private final String mName;
      private final double mTime;
      
      private ThreadTime(String name, double time)
      {
         mName = name;
         mTime = time;
      }

      /**
       * Combines the name hash and a double hash in the standard 31-multiplier pattern, folding
       * the long into an int, so equal rows always hash alike.
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((mName == null) ? 0 : mName.hashCode());
         long temp = HashUtil.hashDouble(mTime);
         result = prime * result + (int) (temp ^ (temp >>> 32));
         return result;
      }

      @Override
      public boolean equals(Object obj)
      {
         if (this == obj) return true;
         if (obj == null) return false;
         if (getClass() != obj.getClass()) return false;
         ThreadTime other = (ThreadTime) obj;
         if (mName == null)
         {
            if (other.mName != null) return false;
         }
         else if (!mName.equals(other.mName)) return false;
         // Times are compared with CompareUtil, not ==, to match how hashCode treats the double
         // value.
         if (!(CompareUtil.compare(mTime, other.mTime) == 0)) return false;
         return true;
      }

      /**
       * Orders by name first and uses time only to break ties, so two threads with the same name
       * sort by ascending CPU time. A null name would throw here.
       */
      public int compareTo(ThreadTime o)
      {
         int result = mName.compareTo(o.mName);
         
         if (result == 0)
         {
             // Double.compare gives a total order, including for NaN and signed zeros.
             result = Double.compare(mTime, o.mTime);
         }
         
         return result;
      }

      private String getName()
      {
         return mName;
      }

      private double getValue()
      {
         return mTime;
      }
   }   
}
