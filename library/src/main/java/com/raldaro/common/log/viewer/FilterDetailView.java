/*
 * Builds one horizontal filter row: a combo box of field names, a text field for a regular
 * expression and a Remove button. The owning FilterListView reads the row through createFilter,
 * which turns the current choice into a LogMessageFilter. The Remove button hands the row back to
 * that list view for removal, so the row never detaches itself.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.AnyFieldRegexpFilter;
import com.raldaro.common.log.FieldRegexpFilter;
import com.raldaro.common.log.LogMessageFilter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A single row in the filter list, used to edit one field/regex filter.
 */
public class FilterDetailView extends Box
    {
    /**
     * Entry 0 is the catch-all that createFilter compares against by text; any other entry is
     * passed through unchanged as the field name of a FieldRegexpFilter.
     */
    private static final String [] FIELDS =
        {"--Any--", "Timestamp", "Message", "Category", "Thread", "Source", "Level", "Exception"};

    private final FilterListView mListView;

    private JTextField mRegexp;

    private JComboBox mField;

    public FilterDetailView(FilterListView listView)
        {
        super(BoxLayout.X_AXIS);
        mListView = listView;
        initContents();
        }

    private void initContents()
        {
        // Field selector
        add(new JLabel("Field: "));
        add(Box.createRigidArea(new Dimension(5, 0)));
        mField = new JComboBox(FIELDS);
        // Starts on the catch-all entry, so a new row matches its regex against every field.
        mField.setSelectedIndex(0);
        add(mField);
        add(Box.createRigidArea(new Dimension(10, 0)));

        // Regular expression
        add(new JLabel("Regex: "));
        add(Box.createRigidArea(new Dimension(5, 0)));
        mRegexp = new JTextField(40);
        add(mRegexp);
        add(Box.createRigidArea(new Dimension(5, 0)));

        // Remove button
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(new RemoveButtonAction());
        add(removeButton);
        }

    /**
     * Creates a filter from the current field and regex.
     *
     * @return the filter, or null if no regex has been entered.
     */
    public LogMessageFilter createFilter()
        {
        String regexpText = mRegexp.getText();
        if (regexpText != null && regexpText.length() > 0)
            {
            // The text is compiled on every call, so an invalid expression surfaces here, as a
            // PatternSyntaxException thrown out of createFilter.
            Pattern pattern = Pattern.compile(regexpText);
            String field = (String)mField.getSelectedItem();
            if ("--Any--".equals(field))
                return new AnyFieldRegexpFilter(pattern);
            else return new FieldRegexpFilter(pattern, field);
            }
        return null;
        }

    private class RemoveButtonAction implements ActionListener
        {
        public void actionPerformed(ActionEvent actionEvent)
            {
            mListView.removeFilterDetailView(FilterDetailView.this);
            }
        }
    }
