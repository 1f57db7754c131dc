package com.raldaro.common.wizard;

import com.raldaro.common.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper methods for console-based user input.
 * 
 */
public class ConsoleHelper
{
    /**
     * Matching is whole-string and case-insensitive, so "Y" and "YES" count but "yep" does not.
     * Input is never trimmed here, so " y" does not count either.
     */
    private static final String [] YES_RESPONSES = { "y", "yes" };
    private static final String [] NO_RESPONSES = { "n", "no" };
    
    /**
     * Convenience method to read a line from the specified reader.
     * 
     * @param in The input reader to use.
     * @return A line read from the reader.
     * @throws IOException If nothing could be read.
     */
    public static String readLine(BufferedReader in) throws IOException
    {
        // BufferedReader.readLine returns null only at end of stream, for example when piped input
        // runs out. Turning that into an IOException keeps callers from looping forever on null.
        String out = in.readLine();
        if (out == null)
        {
            throw new IOException("Nothing was read");
        }
        
        return out;
    }

    /**
     * Convenience method to check if the specified input is a valid answer to a
     * yes/no question.  An empty input is also accepted.
     * 
     * @param input
     * @return
     */
    public static boolean isValidYesNoInput(String input)
    {
        if (input == null)
        {
            return false;
        }
        else if (input.length() == 0)
        {
            // A bare ENTER is accepted so callers can apply a default answer. Note that an empty
            // line is neither a yes nor a no response.
            return true;
        }
        else
        {
            return isYesResponse(input) || isNoResponse(input);
        }
    }

    /**
     * Convenience method to check if the specified input is a valid indicator to the
     * wizard to go back to the previous menu.  Users enter the string "back" to 
     * trigger the behavior.
     * 
     * @param input
     * @return
     */
    public static boolean isBackInput(String input)
    {
        // Exact and case-insensitive: "BACK" matches, but "back " with a trailing space does not.
        return input != null && input.equalsIgnoreCase("back");
    }

    /**
     * Convenience method to check if the data represents a 'yes' response.
     * 
     * @param input
     * @return
     */
    public static boolean isYesResponse(String input)
    {
        return matchesResponse(input, YES_RESPONSES);
    }
    
    /**
     * Convenience method to check if the data represents a 'no' response.
     * 
     * @param input
     * @return
     */
    public static boolean isNoResponse(String input)
    {
        return matchesResponse(input, NO_RESPONSES);
    }
    
    /**
     * Convenience method to check if the specified input is a valid path.
     * 
     * @param input
     * @return
     */
    public static boolean isValidPathInput(String input)
    {
        // Any non-null string passes, including an empty one. The file system is not checked.
        return input != null;
    }
    
    /**
     * Convenience method to display a menu on the console.  Each menu item is an array of two
     * items.  The first item should contain exactly one character, which is the command that
     * causes this item to be selected.  The second element contains the menu item description.<br><br>
     * 
     * For example:<br>
     * <nobr>new String [][] { { "e", "Edit project settings" }, { "c", "Create project" } }</nobr>
     * 
     * @param menuItems The menu items to display.
     * @param out Output stream the menu is written to.
     */
    public static void displayMenu(String [][] menuItems, PrintStream out)
    {
        out.println("You have the following options:");
        for (int i = 0; i < menuItems.length; i++)
        {
            out.print("  ");
            // Only the first character of the command is shown and matched, so two items sharing a
            // first character cannot be told apart. A row with fewer than two elements throws
            // ArrayIndexOutOfBoundsException.
            out.print(menuItems[i][0].charAt(0));
            out.print(")  ");
            out.println(menuItems[i][1]);
        }
    }
    
    /**
     * Gets a selected menu item from a series of allowed options.  The method will loop
     * until a valid option is entered or the user chooses to go back.  If the user enters
     * the string 'back', this method will return the NUL character (i.e., '\0').
     * 
     * @param menuItems The various menu items, each formatted according to the displayMenu() method.
     * @param out Output stream used to send data to the user.
     * @param in Input stream used to get the user's response.
     * @return The first character in the option selected by the user, or the NUL character if the
     *      user chose to go back.
     * @throws IOException
     */
    public static char getMenuResponse(String [][] menuItems, PrintStream out, BufferedReader in)
        throws IOException
    {
        // (char) 0xffff marks "no default", so an empty answer is rejected and the menu is shown
        // again. No menu item may use that character as its command.
        return getMenuResponse(menuItems, out, in, (char) 0xffff);
    }
    
    /**
     * Gets a selected menu item from a series of allowed options.  The method will loop
     * until a valid option is entered or the user chooses to go back.  If the user enters
     * the string 'back', this method will return the NUL character (i.e., '\0').
     * 
     * @param menuItems The various menu items, each formatted according to the displayMenu() method.
     * @param out Output stream used to send data to the user.
     * @param in Input stream used to get the user's response.
     * @param defaultSelection The selection to choose by default if the user doesn't enter anything.
     *          Not used if this value is 0xffff.
     * @return The first character in the option selected by the user, or the NUL character if the
     *      user chose to go back.
     * @throws IOException
     */
    public static char getMenuResponse(String [][] menuItems, PrintStream out, BufferedReader in,
            char defaultSelection)
        throws IOException
    {
        String prompt = "What would you like to do?  ";
        if (defaultSelection != (char) 0xffff)
        {
            prompt += ("(default: " + defaultSelection + ") ");
        }
        displayMenu(menuItems, out);
        out.println();
        out.print(prompt);
        
        String userInput = readLine(in);
        // "back" is checked before validation because it is not a menu item. The '\0' it returns
        // means no menu item may use '\0' as its command.
        if (isBackInput(userInput))
        {
            return (char) 0;
        }
        
        while (!isValidMenuSelection(userInput, menuItems, defaultSelection))
        {
            out.println();
            out.println("** Unrecognized selection: '" + userInput + "'");
            out.println();
            
            displayMenu(menuItems, out);
            out.println();
            out.print(prompt);
            
            userInput = readLine(in);
            if (isBackInput(userInput))
            {
                return (char) 0;
            }
        }
        
        // Validation has already passed here, so empty input can only occur when a default exists.
        if (userInput == null || userInput.length() == 0)
        {
            if (defaultSelection == (char) 0xffff)
            {
                // This is a required item; the user can't leave this blank.
                assert userInput != null;
            }
            else
            {
                // No response was given, use the default selected menu item.
                return defaultSelection;
            }
        }
        
        // Only the first character is returned, so typing "edit" selects the item whose command is
        // 'e'.
        return userInput.charAt(0);
    }
    
    /**
     * Determines if the specified user input is a valid menu selection.  If the input is empty and
     * the defaultValue is 0xffff, it is not valid.  If the input is empty and the defaultValue is
     * not 0xffff, it is valid.
     * 
     * @param selection
     * @param menuItems
     * @param defaultValue
     * @return
     */
    private static boolean isValidMenuSelection(String selection, String [][] menuItems,
            char defaultValue)
    {
        if (selection == null || selection.length() < 1)
        {
            // Empty input is valid exactly when a default is available.
            return defaultValue != (char) 0xffff;
        }
        
        for (int i = 0; i < menuItems.length; i++)
        {
            // This is a case-sensitive comparison of first characters: "Edit" does not match
            // command "e", but "ex" does.
            if (selection.charAt(0) == menuItems[i][0].charAt(0))
            {
                // Found it!
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean matchesResponse(String input, String [] possible)
    {
        if (input == null)
        {
            return false;
        }

        for (int i = 0; i < possible.length; i++)
        {
            if (possible[i].equalsIgnoreCase(input))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Prints the given string to the given output stream.  The string is broken
     * into lines of at most 80 characters on whitespace.
     * 
     * @param out Output stream to print to.
     * @param text String to print.
     */
    public static void printText(PrintStream out, String text)
    {
        for (String s : breakLines(text))
        {
            out.println(s);
        }
    }
    
    /**
     * This method  will break a single line of text into multiple lines of 
     * text none to exceed 80 characters.
     * 
     * @param textToBreak Text to break into smaller chunks.
     * @return The list of lines representing the broken text; does not return <code>null</code>.
     */
    public static List<String> breakLines(String textToBreak)
    {
        return breakLines(textToBreak, 80);
    }
    
    /**
     * This method  will break a single line of text into multiple lines of 
     * text none to exceed lineLength characters.  A single word longer than
     * lineLength is kept on its own line.
     * 
     * @param textToBreak The text to break into smaller chunks.
     * @param lineLength The maximum width a line may have.
     * @return The list of lines representing the broken text; does not return <code>null</code>.
     */
    public static List<String> breakLines(String textToBreak, int lineLength)
    {
        List<String> lines = CollectionUtils.newArrayList();
        // currentLength is the width of currentLine, counting the single spaces between words.
        // Example with lineLength 10: "aaaa" gives 4. Adding "bbbb" needs 4+4+1=9 <= 10, so it
        // joins the line. Adding "cc" would need 9+2+1=12, so "cc" starts a new line.
        int currentLength = 0;
        StringBuffer currentLine = new StringBuffer();
        // Delimiters are dropped, so runs of whitespace collapse to one space and existing line
        // breaks in the text are not kept. Null text throws NullPointerException.
        StringTokenizer tokenizer = new StringTokenizer(textToBreak, " \t\n\r", false);
        
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            int tokenLength = token.length();
            
            // The first word of a line is appended even when it is longer than lineLength. This is
            // what puts an overlong word alone on its own line.
            if (currentLine.length() == 0)
            {
                // This is the first word of the line.  Just append.
                currentLength += tokenLength;
                currentLine.append(token);
            }
            else if (currentLength + tokenLength + 1 <= lineLength)
            {
                // This word still fits on the current line.
                currentLength += (tokenLength + 1);
                currentLine.append(" ");
                currentLine.append(token);
            }
            else
            {
                // This word is long enough to warrant a new line.
                lines.add(currentLine.toString());
                currentLength = tokenLength;
                currentLine = new StringBuffer(token);
            }
        }
        
        // The last line is always added, so empty or all-whitespace text yields one empty string
        // rather than an empty list.
        lines.add(currentLine.toString());
        return lines;
    }
    
    /**
     * This method prints "Press <ENTER> to continue." and halts until the user has
     * pressed the ENTER key.
     * 
     * @param in Input stream to read user's ENTER key event.
     * @param out Output stream used to send information the user.
     * @return <code>true</code> if the user pressed ENTER or <code>false</code> if the user
     *      entered "back".
     * @throws IOException 
     */
    public static boolean pressEnterToContinue(BufferedReader in, PrintStream out)
        throws IOException
    {
        out.println();
        out.println("Press <ENTER> to continue.");
        // Any input other than "back" continues, not just an empty line. End of input throws
        // IOException.
        if (isBackInput(readLine(in)))
        {
            // User asked to go back.
            return false;
        }
        
        return true;
    }
}
