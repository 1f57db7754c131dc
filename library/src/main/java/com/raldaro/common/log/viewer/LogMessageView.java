/*
 * Read-only detail panel for a single log message. Category and thread sit in a top grid, and the
 * message text and any exception stack trace appear in separate tabs. A caller fills the panel
 * with showMessage or empties it with clear.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.LogMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LogMessageView extends JPanel
{
   private JTextField mCategoryField;
   private JTextField mThreadField;
   private JTextArea mMessageArea;
   private JTextArea mExceptionArea;
   /**
    * A monospaced font keeps the columns of stack traces and preformatted messages aligned.
    */
   private static final Font MONOSPACED = new Font("Courier New", Font.PLAIN, 12);

   public LogMessageView()
   {
      super(new BorderLayout());
      initContents();
   }

   private void initContents()
   {
      JPanel top = new JPanel(new GridBagLayout());
      EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
      // A single constraints object is reused for all four cells, so each cell resets every field
      // it depends on. Each label takes one cell without stretching. Each field uses REMAINDER to
      // end the row and takes all the extra width.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.insets = new Insets(5, 5, 0, 0);
      top.add(new JLabel("Category:"), gbc);
      mCategoryField = new JTextField();
      mCategoryField.setBorder(emptyBorder);
      mCategoryField.setEditable(false);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.insets = new Insets(5, 5, 0, 5);
      top.add(mCategoryField, gbc);
      gbc.gridwidth = 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.insets = new Insets(5, 5, 0, 0);
      top.add(new JLabel("Thread:"), gbc);
      mThreadField = new JTextField();
      mThreadField.setBorder(emptyBorder);
      mThreadField.setEditable(false);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.insets = new Insets(5, 5, 0, 5);
      top.add(mThreadField, gbc);
      add(top, BorderLayout.NORTH);
      
      JTabbedPane tabs = new JTabbedPane();
      mMessageArea = new JTextArea();
      mMessageArea.setEditable(false);
      // Messages wrap at word boundaries, while the exception area below keeps each stack frame on
      // one line and scrolls horizontally instead.
      mMessageArea.setLineWrap(true);
      mMessageArea.setWrapStyleWord(true);
      mMessageArea.setFont(MONOSPACED);
      mMessageArea.setTabSize(4);
      tabs.addTab("Message", new JScrollPane(mMessageArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
      mExceptionArea = new JTextArea();
      mExceptionArea.setEditable(false);
      mExceptionArea.setLineWrap(false);
      mExceptionArea.setFont(MONOSPACED);
      mExceptionArea.setTabSize(4);
      tabs.addTab("Exception", new JScrollPane(mExceptionArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
      add(tabs, BorderLayout.CENTER);
      
      setPreferredSize(new Dimension(400, 300));
   }

   public void showMessage(LogMessage message)
   {
      mCategoryField.setText(message.getCategory());
      mThreadField.setText(message.getThreadName());
      mMessageArea.setText(message.getMessage());
      // Resetting the caret scrolls back to the start of the text, so a long message is not shown
      // from its end.
      mMessageArea.setCaretPosition(0);
      if (message.getThrowable() != null)
      {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         // The full stack trace, including any causes, is rendered into a string so it can be
         // shown as text.
         message.getThrowable().printStackTrace(pw);
         mExceptionArea.setText(sw.toString());
         mExceptionArea.setCaretPosition(0);
      }
      else
         mExceptionArea.setText("");
      validate();
   }

   /**
    * Empties every field; the file view calls this when the table selection becomes empty.
    */
   public void clear()
   {
      mCategoryField.setText("");
      mThreadField.setText("");
      mMessageArea.setText("");
      mExceptionArea.setText("");
      validate();
   }
}
