/*
 * Shows a non-modal Find dialog with one text field and OK and Cancel buttons. OK passes the
 * entered text to the shared SerializedLogViewer's findMessageContainingText and disposes the
 * dialog. Cancel, the window close box and the Escape key all route to onCancel, which only
 * disposes it. Callers can prefill the field with setText before showing it.
 */
package com.raldaro.common.log.viewer;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Dialog for finding data in log messages.
 */
public class FindDialog extends JDialog
    {

    private JTextField mFindTextField;

    /**
     * Construct a new parent frame based FindDialog.
     * @param owner the frame
     */
    public FindDialog(Frame owner)
        {
        // The false argument makes the dialog non-modal, so the owner frame stays usable while it
        // is open.
        super(owner, "Find", false);
        initContents();
        setLocationRelativeTo(owner);
        }

    private void initContents()
        {
        Box outerVertBox = Box.createVerticalBox();
        Box vertBox = Box.createVerticalBox();

        // Find field
        Box horizBox = Box.createHorizontalBox();
        horizBox.add(new JLabel("Find:"));
        mFindTextField = new JTextField(40);
        horizBox.add(mFindTextField);
        vertBox.add(horizBox);
        outerVertBox.add(vertBox);

        // Buttons
        horizBox = Box.createHorizontalBox();
        final JButton okButton = new JButton("OK");
        final JButton cancelButton = new JButton("Cancel");
        horizBox.add(Box.createHorizontalGlue());
        horizBox.add(okButton);
        horizBox.add(cancelButton);
        outerVertBox.add(horizBox);

        add(outerVertBox);
        // Enter in the text field presses OK, so typing a term and pressing Enter runs the search.
        getRootPane().setDefaultButton(okButton);

        setResizable(false);
        // Packing here sizes the dialog before the constructor centers it on the owner, since
        // setLocationRelativeTo uses the current size.
        pack();

        // Configure the ok button
        okButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent event)
                {
                onOK();
                }
            });

        // Configure the cancel button and escape handler
        cancelButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent event)
                {
                onCancel();
                }
            });
        // configure close behaviour
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // With the default close disabled, the close box does nothing on its own; this listener
        // routes it to onCancel like the Cancel button.
        addWindowListener(new WindowAdapter()
            {
            public void windowClosing(WindowEvent e)
                {
                onCancel();
                }
            });
        ((JComponent)getContentPane()).registerKeyboardAction(
            new ActionListener()
            {
            public void actionPerformed(ActionEvent event)
                {
                onCancel();
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

    public void setText(String text)
        {
        mFindTextField.setText(text);
        // Selecting the prefilled text lets the user overwrite it by simply typing.
        mFindTextField.selectAll();
        }

    private void onOK()
        {
        SerializedLogViewer.getViewer().findMessageContainingText(mFindTextField.getText());
        dispose();
        }

    final void onCancel()
        {
        dispose();
        }
    }
