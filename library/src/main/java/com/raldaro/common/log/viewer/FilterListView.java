/*
 * Holds a vertical stack of FilterDetailView rows under a header with an Add button, and tells
 * registered listeners whenever a row is added or removed. Rows are tracked twice: as children of
 * mFilterListBox for display, and in mFilterDetailViews for createFilters. addFilterDetailView and
 * removeFilterDetailView keep both in step. createFilters walks the rows in the order they were
 * added and collects each row's filter.
 */
package com.raldaro.common.log.viewer;

import com.raldaro.common.log.LogMessageFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

/**
 * A view containing a list of FilterDetailViews.
 */
public class FilterListView extends Box
    {
    /**
     * Same rows in the same order as the children of mFilterListBox; createFilters reads this
     * list, not the container.
     */
    private List mFilterDetailViews = new ArrayList();

    private Box mFilterListBox;

    private final EventListenerList mFilterListViewListenerList = new EventListenerList();

    public FilterListView()
        {
        super(BoxLayout.Y_AXIS);
        initContents();
        }

    private void initContents()
        {
        // Header with the add button
        Box header = Box.createHorizontalBox();
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        header.add(new JLabel("Filters:"));
        header.add(Box.createHorizontalGlue());
        JButton addFilterButton = new JButton("Add");
        addFilterButton.addActionListener(new AddFilterAction());
        header.add(addFilterButton);
        add(header);

        // List of filters
        mFilterListBox = Box.createVerticalBox();
        mFilterListBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        add(mFilterListBox);

        // Starts with one empty row; its filterAdded notice goes out before any caller can have
        // registered a listener, so no listener hears it.
        addFilterDetailView();
        }

    public void addFilterListViewListener(FilterListViewListener listener)
        {
        mFilterListViewListenerList.add(FilterListViewListener.class, listener);
        }

    public void removeFilterListViewListener(FilterListViewListener listener)
        {
        mFilterListViewListenerList.remove(FilterListViewListener.class, listener);
        }

    public void addFilterDetailView()
        {
        FilterDetailView filterDetailView = new FilterDetailView(this);
        filterDetailView.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        mFilterListBox.add(filterDetailView);
        mFilterDetailViews.add(filterDetailView);
        // Re-lays out the stack so the new row appears; listeners are told only after the row is
        // in both the container and the list, so they see the updated state.
        validate();
        fireFilterAdded();
        }

    public void removeFilterDetailView(FilterDetailView filterDetailView)
        {
        mFilterListBox.remove(filterDetailView);
        // If the row is not in the stack, both removals do nothing, yet filterRemoved is still
        // fired.
        mFilterDetailViews.remove(filterDetailView);
        validate();
        fireFilterRemoved();
        }

    /**
     * Creates the filters defined by all the detail views; views without a
     * regex are skipped.
     *
     * @return a List of LogMessageFilters.
     */
    public List createFilters()
        {
        List filters = new ArrayList();
        for (Iterator it = mFilterDetailViews.iterator(); it.hasNext(); )
            {
            FilterDetailView filterDetailView = (FilterDetailView)it.next();
            LogMessageFilter filter = filterDetailView.createFilter();
            // Rows with an empty regex give null and are left out, so a list with only blank rows
            // yields an empty list.
            if (filter != null)
                filters.add(filter);
            }
        return filters;
        }

    private void fireFilterAdded()
        {
        FilterListViewListener [] listeners =
            mFilterListViewListenerList.getListeners(FilterListViewListener.class);
        // Walks the listener array from last to first, so the most recently registered listener is
        // told first.
        for (int i = listeners.length - 1; i >= 0; i--)
            {
            FilterListViewListener listener = listeners[i];
            listener.filterAdded();
            }
        }

    private void fireFilterRemoved()
        {
        FilterListViewListener [] listeners =
            mFilterListViewListenerList.getListeners(FilterListViewListener.class);
        for (int i = listeners.length - 1; i >= 0; i--)
            {
            FilterListViewListener listener = listeners[i];
            listener.filterRemoved();
            }
        }

    /**
     * Listener notified when filters are added to or removed from the list.
     */
    public interface FilterListViewListener extends EventListener
        {
        void filterAdded();

        void filterRemoved();
        }

    private class AddFilterAction implements ActionListener
        {
        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent arg0)
            {
            // Each click appends one more blank row at the bottom.
            addFilterDetailView();
            }
        }
    }
