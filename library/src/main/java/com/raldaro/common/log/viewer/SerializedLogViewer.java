package com.raldaro.common.log.viewer;

import com.raldaro.common.log.LogFile;
import com.raldaro.common.log.MergedPsLogFiles;
import com.raldaro.common.log.PsLogFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The main window of the log viewer. Each log file opened gets a tab holding a LogFileView; the
 * File, Search and View menus act on the selected tab. A .pslog is read through PsLogFile, several
 * .pslog files of one set (the same name up to the "_NNN" rollover index) through
 * MergedPsLogFiles, and any other file as a text log through ImportedTextLogFile.
 */
public class SerializedLogViewer extends JFrame
{
   /** Opens the FindDialog. */
   public static final Action SEARCH_FIND_ACTION = new AbstractAction("Find...")
   {
      public void actionPerformed(ActionEvent e)
      {
         getViewer().showFindDialog();
      }
   };

   /** Finds the next message matching the text last searched for. */
   public static final Action SEARCH_FIND_NEXT_ACTION = new AbstractAction("Find Next")
   {
      public void actionPerformed(ActionEvent e)
      {
         if (getViewer().mFindText == null)
            getViewer().showFindDialog();
         else
            getViewer().findMessageContainingText(getViewer().mFindText);
      }
   };

   /** Finds the next message older than the one before it in the same thread. */
   public static final Action SEARCH_FIND_TIME_PARADOX_ACTION = new AbstractAction("Find Time Paradox")
   {
      public void actionPerformed(ActionEvent e)
      {
         LogFileView view = getViewer().getSelectedView();
         if (view != null)
            view.findMessageContainingTimeParadox();
      }
   };

   private static SerializedLogViewer sViewer;

   private final Preferences mPrefs = Preferences.userNodeForPackage(SerializedLogViewer.class);
   private final JTabbedPane mTabs = new JTabbedPane();
   private JFileChooser mFileChooser;
   /** The text last searched for, offered again by the FindDialog and used by Find Next. */
   private String mFindText;

   private SerializedLogViewer()
   {
      super("Log Viewer");
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      getContentPane().add(mTabs);
      setJMenuBar(createMenuBar());
      setSize(1000, 700);
   }

   /**
    * Returns the viewer window started by main.
    */
   public static SerializedLogViewer getViewer()
   {
      return sViewer;
   }

   /**
    * Searches the selected view for the next message matching findText, a regular expression.
    */
   public void findMessageContainingText(String findText)
   {
      mFindText = findText;
      LogFileView view = getSelectedView();
      if (view != null)
         view.findMessageContainingText(findText);
   }

   private void showFindDialog()
   {
      FindDialog dialog = new FindDialog(this);
      if (mFindText != null)
         dialog.setText(mFindText);
      dialog.setVisible(true);
   }

   private LogFileView getSelectedView()
   {
      return (LogFileView) mTabs.getSelectedComponent();
   }

   /**
    * Opens the files, grouping .pslog files of one set into a single merged view. Every other
    * file gets a view of its own. A file that cannot be read is reported in a dialog.
    */
   private void open(File[] files)
   {
      Map pslogSets = new LinkedHashMap();
      for (int i = 0; i < files.length; i++)
      {
         File file = files[i];
         String name = file.getPath();
         if (name.endsWith(".pslog"))
         {
            String set = name.replaceFirst("_[0-9]+\\.pslog$", "");
            List setFiles = (List) pslogSets.get(set);
            if (setFiles == null)
               pslogSets.put(set, setFiles = new ArrayList());
            setFiles.add(file);
         }
         else
            pslogSets.put(name, Arrays.asList(new File[] {file}));
      }
      for (Iterator it = pslogSets.values().iterator(); it.hasNext();)
      {
         File[] setFiles = (File[]) ((List) it.next()).toArray(new File[0]);
         // Rollover indexes are zero-padded, so name order is the order the files were written.
         Arrays.sort(setFiles);
         try
         {
            LogFile logFile;
            if (!setFiles[0].getName().endsWith(".pslog"))
               logFile = new ImportedTextLogFile(setFiles);
            else if (setFiles.length == 1)
               logFile = new PsLogFile(setFiles[0]);
            else
               logFile = new MergedPsLogFiles(setFiles);
            mTabs.addTab(logFile.getFilename(), null, new LogFileView(logFile, mPrefs),
                  setFiles[0].getPath());
            mTabs.setSelectedIndex(mTabs.getTabCount() - 1);
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(this, "Could not open " + setFiles[0] + ": " + e,
                  "Open", JOptionPane.ERROR_MESSAGE);
         }
      }
   }

   private JMenuBar createMenuBar()
   {
      JMenuBar menuBar = new JMenuBar();

      JMenu fileMenu = new JMenu("File");
      fileMenu.setMnemonic(KeyEvent.VK_F);
      addItem(fileMenu, "Open...", KeyEvent.VK_O, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (mFileChooser == null)
            {
               mFileChooser = new JFileChooser(new File("."));
               mFileChooser.setMultiSelectionEnabled(true);
            }
            if (mFileChooser.showOpenDialog(SerializedLogViewer.this) == JFileChooser.APPROVE_OPTION)
               open(mFileChooser.getSelectedFiles());
         }
      });
      addItem(fileMenu, "Reload", KeyEvent.VK_R, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            LogFileView view = getSelectedView();
            if (view == null)
               return;
            try
            {
               view.reload();
            }
            catch (IOException ex)
            {
               JOptionPane.showMessageDialog(SerializedLogViewer.this, "Could not reload: " + ex,
                     "Reload", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      addItem(fileMenu, "Close", KeyEvent.VK_W, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            LogFileView view = getSelectedView();
            if (view == null)
               return;
            mTabs.remove(view);
            try
            {
               view.getLogFile().close();
            }
            catch (IOException ignored)
            {
            }
         }
      });
      fileMenu.addSeparator();
      addItem(fileMenu, "Exit", KeyEvent.VK_Q, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            System.exit(0);
         }
      });
      menuBar.add(fileMenu);

      JMenu searchMenu = new JMenu("Search");
      searchMenu.setMnemonic(KeyEvent.VK_S);
      searchMenu.add(SEARCH_FIND_ACTION).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
      searchMenu.add(SEARCH_FIND_NEXT_ACTION).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
      searchMenu.add(SEARCH_FIND_TIME_PARADOX_ACTION).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK));
      menuBar.add(searchMenu);

      final JMenu viewMenu = new JMenu("View");
      viewMenu.setMnemonic(KeyEvent.VK_V);
      // Rebuilt each time it opens, so the column check boxes show the selected view's columns.
      viewMenu.addMenuListener(new MenuListener()
      {
         public void menuSelected(MenuEvent e)
         {
            fillViewMenu(viewMenu);
         }
         public void menuDeselected(MenuEvent e)
         {
         }
         public void menuCanceled(MenuEvent e)
         {
         }
      });
      menuBar.add(viewMenu);

      return menuBar;
   }

   private void fillViewMenu(JMenu viewMenu)
   {
      viewMenu.removeAll();
      final JCheckBoxMenuItem shorten = new JCheckBoxMenuItem("Shorten Category Names",
            mPrefs.getBoolean("shortenCategoryNames", true));
      shorten.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            mPrefs.putBoolean("shortenCategoryNames", shorten.isSelected());
         }
      });
      viewMenu.add(shorten);
      final LogFileView view = getSelectedView();
      if (view == null)
         return;
      viewMenu.addSeparator();
      for (int i = 0; i < LogFileTableModel.NUM_COLUMNS; i++)
      {
         final int column = i;
         final JCheckBoxMenuItem item = new JCheckBoxMenuItem(LogFileTableModel.COLUMN_NAMES[i],
               view.isColumnVisible(i));
         item.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               view.setColumnVisible(column, item.isSelected());
            }
         });
         viewMenu.add(item);
      }
   }

   private static void addItem(JMenu menu, String text, int key, ActionListener listener)
   {
      JMenuItem item = new JMenuItem(text);
      item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
      item.addActionListener(listener);
      menu.add(item);
   }

   /**
    * Opens the viewer on the files named: .pslog files (several of one set merged into one view)
    * and text logs.
    */
   public static void main(final String[] files)
   {
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            sViewer = new SerializedLogViewer();
            File[] logFiles = new File[files.length];
            for (int i = 0; i < files.length; i++)
               logFiles[i] = new File(files[i]);
            sViewer.setVisible(true);
            sViewer.open(logFiles);
         }
      });
   }
}
