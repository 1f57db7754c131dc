/*
 * Shows a modal Swing dialog with a text area, a progress bar and a Cancel button while a
 * ProgressDelegate runs on a daemon worker thread. The worker reports through an AsyncProgress
 * whose methods each push their update onto the event thread with invokeAndWait, so the worker
 * waits until the screen has changed. The dialog closes on setResult, on a RuntimeException from
 * the task, or on Cancel. Cancel only notifies the listeners; it does not stop the thread.
 */
package com.raldaro.common.wizard.progress;

import com.raldaro.common.util.CollectionUtils;
import com.raldaro.common.util.ThreadUtil;
import com.raldaro.common.wizard.GUIHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * A modal dialog that runs the delegate on a worker thread. The thread starts once the dialog
 * has opened. Shown from the event thread, it opens inside its modal loop, so a task that ends
 * at once still closes it.
 */
public final class ProgressDialog extends JDialog
  {
    private static final long serialVersionUID = -1263303696505785486L;

    /**
     * Used only to give each worker thread a distinct name: ProgressWorker-0, ProgressWorker-1 and
     * so on.
     */
    private static int sInstance = 0;

    /**
     * Guarded by synchronizing on the list itself, since the worker adds and removes listeners
     * while the event thread reads them on Cancel.
     */
    private final ArrayList<AsyncProgressListener> mListeners = CollectionUtils.newArrayList();

    private final JTextArea mProgressText = new JTextArea("Starting...");
    private final JProgressBar mProgressBar;


    public <T> ProgressDialog(Component parent, String title, final ProgressDelegate<T> delegate)
      {
        // The dialog is modal and owned by the parent's frame, so setVisible(true) blocks the
        // caller until the dialog is disposed.
        super(JOptionPane.getFrameForComponent(parent), title, true);

        mProgressText.setWrapStyleWord(true);
        mProgressText.setLineWrap(true);
        mProgressText.setEditable(false);
        mProgressText.setBackground(getBackground());
        mProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);

        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            AsyncProgressListener[] list;
            synchronized (mListeners)
            {
              // Copying under the lock and notifying outside it lets a listener remove itself
              // without a ConcurrentModificationException, and no lock is held during the
              // callbacks.
              list = mListeners.toArray(new AsyncProgressListener[]{});
            }
            for (AsyncProgressListener listener : list)
            {
              listener.cancelled();
            }
            ProgressDialog.this.setVisible(false);
            ProgressDialog.this.dispose();
          }
        });

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(5, 5, 0, 5);
        // The text area takes all extra space in both directions, while the bar below it stretches
        // only horizontally and the button sits at the right.
        c.fill = GridBagConstraints.BOTH;
        add(mProgressText, c);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = 1;
        c2.weightx = 1.0;
        c2.insets = new Insets(5, 5, 0, 5);
        c2.fill = GridBagConstraints.HORIZONTAL;
        add(mProgressBar, c2);


        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = 2;
        c3.weightx = 1.0;
        c3.insets = new Insets(15, 5, 5, 5);
        c3.anchor = GridBagConstraints.EAST;
        add(cancelButton, c3);

        pack();

        Dimension d = getSize();
        // Doubles the packed width and keeps the height: a packed 200 by 120 becomes 400 by 120.
        d.setSize(d.getWidth() * 2, d.getHeight());
        setSize(d);

        setLocationRelativeTo(getOwner());

        final AsyncProgress<T> progress = new AsyncProgress<T>()
        {
          public void startTask(final String description, final int steps)
          {
            GUIHelper.invokeAndWait(new Runnable()
            {
              public void run()
              {
                mProgressText.setText(description);
                mProgressBar.setMinimum(0);
                // Resets the bar to the range 0 to steps, so startTask can be called again for a
                // next phase of the task.
                mProgressBar.setMaximum(steps);
                mProgressBar.setValue(0);
              }
            });

          }

          public void incrementTask(final int steps)
          {
            GUIHelper.invokeAndWait(new Runnable()
            {
              public void run()
              {
                // The new value is the current value plus steps; the bar's range model clamps it,
                // so overshooting stops at the maximum.
                mProgressBar.setValue(mProgressBar.getValue() + steps);
              }
            });
          }

          public void finish()
          {
            GUIHelper.invokeAndWait(new Runnable()
            {
              public void run()
              {
                mProgressBar.setValue(mProgressBar.getMaximum());
              }
            });
          }

          public void setResult(final T result)
          {
            GUIHelper.invokeAndWait(new Runnable()
            {
              public void run()
              {
                ProgressDialog.this.setVisible(false);
                ProgressDialog.this.dispose();
              }
            });

            // The delegate is notified outside of the GUI thread, after the dialog has been closed.
            delegate.finished(result);
          }

          public void addCancelListener(AsyncProgressListener l)
          {
            if (l != null)
            {
              synchronized (mListeners)
              {
                mListeners.add(l);
              }
            }
          }

          public void removeCancelListener(AsyncProgressListener l)
          {
            if (l != null)
            {
              synchronized (mListeners)
              {
                mListeners.remove(l);
              }
            }
          }
        };

        Runnable r = new Runnable()
        {
          public void run()
          {
            try
            {
              // If run returns without calling setResult, nothing here closes the dialog, and it
              // stays open until Cancel is pressed.
              delegate.run(progress);
            }
            catch (RuntimeException ex)
            {
              // Closing first releases the caller blocked in setVisible; the rethrow then ends the
              // worker thread.
              GUIHelper.invokeAndWait(new Runnable()
              {
                public void run()
                {
                  ProgressDialog.this.setVisible(false);
                  ProgressDialog.this.dispose();
                }
              });
              throw ex;
            }
          }
        };

        final Thread worker = ThreadUtil.createMainThread(r, "ProgressWorker-" + (sInstance++));
        // As a daemon, a worker left running after Cancel does not keep the JVM alive.
        worker.setDaemon(true);
        addWindowListener(new WindowAdapter()
        {
          // Starting here rather than in the constructor means setResult cannot dispose the dialog
          // before it has been shown.
          public void windowOpened(WindowEvent e)
          {
            worker.start();
          }
        });
      }
  }
