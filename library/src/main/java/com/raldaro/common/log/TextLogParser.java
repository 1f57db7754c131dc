package com.raldaro.common.log;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.InvalidConfigException;
import com.raldaro.common.util.FakeThrowable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "text" log files and builds a list of {@link RawLogMessage}s.
 * The resulting {@link LogMessage} list can be accessed using
 * {@link #getLogMessages()} after calling {@link #parse()}.
 */
public class TextLogParser {

   //==================================
   // META METHODS

   /**
    * Builds a parser for the given text log file.
    * 
    * @param textLogFile the file parsed later with {@link #parse()}.
    */
   public TextLogParser(File textLogFile) {
      mTextLogFile = textLogFile;
   }

   /**
    * Returns the {@link LogMessage}s parsed by this parser.  Note
    * that the list is populated only after {@link #parse()} is
    * called.
    */
   public List getLogMessages() {
      // The same list is returned each time, and parse() only appends to it, so calling parse()
      // twice lists every entry twice.
      return mLogMessages;
   }

   /**
    * Reads the given log file and parses its log entries into the
    * {@link LogMessage} list available through
    * {@link #getLogMessages()}.  The file is read up to its end.
    */
   public void parse() throws IOException, ParseException {
      // FileReader decodes with the platform default charset.
      BufferedReader r = new BufferedReader(new FileReader(mTextLogFile));
      try {
      String line;

      MatchResult messageStart = null;
      MatchResult throwableStart = null;
      StringBuffer throwableTrace = new StringBuffer();
      StringBuffer contMessage = new StringBuffer();
      while((line = r.readLine()) != null) {
         Matcher matcher = MESSAGE_START_RE.matcher(line);

         if (matcher.matches()) {
            if (messageStart != null) {
               // complete the building of the previous LogMessage and
               // add into the list.
               mLogMessages.add(createMessage(messageStart, throwableStart, throwableTrace, contMessage));

               // Reset so the next entry does not inherit the previous trace or continuation text.
               throwableStart = null;
               throwableTrace.setLength(0);
               contMessage.setLength(0);
            }
            // A snapshot, since matcher is replaced for the next line.
            messageStart = matcher.toMatchResult();
            continue;
         }

         // Once a throwable has started, every line up to the next message start belongs to it;
         // only indented "at ..." lines are kept.
         if (throwableStart != null) {
            matcher = THROWABLE_TRACE_RE.matcher(line);
            if (matcher.matches()) {
               throwableTrace.append('\n').append(line);
            } else if (line.length() == 0) {
               // The line is unmatched because it's empty.  Ignore it.
            } else {
               // Reported and dropped, so a line such as "Caused by: ..." does not become part of
               // the trace.
               System.err.println("Unexpected line in stacktrace: " + line);
            }
            continue;
         }

         matcher = THROWABLE_START_RE.matcher(line);
         // A line shaped like "pkg.Name: text" starts a throwable only while the entry has no
         // continuation lines yet. After one has been added, such a line is kept as message text.
         if (matcher.matches() && contMessage.length() == 0) {
            // NOTE: the order of checks done above is important in
            // identifying a Throwable trace beginning because
            // {@link #THROWABLE_START_RE} may capture continued
            // messages in some cases.
            throwableStart = matcher.toMatchResult();
            continue;
         }

         // Each continuation line is added after a '\n', so lines "a" then "b" append "\na\nb" to
         // the first line's text.
         contMessage.append('\n').append(line);
      }
      if (messageStart != null) {
         mLogMessages.add(createMessage(messageStart, throwableStart, throwableTrace, contMessage));
      }
      } finally {
         r.close();
      }
   }

   private LogMessage createMessage(
         MatchResult messageStart,
         MatchResult throwableStart,
         StringBuffer throwableTrace,
         StringBuffer contMessage) throws ParseException {
      // A ParseException here ends parse(), and the entries built so far stay in the list.
      long timestamp = parseTimestamp(messageStart.group(TIMESTAMP_GROUP));
      String category = messageStart.group(CATEGORY_GROUP);
      String thread = messageStart.group(THREAD_GROUP);
      LogLevel level = LogLevel.valueOf(messageStart.group(LEVEL_GROUP));
      String message = new StringBuffer()
         .append(messageStart.group(MESSAGE_GROUP))
         .append(contMessage.toString())
         .toString();
      Throwable throwable = null;
      if (throwableStart != null) {
         String throwableMessage = throwableStart.group(3);
         String stackTrace = new StringBuffer()
            .append(throwableStart.group())
            .append(throwableTrace.toString())
            .toString();
         throwable = new FakeThrowable(
               throwableMessage,
               throwableMessage,
               stackTrace,
               throwableStart.group(1));
      }

      String source = messageStart.group(SOURCE_GROUP);
      return new RawLogMessage(timestamp, category, thread, level, message, throwable, source);
   }

   private long parseTimestamp(String s) throws ParseException {
      return DATE_FORMAT.parse(s).getTime();
   }

   // ARGS: LOG_FILE+
   public static void main(String[] args) throws IOException, ParseException, InvalidConfigException {
      LogManager.getInstance()
         .configure(new Config("log", new StringReader("Target.CONSOLE.threshold=\"OFF\";"), 0));
      for (int i = 0; i < args.length; i++) {
         File file = new File(args[i]);
         TextLogParser parser = new TextLogParser(file);
         System.out.println("Parsing " + file);
         parser.parse();
         System.out.println(parser.getLogMessages().size() + " log messages parsed.");

         // Write the messages into the new log file
         SerializedFileLogTarget target = new SerializedFileLogTarget(LogLevel.ALL, "new");
         // The converted log is written into the input file's directory.
         target.setDirectory(file.getAbsoluteFile().getParent());
         target.open();
         System.out.println("Writing to " + target.getFile());
         Iterator it = parser.getLogMessages().iterator();
         while(it.hasNext()) {
            LogMessage message = (LogMessage)it.next();
            target.log(message);
         }
         target.close();
         System.out.println("Writing completed.");
      }
   }


   //==================================
   // PRIVATE STATIC CONSTANTS
   private final static Pattern MESSAGE_START_RE = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) ([A-Z0-9]+) (?:<(.*)>)? *\\[(.*)\\] (.+?) - (.*)");
   /**
    * These numbers must follow the order of the capture groups in MESSAGE_START_RE.
    */
   private final static int TIMESTAMP_GROUP = 1;
   private final static int LEVEL_GROUP     = 2;
   private final static int SOURCE_GROUP     = 3;
   private final static int THREAD_GROUP    = 4;
   private final static int CATEGORY_GROUP   = 5;
   private final static int MESSAGE_GROUP   = 6;
   /**
    * Shared by all parsers. SimpleDateFormat keeps state while parsing, so parse must not run on
    * two threads at once.
    */
   private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   /**
    * "java.io.IOException: boom" matches with group 1 "java.io.IOException" and group 3 "boom".
    * The name needs at least one dot, and every segment at least two characters.
    */
   private final static Pattern THROWABLE_START_RE = Pattern.compile("([\\p{Alpha}_$][\\p{Alnum}_$]+\\.([\\p{Alpha}_$][\\p{Alnum}_$]+\\.)*[\\p{Alpha}_$][\\p{Alnum}_$]+): (.*)");

   private final static Pattern THROWABLE_TRACE_RE = Pattern.compile("[\\t ]+at .*");

   //==================================
   // PRIVATE MEMBER CONSTANTS

   /** The text log file to parse. */
   private final File mTextLogFile;

   // ArrayList
   private final List mLogMessages = new ArrayList();
}
