package com.raldaro.common.util;

import com.raldaro.common.util.regexp.Regexp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/** A tree-based map with string keys. Each key is split into tokens, each
 *  token ending with the delimiter. An entry is stored under its prefix and
 *  may carry a suffix regular expression. A lookup returns the values of all
 *  entries whose prefix is a leading part of the key and whose suffix
 *  expression, if any, matches the rest of the key.
 */
public class TokenizedPrefixMap {

    private static class Entry {
        private final Regexp mSuffix;
        private final Object mValue;
        private Entry(Regexp suffix, Object value) {
            mSuffix = suffix;
            mValue = value;
        }
        /** Object equals method. Return true if this object's suffix and
         *  value attributes are the same as <code>object</code>'s suffix and
         *  value attributes.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if ((obj == null) || (obj.getClass() != getClass()))  {
                return false;
            }
            Entry entry = (Entry) obj;
            // suffix can be null.
            if ((mSuffix != null) && !mSuffix.equals(entry.mSuffix)) {
                return false;
            } else if ((mSuffix == null) && (entry.mSuffix != null)) {
                return false;
            }
            if ((mValue != null) && !mValue.equals(entry.mValue)) {
                return false;
            } else if ((mValue == null) && (entry.mValue != null)) {
                return false;
            }
            return true;
        }
        public int hashCode() {
            return ((mSuffix == null) ? 0 : mSuffix.hashCode()) ^
                   ((mValue == null) ? 0 : mValue.hashCode());
        }
    }


    /**
     * Keys are tokens and values are child Branches. mValues holds the entries stored at this
     * node, in insertion order.
     */
    private static class Branch extends HashMap {
        private static final long serialVersionUID = 1806838510513590420L;
        private final LinkedList mValues = new LinkedList();

        Branch() {
            super(43); // Initial capacity (a prime #)
        }

        /** call super.get, except lazy instantiation.
         *  @param name name of the child node.
         *  @param doCreate create a new node if needed.
         */
        Branch getChild(String name, boolean doCreate) {
            Branch branch = (Branch) get(name);
            if ((branch == null) && doCreate) {
                branch = new Branch();
                put(name, branch);
            }
            return branch;
        }

        void addEntry(Regexp suffix, Object value) {
            mValues.add(new TokenizedPrefixMap.Entry(suffix, value));
        }

        boolean removeEntry(Regexp suffix, Object value) {
            // Removes the first entry whose suffix and value are equal, using Entry.equals.
            return mValues.remove(new TokenizedPrefixMap.Entry(suffix, value));
        }

        void removeAllEntries() {
            mValues.clear();
        }

        public void addMatchesToList(String suffix, ArrayList result) {
            for (Iterator it = mValues.iterator(); it.hasNext(); ) {
                TokenizedPrefixMap.Entry  e = (TokenizedPrefixMap.Entry) it.next();
                // An entry is skipped only when its expression's match returns null. An entry
                // without an expression matches every remainder.
                if ((e.mSuffix != null) && (e.mSuffix.match(suffix) == null)) {
                    continue;
                }
                result.add(e.mValue);
            }
        }

        public void clear() {
            super.clear();
            mValues.clear();
        }

        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            Branch that = (Branch) obj;
            // LinkedList equality is ordered, so the same entries put in a different order make
            // the trees unequal.
            if (!mValues.equals(that.mValues)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return super.hashCode() ^ mValues.hashCode();
        }
    }


    private static class Tokenizer {
        private final String mSource;
        private final char   mDelimiter;
        private final int    mLength;
        private int mPosition;

        private Tokenizer(String source, char delimiter) {
            mSource = source;
            mDelimiter = delimiter;
            mLength = source.length();
            mPosition = 0;
        }

        public boolean hasMoreTokens() {
            return mPosition < mLength;
        }

        /**
         * Each token keeps its trailing delimiter; only the last may lack one. With '.', "a.b.c"
         * gives "a.", "b.", "c", and "a..b" gives "a.", ".", "b". So "a.b" and "a.b." reach
         * different nodes.
         */
        public String nextToken() {
            String result = null;
            int nextDelim = mSource.indexOf(mDelimiter, mPosition);
            if (nextDelim >= 0) {
                // The delimiter is part of the token
                result = mSource.substring(mPosition, ++nextDelim);
                mPosition = nextDelim;
            } else if (mPosition < mLength) {
                result = mSource.substring(mPosition, mLength);
                mPosition = mLength;
            }
            if (result == null) {
                throw new NoSuchElementException();
            } else {
                return result;
            }
        }
    }


    private final Branch mRoot = new Branch();
    private final char   mDelimiter; // Name part delimiter

    public TokenizedPrefixMap(char delimiter) {
        mDelimiter = delimiter;
    }

    /** Add a map entry.
     *  @param name The entry key
     *  @param object The entry value
     */
    public void put(String name, Object object) {
        put(name, null, object);
    }

    /** Add a map entry.
     *  @param name The entry key
     *  @param suffix expression the rest of a looked-up key must match, or
     *                <code>null</code> to match anything
     *  @param object The entry value
     */
    public void put(String name, Regexp suffix, Object object) {
        // An empty name has no tokens, so its entries sit on the root and are offered for every
        // lookup.
        Tokenizer tokenizer = new Tokenizer(name, mDelimiter);
        Branch branch = mRoot;
        while (tokenizer.hasMoreTokens()) {
            branch = branch.getChild(tokenizer.nextToken(), true);
        }
        // Entries are appended, so putting the same name, suffix and value twice makes get return
        // the value twice.
        branch.addEntry(suffix, object);
    }

    /** Remove the map entries associated with <code>name</code>
     *  @param name name of entry to remove
     */
    public void remove(String name) {
        Tokenizer tokenizer = new Tokenizer(name, mDelimiter);
        Branch branch = mRoot;
        while ((branch != null) && tokenizer.hasMoreTokens()) {
            branch = branch.getChild(tokenizer.nextToken(), false);
        }
        if ((branch != null) && !tokenizer.hasMoreTokens()) {
            // Only the entries at this exact node go. Children stay, and emptied nodes are kept.
            branch.removeAllEntries();
        }
    }

    /** Find the values mapped to <code>name</code>: those of all entries
     *  whose key is a leading part of <code>name</code> and whose suffix
     *  expression, if any, matches the rest of <code>name</code>.
     *  @param name The key to look up.
     *  @return The matching values; empty if there are none.
     */
    public List get(String name) {
        ArrayList result = new ArrayList();
        Tokenizer tokenizer = new Tokenizer(name, mDelimiter);
        String remainder = name;
        Branch branch = mRoot;
        // Walks down the key, offering each node the part of name not yet consumed. With an entry
        // put under "a." and get("a.b.c"), its suffix expression is matched against "b.c". The
        // walk stops at the first token that has no child.
        do {
            branch.addMatchesToList(remainder, result);
            if (!tokenizer.hasMoreTokens()) {
                break;
            }
            String token = tokenizer.nextToken();
            branch = branch.getChild(token, false);
            int len = token.length();
            // The last token uses up the rest of the key, leaving an empty remainder for the node
            // it reaches.
            if (len < remainder.length()) {
                remainder = remainder.substring(token.length());
            } else {
                remainder = "";
            }
        } while (branch != null);
        return result;
    }

    /** Clear the map. All nodes are released.
     */
    public void clear() {
        // Drops every child and the root's own entries.
        mRoot.clear();
    }

    /** Count the number of tokens in a name.
     */
    public int countTokens(String name)  {
        // Counts tokens as put() walks them: "a.b." gives 2 and "" gives 0.
        int i = 0;
        Tokenizer tokenizer = new Tokenizer(name, mDelimiter);
        while (tokenizer.hasMoreTokens()) {
            i++;
            tokenizer.nextToken();
        }
        return i;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != getClass()))  {
            return false;
        }

        TokenizedPrefixMap that = (TokenizedPrefixMap) obj;

        // Check the keys and values
        if (!mRoot.equals(that.mRoot)) {
            return false;
        }

        if (this.mDelimiter != that.mDelimiter) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return ((mRoot == null) ? 0 : mRoot.hashCode()) ^ mDelimiter;
    }
}
