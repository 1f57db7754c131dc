package com.raldaro.common.log;

import com.raldaro.common.test.LogTestCaseCategory;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class PsLogFile implements LogFile
{
    private static final LogTestCaseCategory CAT = LogTestCaseCategory.getTestInstance(PsLogFile.class);

    private final File mFile;
    private RandomAccessFile mRAF;
    private long mFileVersion;
    private int mFileHeaderSize;
    private int mBlockCount;
    private int mOldBlockCount;
    private int mMessageCount;

    // These arrays hold information about the blocks
    private long[] mBlockPositions;
    private int[] mBlockSizes;
    private int[] mMessageCounts;

    // If this flag is true, then the blocks are compressed, otherwise they are not
    private boolean mCompressBlocks;

    private boolean mLastBlockCorrupt;

    private final ThreadLocal mCurrentBlock = new ThreadLocal() {

        // Initial value is a CurrentBlock with block index -1 (no current block).
        protected Object initialValue() {
            return new CurrentBlock();
        }
    };

    public PsLogFile(File file) throws IOException
    {
        mFile = file;
        if (mRAF != null) {
            throw new IllegalStateException("Log file is already open");
        }
        mRAF = new RandomAccessFile(mFile, "r");

        try {
            mFileVersion = mRAF.readLong();
            if (mFileVersion == 5782994983733100545L) {
                readVersion0001File();
            } else if (mFileVersion == 5782994983733100546L) {
                readVersion0002File();
            } else if (mFileVersion == 5782994983733100547L) {
                readVersion0003File();
            } else {
                throw new IOException("Unrecognized signature: " + Long.toHexString(mFileVersion));
            }
        } catch (IOException e) {
            mRAF.close();
            mRAF = null;
            throw e;
        }
    }

    public String getFilename()
    {
        return mFile.getName();
    }

    public synchronized void refresh() throws IOException
    {
        mOldBlockCount = mBlockCount;
        readBlockCount();
        extendBlocks();
        readNewBlocks();
    }

    private void readVersion0001File() throws IOException
    {
        // This stream has no compression flag
        mFileHeaderSize = 12;

        readBlockCount();
        initBlocks();
        readBlocks();
    }

    private void readVersion0002File() throws IOException
    {
        // This stream has a compression flag
        mFileHeaderSize = 13;

        readBlockCount();
        initBlocks();
        readCompressBlocks();
        readBlocks();
    }

    private void readVersion0003File() throws IOException
    {
        // Same header layout as version 0002
        mFileHeaderSize = 13;

        readBlockCount();
        initBlocks();
        readCompressBlocks();
        readBlocks();
    }

    private void readBlockCount() throws IOException
    {
        mRAF.seek(8);
        mBlockCount = mRAF.readInt();
        if (mBlockCount == -1) {
            // This file has not been closed properly.  We must scan the
            // entire file to find the block sizes.
            mRAF.seek(mFileHeaderSize);
            mBlockCount = 0;
            while (true) {
                int size;
                try {
                    size = mRAF.readInt();
                    mRAF.readInt();
                } catch (EOFException e) {
                    // If an EOF is reached while reading the block header, we
                    // can stop right here.
                    CAT.ignoreException("Ignoring end of file", e);
                    break;
                }
                mBlockCount++;
                if (size == -1) {
                    // block size -1 means this is the end of the file
                    break;
                } else {
                    int skipped = mRAF.skipBytes(size);
                    if (skipped != size) {
                        // end of file reached
                        throw new EOFException();
                    }
                }
            }
        }
    }

    private void initBlocks()
    {
        mBlockSizes = new int[mBlockCount];
        mBlockPositions = new long[mBlockCount];
        mMessageCounts = new int[mBlockCount];
    }

    private void extendBlocks()
    {
        if (mBlockCount > mOldBlockCount) {
            int[] blockSizes = new int[mBlockCount];
            System.arraycopy(mBlockSizes, 0, blockSizes, 0, mOldBlockCount);
            mBlockSizes = blockSizes;

            long[] blockPositions = new long[mBlockCount];
            System.arraycopy(mBlockPositions, 0, blockPositions, 0, mOldBlockCount);
            mBlockPositions = blockPositions;

            int[] messageCounts = new int[mBlockCount];
            System.arraycopy(mMessageCounts, 0, messageCounts, 0, mOldBlockCount);
            mMessageCounts = messageCounts;
        }
    }

    private void readCompressBlocks() throws IOException
    {
        mRAF.seek(12);
        mCompressBlocks = mRAF.readBoolean();
    }

    private void readBlocks() throws IOException
    {
        mRAF.seek(mFileHeaderSize);
        for (int i = 0; i < mBlockCount; i++) {
            readBlockHeader(i);
        }
        countLastBlockMessages();
    }

    private void readNewBlocks() throws IOException
    {
        int blockIndex = mOldBlockCount - 1;
        if (mMessageCounts[blockIndex] > 0) {
            // decrease the count of the last block, if it
            // contained messages before the refresh. We will
            // reread the last block, because it may have changed.
            mMessageCount -= mMessageCounts[blockIndex];
        }
        mRAF.seek(mBlockPositions[blockIndex] - 8);
        readBlockHeader(blockIndex);
        for (int i = mOldBlockCount; i < mBlockCount; i++) {
            readBlockHeader(i);
        }
        countLastBlockMessages();
    }


    private void readBlockHeader(int blockIndex) throws IOException
    {
        mBlockSizes[blockIndex] = mRAF.readInt();
        mMessageCounts[blockIndex] = mRAF.readInt();
        if (mMessageCounts[blockIndex] != -1) {
            mMessageCount += mMessageCounts[blockIndex];
        }
        mBlockPositions[blockIndex] = mRAF.getFilePointer();
        if (mBlockSizes[blockIndex] == -1) {
            // If the block size is -1, then the file has not been
            // closed properly, and thus we must determine the block
            // size based on the length of the file
            mBlockSizes[blockIndex] = (int) (mRAF.length() - mBlockPositions[blockIndex]);
        }
        mRAF.skipBytes(mBlockSizes[blockIndex]);
    }

    private void countLastBlockMessages() throws IOException
    {
        if (mBlockCount == 0) {
            throw new IOException("No blocks in " + mFile);
        }
        mLastBlockCorrupt = false;
        if (mMessageCounts[mBlockCount - 1] == -1) {
            // If the last block does not have a message
            // count yet, we have to count it by loading
            // the block.
            List messages;
            try {
                messages = loadBlock(mBlockCount - 1);
                mMessageCounts[mBlockCount - 1] = messages.size();
                mMessageCount += messages.size();
            } catch (Exception e) {
                CAT.ignoreException("Ignoring corrupt block", e);
                mLastBlockCorrupt = true;
            }
        }
    }

    public void close() throws IOException
    {
        mBlockSizes = null;
        mBlockPositions = null;
        mMessageCount = 0;
        mBlockCount = 0;
        if (mRAF != null) {
            mRAF.close();
            mRAF = null;
        }
    }

    int getBlockCount()
    {
        return mBlockCount;
    }

    int getBlockSize(int index)
    {
        return mBlockSizes[index];
    }

    int getBlockMessageCount(int index)
    {
        return mMessageCounts[index];
    }

    long getBlockPosition(int index)
    {
        return mBlockPositions[index];
    }

    public int getMessageCount()
    {
        return mMessageCount;
    }

    public LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException
    {
        if (index < 0 || index >= mMessageCount) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }

        // Get the current block for the current thread, if it exists yet.
        CurrentBlock currentBlock = (CurrentBlock)mCurrentBlock.get();
        return new SafeLogMessage(currentBlock.getMessageAt(index));
    }

    /**
     * Indicates whether the last block in the file is corrupt.
     * @return true if the last block is corrupt, otherwise false
     */
    public boolean isLastBlockCorrupt()
    {
        return mLastBlockCorrupt;
    }

    List loadBlock(int blockIndex) throws IOException, ClassNotFoundException
    {
        if (mFileVersion == 5782994983733100545L
                || mFileVersion == 5782994983733100546L)
        {
            return loadBlock001(blockIndex);
        } else {
            return loadBlock003(blockIndex);
        }
    }

    List loadBlock001(int blockIndex) throws IOException, ClassNotFoundException
    {
        final byte[] data;
        data = new byte[mBlockSizes[blockIndex]];
        synchronized (this) {
            mRAF.seek(mBlockPositions[blockIndex]);
            int bytesRead = mRAF.read(data);
            if (bytesRead != data.length) {
                throw new EOFException("Unexpected end of file");
            }
        }
        InputStream inputStream = new ByteArrayInputStream(data);
        if (mCompressBlocks) {
            inputStream = new InflaterInputStream(inputStream);
        }
        // load the block
        ObjectInputStream objectStream = new ObjectInputStream(inputStream);
        objectStream.setObjectInputFilter(LogMessageInputStream.LOG_MESSAGE_FILTER);

        // if the message count is -1, then this block has not been closed
        // properly, so we just read until the end of file.
        int messageCount = mMessageCounts[blockIndex];
        if (messageCount == -1) {
            messageCount = Integer.MAX_VALUE;
        }

        // read the block
        final List messages = new ArrayList();
        for (int i = 0; i < messageCount; i++) {
            try {
                LogMessage msg = (LogMessage)objectStream.readObject();
                messages.add(msg);
            } catch (EOFException e) {
                // If an EOF is reached while reading a message, we can stop
                // reading the block and return the current list of messages.
                CAT.ignoreException("Ignoring end of file", e);
                break;
            }
        }

        objectStream.close();

        return messages;
    }

    List loadBlock003(int blockIndex) throws IOException, ClassNotFoundException
    {
        final byte[] data;
        data = new byte[mBlockSizes[blockIndex]];
        synchronized (this) {
            mRAF.seek(mBlockPositions[blockIndex]);
            int bytesRead = mRAF.read(data);
            if (bytesRead != data.length) {
                throw new EOFException("Unexpected end of file");
            }
        }
        InputStream inputStream = new ByteArrayInputStream(data);
        if (mCompressBlocks) {
            inputStream = new InflaterInputStream(inputStream);
        }
        // load the block
        LogMessageInputStream objectStream = new LogMessageInputStream(inputStream);

        // if the message count is -1, then this block has not been closed
        // properly, so we just read until the end of file.
        int messageCount = mMessageCounts[blockIndex];
        if (messageCount == -1) {
            messageCount = Integer.MAX_VALUE;
        }

        // read the block
        final List messages = new ArrayList();
        for (int i = 0; i < messageCount; i++) {
            try {
                LogMessage msg = objectStream.readLogMessage();
                messages.add(msg);
            } catch (ClassNotFoundException e) {
                // log the exception and just quit reading
                CAT.error("Could not read log message due to missing class", e);
                break;
            } catch (EOFException e) {
                // If an EOF is reached while reading a message, we can stop
                // reading the block and return the current list of messages.
                CAT.ignoreException("Ignoring end of file", e);
                break;
            }
        }

        objectStream.close();

        return messages;
    }

    class CurrentBlock {
        int blockIndex = -1;
        int messageStartIndex = -1;
        List messages = new ArrayList();

        public LogMessage getMessageAt(int index) throws IOException, ClassNotFoundException {
            if (blockIndex < 0 || index < messageStartIndex || index >= messageStartIndex + messages.size()) {
                update(index);
            }
            if (index >= messageStartIndex + messages.size()) {
                // The block was read only up to a message that could not be read.
                throw new IOException("Could not read message " + index);
            }
            return (LogMessage)messages.get(index - messageStartIndex);
        }

        private void update(int index) throws ClassNotFoundException, IOException {

            int foundBlock = -1;
            int messageIndex = 0;
            for (int i = 0; i < mMessageCounts.length; i++) {
                int messagesInBlock = mMessageCounts[i];
                if (index >= messageIndex && index < messageIndex + messagesInBlock) {
                    foundBlock = i;
                    break;
                }
                messageIndex += messagesInBlock;
            }
            if (foundBlock == -1) {
                throw new IndexOutOfBoundsException(String.valueOf(index));
            }

            blockIndex = foundBlock;
            messageStartIndex = messageIndex;
            messages = loadBlock(blockIndex);
        }
    }

    /**
     * A SafeLogMessage is a wrapper around a LogMessage that prevents
     * exceptions thrown when getting LogMessage properties like getCategory.
     * Upon exception, the default value (usually "") is returned instead.
     */
    private static class SafeLogMessage implements LogMessage {
        private final LogMessage mDelegate;

        /**
         * Create a SafeLogMessage wrapping delegate.
         */
        private SafeLogMessage(LogMessage delegate) {
            mDelegate = delegate;
        }

        // Inherit doc.
        public long getTimestamp() {
            try {
                return mDelegate.getTimestamp();
            } catch (Exception e) {
                return 0;
            }
        }

        // Inherit doc.
        public String getCategory() {
            try {
                return mDelegate.getCategory();
            } catch (Exception e) {
                return "";
            }
        }

        // Inherit doc.
        public LogLevel getLevel() {
            try {
                return mDelegate.getLevel();
            } catch (Exception e){
                return LogLevel.ALL;
            }
        }

        // Inherit doc.
        public String getThreadName() {
            try {
                return mDelegate.getThreadName();
            } catch (Exception e) {
                return "";
            }
        }

        // Inherit doc.
        public String getMessage() {
            try {
                return mDelegate.getMessage();
            } catch (Exception e) {
                return mDelegate.toString();
            }
        }

        // Inherit doc.
        public Throwable getThrowable() {
            try {
                return mDelegate.getThrowable();
            } catch (Exception e) {
                return null;
            }
        }

        // Inherit doc.
        public String getSource() {
            try {
                return mDelegate.getSource();
            } catch (Exception e) {
                return "";
            }
        }

        // Inherit doc.
        public LogMessage localize() {
            try {
                return mDelegate.localize();
            } catch (Exception e) {
                return this;
            }
        }

    }

}
