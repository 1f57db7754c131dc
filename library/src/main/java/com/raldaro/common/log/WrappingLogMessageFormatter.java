package com.raldaro.common.log;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * A message formatter subclass that word wraps long lines (unobtrusively) at a
 * fixed number of columns. A tab character is considered to be equivalent to
 * the advance to the next 8 column boundary for the purposes of line wrapping.
 * Words containing '.' characters may be broken after a '.' when they do not
 * fit on the current line.
 */
public class WrappingLogMessageFormatter extends DefaultLogMessageFormatter
{
    /**
	 * Constructs a new WrappingLogMessageFormatter that wraps at 80 columns
	 * and indents wrapped lines.
	 */
    public WrappingLogMessageFormatter()
    {
    }

    /**
     * Constructs a new WrappingLogMessageFormatter with the specified columns
     * and indentation policy.
     * 
     * @param columns
     *            the column that triggers wrapping. Lines are broken instead of
     *            continuing past this column position. Default is 80.
     * @param indentWrappedLines
     *            true if wrapped lines should be indented from the originals.
     *            Default is true.
     * @param suppressImplDetails
     *            true if implementation classes should be removed from any
     *            enclosed exceptions.
     */
    public WrappingLogMessageFormatter(int columns, boolean indentWrappedLines,
            boolean suppressImplDetails)
    {
        super(suppressImplDetails);
        mColumns = columns;
        mIndentWrappedLines = indentWrappedLines;
    }

    /**
     * Gets the maximum length before wrapping the line at the last word
     * boundary. Default is 80.
     * 
     * @returns the column that triggers wrapping.
     */
    public int getColumns()
    {
        return mColumns;
    }

    /**
     * Sets the maximum length before wrapping the line at the last word
     * boundary. Default is 80. The new value will take effect for all calls to
     * {@link #format} made after a call to this method.
     * 
     * @param columns
     *            the new column limit for outgoing messages.
     */
    public void setColumns(int columns)
    {
        mColumns = columns;
    }

    /**
     * Gets the setting that controls wrapped line indentation. This is
     * typically true (the default) so that you can visually tell that the
     * entire log message is a single logical unit and hasn't been split up.
     * 
     * @return true if wrapped lines should be indented from the originals.
     */
    public boolean isIndentWrappedLines()
    {
        return mIndentWrappedLines;
    }

    /**
     * Sets the setting that controls wrapped line indentation. This is
     * typically true (the default value) so that you can visually tell that the
     * entire log message is a single logical unit and hasn't been split up.
     * 
     * @param indentWrappedLines
     *            true if wrapped lines should be indented from the originals.
     */
    public void setIndentWrappedLines(boolean indentWrappedLines)
    {
        mIndentWrappedLines = indentWrappedLines;
    }

    /**
     * Formats the message and writes it to the output stream enforcing line
     * width. This method first invokes the superclass format method to create
     * the formatted message and then calls an internal method to wrap lines
     * longer than {@link #mColumns}.
     * 
     * @param message
     *            the message to format.
     * @param out
     *            the output stream to write to.
     * @throws IOException
     *             on error.
     */
    public void format(LogMessage message, Writer out) throws IOException
    {
        StringWriter sw = new StringWriter();
        super.format(message, sw);
        // The whole message is formatted into a buffer first, because wrapping needs the complete
        // text to track columns across every line.
        out.write(wordWrap(sw.toString()));
    }

    /**
     * Word wraps the string according to the class configuration parameters.
     * 
     * @param s
     *            the string to word wrap.
     * @return the string with newlines inserted to wrap long lines.
     */
    private String wordWrap(String s)
    {
        // Twice the input length leaves room for the separators and two-space indents that
        // wrapping inserts.
        StringBuffer sb = new StringBuffer(s.length() * 2);
        // Delimiters are returned as tokens, one character each, so every space, tab and newline
        // passes through the loop and is counted in the column.
        StringTokenizer st = new StringTokenizer(s, " \t\n\r", true);

        int col = 0;
        while (st.hasMoreTokens())
        {
            String word = st.nextToken();
            int wordlength = word.length();

            if ("\t".equals(word))
            {
                // A tab advances to the next multiple of 8; at column 13 it counts as 8 - 5 = 3
                // columns, ending at 16.
                wordlength = 8 - (col % 8);
                // A tab that would reach the limit is replaced by a line break rather than
                // written. Words wrap only when they pass the limit, so a tab wraps one column
                // earlier.
                if ((col + wordlength) >= mColumns)
                {
                    sb.append(LINE_SEPARATOR);
                    if (mIndentWrappedLines)
                    {
                        sb.append("  ");
                        col = 2;
                    }
                    else
                        col = 0;
                }
                else
                {
                    sb.append('\t');
                    col += wordlength;
                }
            }
            else if ("\n".equals(word))
            {
                // Only '\n' resets the column. A '\r' token goes to appendWord and counts as one
                // column.
                sb.append('\n');
                col = 0;
            }
            else
            {
                // Spaces also go through appendWord, so a space that would overflow becomes the
                // break point.
                col = appendWord(word, wordlength, col, sb);
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes one token to sb and returns the column after it. Dotted words recurse once per piece.
     */
    private int appendWord(String word, int wordlength, int col, StringBuffer sb)
    { 
        // The word is too long, wrap it. If it contains '.' characters,
        // append it piece by piece, breaking after each '.'.
        // Otherwise, if more than a tenth of the line is left and more than
        // a tenth of the line would overflow, output the part of the word
        // that fits.
        //
        // Then output a NL and put the (rest of the) word there.
        //
        if ((col + wordlength) > mColumns)
        {
            int dot = word.indexOf('.');
            // The first '.' must have text on both sides. Each piece then ends in '.', so the
            // recursive call never splits it again. Example: "com.raldaro.Log" is written as "com.",
            // "quest.", "Log", each wrapped separately.
            if (dot > 0 && (dot < word.length() - 1))
            {                                
                int begin = 0;
                for (int i = dot; i < word.length(); i++) 
                {
                    if (word.charAt(i) == '.')
                    {
                        String subword = word.substring(begin, i + 1);
                        col = appendWord(subword, subword.length(), col, sb);
                        begin = i + 1;
                    }
                }
                
                // dump remaining string (possible word ending with '.' character)
                String lastword = word.substring(begin);
                if (lastword.length() > 0)
                    col = appendWord(lastword, lastword.length(), col, sb);
                
                return col ;
            }
            else if ((mColumns - col) > (mColumns / 10) && ((wordlength - (mColumns - col)) > (mColumns / 10)))
            {
                sb.append(word.substring(0, mColumns - col));
                word = word.substring(mColumns - col);
                wordlength = word.length();
            }
            
            // The remainder goes on the new line without another check, so a remainder longer than
            // the line is not cut again.
            sb.append(LINE_SEPARATOR);
            if (mIndentWrappedLines)
            {
                sb.append("  ");
                col = 2;
            }
            else
                col = 0;
            // A blank that caused the wrap is dropped, so the continuation line does not start
            // with it.
            if (" ".equals(word) || "\t".equals(word))
                return col;
        }

        sb.append(word);
        col += wordlength;
        
        return col;

    }

    private int mColumns = 80;
    private boolean mIndentWrappedLines = true;
}
