/*
 * Runs a wizard in a Swing frame that the constructor builds and shows at once. getUserInput walks
 * the step list: for each step it attaches fresh button and window listeners, lets the step fill
 * the detail panel, then waits on a per-step gate until Next, Previous or window disposal opens
 * it. The loop and the listeners share an AtomicInteger holding the next index and two gates.
 * Cancel and window closing both go through confirmExit, whose disposal fires windowClosed and
 * opens both gates so the loop stops. showSummary runs the summary actions, shows either an error
 * dialog or a completion message, then disposes the frame.
 */
package com.raldaro.common.wizard;

import com.raldaro.common.util.Gate;
import com.raldaro.common.wizard.progress.ProgressDelegate;
import com.raldaro.common.wizard.progress.ProgressDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * GraphicalWizardUI provides a UI for a wizard using the Java Swing libraries to create
 * a graphical user interface.
 * 
 * @param <T> The class of the object that will store the collected user configuration.
 */
class GraphicalWizardUI<T> extends WizardUI<T>
{
    /**
     * The button used by the user to move to the next step in the wizard
     */
    private final JButton mNextButton;
    
    /**
     * The button used by the user to move to the previous step in the wizard
     */
    private final JButton mPrevButton;
    
    /**
     * The button used by the user to cancel the wizard.
     */
    private final JButton mCancelButton;

    /**
     * The panel containing the prompts from the steps
     */
    private final JPanel mStepPanel;
    
    /**
     * The panel containing the list of steps
     */
    private final JPanel mListPanel;

    /**
     * The window of the frame for the UI for the wizard
     */
    private final JFrame mInstallerFrame;
    
    /**
     * The resource bundle containing localized values for the UI.
     */
    private final ResourceBundle mBundle;

    /**
     * @param bundle The resource bundle containing localized values for the UI.
     * @param icon URL of the icon used by this UI
     */
    public GraphicalWizardUI(ResourceBundle bundle, URL icon)
    {
        // The bundle must be set before anything else, because the button labels and
        // createInstallerFrame read from it; getString throws MissingResourceException for any
        // absent key.
        mBundle = bundle;
        
        // Create the core GUI components
        mNextButton = new JButton(mBundle.getString("next"));
        mPrevButton = new JButton(mBundle.getString("previous"));
        mCancelButton = new JButton(mBundle.getString("cancel"));
        mStepPanel = new JPanel();
        // getUserInput treats child component i of this panel as the label of step i, so its
        // children must line up one to one with the steps.
        mListPanel = new JPanel(new GridBagLayout());
        
        // The frame is packed and made visible here, so it appears before any step has filled the
        // detail panel.
        mInstallerFrame = createInstallerFrame(mNextButton, mPrevButton, mCancelButton,
                mStepPanel, mListPanel, icon);
    }

    @Override
    public void prepareUISteps(WizardUICustomizer uiFactory)
    {
        // The customizer fills the list panel from the same step list that getUserInput later
        // indexes into.
        uiFactory.prepareInstallStepPanel(getSteps(), mListPanel);
    }

    @Override
    public boolean getUserInput()
    {
        // This gate is shared by every iteration and is opened only when the frame is disposed,
        // which ends the loop.
        Gate windowClosed = new Gate();
        int currentStepIndex = 0;
        // The loop stops when the frame is closed or the index reaches the step count; moving
        // forward from the last step makes the index equal to the count.
        while (!windowClosed.isOpen() && currentStepIndex < getSteps().size())
        {
            WizardStep<T> currentStep = getSteps().get(currentStepIndex);

            // get input from the user, synchronize it, then continue
            Gate stepFinished = new Gate();
            // Starts at the current index; Next adds 1 and Previous subtracts 1. If the window
            // closes without a click, the value stays unchanged.
            AtomicInteger nextStepIndex = new AtomicInteger(currentStepIndex);
            // New listeners are built for each step and removed after it, so a click only touches
            // this step's counter and gate and listeners don't pile up on the buttons.
            ActionListener nextListener = new GraphicalWizardUI.NextButtonListener(
                    nextStepIndex, stepFinished);
            ActionListener prevListener = new GraphicalWizardUI.PrevButtonListener(
                    nextStepIndex, stepFinished);
            WindowListener windowListener = new WindowCloseListener(
                    mInstallerFrame, windowClosed, stepFinished);
            ActionListener closeListener = new CloseButtonListener(mInstallerFrame);
            mNextButton.addActionListener(nextListener);
            mPrevButton.addActionListener(prevListener);
            mInstallerFrame.addWindowListener(windowListener);
            mCancelButton.addActionListener(closeListener);
            // Previous is disabled on the first step, so a click cannot push the index below zero.
            mPrevButton.setEnabled(currentStepIndex > 0);
            // On the last step the Next button reads the bundle's finish label; clicking it sets
            // the index to the step count and ends the loop with success.
            if (currentStepIndex == getSteps().size() - 1)
            {
                mNextButton.setText(mBundle.getString("finish"));
            }
            else
            {
                mNextButton.setText(mBundle.getString("next"));
            }
            // Re-enabled on every step because each step receives the buttons and may change their
            // state.
            mNextButton.setEnabled(true);
            // Clears the previous step's components and gives the panel a fresh GridBagLayout
            // before the next step adds its own.
            mStepPanel.removeAll();
            mStepPanel.setLayout(new GridBagLayout());
            mStepPanel.repaint();
            currentStep.getUserInput(mStepPanel, mNextButton, mPrevButton);
            // Validation lays out the components the step just added.
            mInstallerFrame.validate();
            // Waits here until Next, Previous or frame disposal opens this step's gate.
            stepFinished.waitForOpen();

            // remove old event listeners and handle the next step
            mCancelButton.removeActionListener(closeListener);
            mInstallerFrame.removeWindowListener(windowListener);
            mPrevButton.removeActionListener(prevListener);
            mNextButton.removeActionListener(nextListener);
            int oldStepIndex = currentStepIndex;
            currentStepIndex = nextStepIndex.get();
            // This is skipped when the index equals the step count, since no label exists at that
            // position. Example: with 3 steps, Finish on step 2 gives index 3, so no swap happens
            // and the method returns true.
            if (currentStepIndex < getSteps().size())
            {
                // Swap the fonts of the old and new labels in the list of steps
                Component oldLabel = mListPanel.getComponent(oldStepIndex);
                Component newLabel = mListPanel.getComponent(currentStepIndex);
                Font tmp = oldLabel.getFont();

                oldLabel.setFont(newLabel.getFont());
                newLabel.setFont(tmp);
            }
        }

        // This is true only after moving past the last step. Closing the window leaves the index
        // below the count, so the result is false.
        return currentStepIndex == getSteps().size();
    }

    @Override
    public void showSummary()
    {
        // Summary actions run before the error list is read.
        runSummaryActions();
        
        List<SummaryItem.Error> errors = getErrors();
        if (!errors.isEmpty())
        {
            // SummaryDialog is modal, so this call waits until OK hides it, and the frame is
            // disposed only afterwards.
            JDialog dlg = new SummaryDialog(mInstallerFrame, errors, mBundle);
            dlg.setVisible(true);
        }
        else
        {
            String msg = mBundle.getString("jobCompleteText");
            // The message dialog is also modal, so disposal waits until the user dismisses it.
            JOptionPane.showMessageDialog(mInstallerFrame, msg, mBundle.getString("complete"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        
        if (mInstallerFrame != null)
        {
            mInstallerFrame.dispose();
        }
    }
    
    @Override
    protected Void callSummaryAction(SummaryAction<Void> action) throws Exception
    {
        // This UI calls the graphical variant of each summary action; the console UIs call
        // runConsoleAction instead.
        return action.runUIAction();
    }
    
    @Override
    public SummaryItem createSummaryItem(String label)
    {
        return new GraphicalSummaryItem(label);
    }
    
    /**
     * Creates the installer frame consisting of the step detail panel, the list of
     * install steps and the navigation buttons.
     * 
     * @param nextButton Button moving to the next step.
     * @param prevButton Button moving to the previous step.
     * @param cancelButton Button cancelling the wizard.
     * @param stepDetailPanel Panel to all the step details be filled
     *      during the install.
     * @param stepListPanel Panel containing the step labels.
     * @param icon Location of the frame's icon, may be <code>null</code>.
     * @return The wizard frame created.
     */
    private JFrame createInstallerFrame(JComponent nextButton, JComponent prevButton,
            JComponent cancelButton, JComponent stepDetailPanel, JComponent stepListPanel,
            URL icon)
    {
        // The list panel gets a 200-pixel preferred width and the detail panel 400; both are 350
        // pixels tall.
        stepListPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        stepListPanel.setPreferredSize(new Dimension(200, 350));
    
        stepDetailPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        stepDetailPanel.setPreferredSize(new Dimension(400, 350));
        stepDetailPanel.setBackground(Color.WHITE);
    
        JFrame frame = new JFrame(mBundle.getString("wizardTitle"));
        frame.setLayout(new GridBagLayout());
    
        // Column 0 of the top row holds the step list; weightx 0 keeps its width fixed, while
        // weighty 1 lets it grow vertically.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.insets = new Insets(5, 5, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        frame.add(stepListPanel, c);
        
        // The detail panel spans columns 1 and 2 and takes all extra width and height.
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 5, 0, 5);
        frame.add(stepDetailPanel, c);
    
        // Bottom row: Cancel sits left in column 0, Previous sits right-aligned in column 1 (which
        // absorbs extra width), and Next sits at the far right in column 2.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(10, 5, 5, 0);
        c.anchor = GridBagConstraints.WEST;
        frame.add(cancelButton, c);
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(10, 5, 5, 0);
        c.anchor = GridBagConstraints.EAST;
        frame.add(prevButton, c);
        
        c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(10, 5, 5, 5);
        c.anchor = GridBagConstraints.EAST;
        frame.add(nextButton, c);
        
        if (icon != null)
        {
            ImageIcon imageIcon = new ImageIcon(icon);
            frame.setIconImage(imageIcon.getImage());
        }
    
        // The preferred frame size of 640 by 460 overrides the size the packed children would
        // give.
        frame.setPreferredSize(new Dimension(640, 460));
        frame.pack();
        frame.setResizable (true);
        // With DO_NOTHING_ON_CLOSE, the title-bar close only fires windowClosing; the frame goes
        // away only if the user confirms in confirmExit.
        frame.setDefaultCloseOperation (JFrame.DO_NOTHING_ON_CLOSE);
        // A null argument centres the frame on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }

    /**
     * Asks for confirmation when the window is closing and opens the gates
     * once it has been closed.
     */
    private final class WindowCloseListener extends WindowAdapter
    {
        private final JFrame mFrame; 
        private final Gate mWindowClosed;
        private final Gate mStepFinished;
        
        public WindowCloseListener(JFrame frame, Gate windowClosed, Gate stepFinished)
        {
            mFrame = frame;
            mWindowClosed = windowClosed;
            mStepFinished = stepFinished;
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
            confirmExit(mFrame);
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
            // Opening windowClosed stops the step loop; opening stepFinished releases the wait in
            // getUserInput so the loop can see the closure.
            mWindowClosed.open();
            mStepFinished.open();
        }
    }
    
    /**
     * Shared by Next and Previous, which differ only in the direction added to the index.
     */
    private static abstract class NavigationButtonListener implements ActionListener
    {
        private final AtomicInteger mNextStep;
        private final Gate mStepFinished;
        private final int mNavigationDirection;
        
        public NavigationButtonListener(AtomicInteger nextStep, Gate stepFinished, int dir)
        {
            mNextStep = nextStep;
            mStepFinished = stepFinished;
            mNavigationDirection = dir;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The index is updated before the gate opens, so getUserInput reads the new value once
            // its wait returns. The listener runs on the Swing event thread, which is why the
            // index is an AtomicInteger.
            mNextStep.addAndGet(mNavigationDirection);
            mStepFinished.open();
        }
    }
    
    private static class NextButtonListener extends NavigationButtonListener
    {
        public NextButtonListener(AtomicInteger nextStep, Gate stepFinished)
        {
            super(nextStep, stepFinished, 1);
        }
    }

    private static class PrevButtonListener extends NavigationButtonListener
    {
        public PrevButtonListener(AtomicInteger nextStep, Gate stepFinished)
        {
            super(nextStep, stepFinished, -1);
        }
    }
    
    /**
     * Cancel uses the same confirmation path as the title-bar close button.
     */
    private final class CloseButtonListener implements ActionListener
    {
        private final JFrame mFrame;
        
        public CloseButtonListener(JFrame frame)
        {
            mFrame = frame;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            confirmExit(mFrame);
        }
    }
    
    private void confirmExit(JFrame frame)
    {
        // Any result except YES, including dismissing the dialog, leaves the wizard running.
        int result = JOptionPane.showConfirmDialog(frame, mBundle.getString("exitPrompt"),
                mBundle.getString("confirmExitTitle"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION)
        {
            // Disposal fires windowClosed on the registered WindowCloseListener, which opens the
            // gates and ends getUserInput with false.
            frame.dispose();
        }
    }

    /**
     * Summary item that uses graphic controls.
     */
    private final class GraphicalSummaryItem extends SummaryItem
    {
        public GraphicalSummaryItem(String label)
        {
            super(label);
        }
        
        public <V> void execute(String label, ProgressDelegate<V> delegate)
        {
            // The frame is the owner, so the dialog is tied to the wizard window.
            final ProgressDialog dlg = new ProgressDialog(mInstallerFrame, label, delegate);
            // Shown from the event thread, the dialog opens, and so starts its task, only inside
            // its modal loop, so a task that ends at once still closes it.
            GUIHelper.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    dlg.setVisible(true);
                }
            });
        }
    }
    
    private static final class SummaryDialog extends JDialog
    {
        private static final long serialVersionUID = -1236276294048712196L;
        
        private final ResourceBundle mBundle;
        
        public SummaryDialog(JFrame parent, List<SummaryItem.Error> errors, ResourceBundle bundle)
        {
            // Modal, so showing it blocks until OK hides it.
            super(parent, "Errors Encountered", true);
            mBundle = bundle;
            
            setLayout(new GridBagLayout());
            
            JLabel icon = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 5, 0, 5);
            add(icon, c);
            
            JLabel text = new JLabel(mBundle.getString("errorEncountered"));
            c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = 0;
            c.weightx = 1;
            c.insets = new Insets(5, 5, 0, 5);
            c.fill = GridBagConstraints.HORIZONTAL;
            add(text, c);
            
            JPanel itemPanel = new JPanel();
            itemPanel.setLayout(new GridBagLayout());
            itemPanel.setBackground(Color.WHITE);
            // Every error except the last gets weighty 0. The last is added below with weighty 1,
            // so it takes the leftover height and keeps the earlier rows at the top. Example: 3
            // errors give rows 0 and 1 here and row 2 below. For an empty list, size minus 1 is -1
            // and the loop does not run.
            for (int i = 0; i < errors.size() - 1; i++)
            {
                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = i;
                c.weightx = 1;
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 5, 0, 5);
                
                JTextArea ta = new JTextArea(errors.get(i).getText());
                ta.setEditable(false);
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
                itemPanel.add(ta, c);
            }
            // Guards the last-row block: for an empty list, index size minus 1 would be -1.
            if (!errors.isEmpty())
            {
                c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = errors.size() - 1;
                c.weightx = 1;
                c.weighty = 1;
                c.fill = GridBagConstraints.BOTH;
                c.insets = new Insets(5, 5, 5, 5);
                
                JTextArea ta = new JTextArea(errors.get(errors.size()-1).getText());
                ta.setEditable(false);
                ta.setLineWrap(true);
                ta.setWrapStyleWord(true);
                itemPanel.add(ta, c);
            }
        
            // The scroll pane lets a long error list scroll inside the fixed dialog size.
            JScrollPane list = new JScrollPane(itemPanel);
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 2;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(5, 5, 0, 5);
            add(list, c);
            
            JButton ok = new JButton("OK");
            ok.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // OK only hides the dialog, which returns control to showSummary.
                    setVisible(false);
                }
            });
            c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = 2;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(5, 5, 5, 5);
            add(ok, c);
            
            // Fixed at 400 by 400 and not resizable; long error text relies on line wrapping and
            // the scroll pane.
            setSize(new Dimension(400, 400));
            setResizable(false);
            setLocationRelativeTo(parent);
        }
    }
}
