/*
 * Reads a block-structured log file and serves its messages by global index. The constructor
 * checks an 8-byte signature and reads the block count at offset 8, scanning the block headers
 * when that count is -1. It then walks every block header, recording each payload's size, position
 * and message count into three parallel arrays. getMessageAt uses a per-thread CurrentBlock, which
 * finds the block holding an index by summing message counts, decodes that whole block and keeps
 * it for later lookups. Seeks and reads on the shared RandomAccessFile run inside sections
 * synchronized on this object, and refresh grows the arrays when the file has grown.
 */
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

/**
 * Implements the pslog file format for quest.common.log.  Reading from
 * log files can be done from multiple threads without synchronization.
 */
public class PsLogFile
  implements LogFile
{
  /**
   * Records exceptions that are deliberately swallowed and messages that could not be decoded.
   */
  private static final LogTestCaseCategory CAT = 
    LogTestCaseCategory.getTestInstance(PsLogFile.class);

  private final File mFile;
  /**
   * Single shared file handle, opened read-only; null after close or after a failed open, and
   * every block read moves its file pointer.
   */
  private RandomAccessFile mRAF;
  /**
   * The signature from the first 8 bytes; it picks the header layout at open time and the block
   * decoder in loadBlock.
   */
  private long mFileVersion;
  /**
   * Offset of the first block header: 12 for the first format (8-byte signature plus 4-byte block
   * count) and 13 for the others, which add a compression flag byte at offset 12.
   */
  private int mFileHeaderSize;
  private int mBlockCount;
  /**
   * Block count before the latest refresh; extendBlocks copies this many entries and readNewBlocks
   * rereads from the block just before it.
   */
  private int mOldBlockCount;
  /**
   * Sum over blocks whose count is known; a block whose count is -1 adds to it only once
   * countLastBlockMessages has decoded it.
   */
  private int mMessageCount;
  /**
   * Indexed by block number; the position is the payload start, 8 bytes past the block header.
   */
  private long[] mBlockPositions;
  private int[] mBlockSizes;
  private int[] mMessageCounts;

  private boolean mCompressBlocks;
  /**
   * Set when the trailing block had no message count and could not be decoded, so its messages are
   * left out of mMessageCount.
   */
  private boolean mLastBlockCorrupt;

  /**
   * Opens a log file and reads its block and message information
   * from the file.
   */
  public PsLogFile(File file) throws IOException
  {
    mFile = file;
    if (mRAF != null) {
      throw new IllegalStateException("Log file is already open");
    }
    mRAF = new RandomAccessFile(mFile, "r");
    // Stays false on any exception during parsing, including an unrecognized signature, so the
    // finally block closes the handle and the object never holds a half-read file.
    boolean opened = false;
    try {
      mFileVersion = mRAF.readLong();

      // Three signatures are accepted, differing only in their final value; any other value is
      // reported in hex.
      if (mFileVersion == 5782994983733100545L) {
        readVersion0001File();
      }
      else if (mFileVersion == 5782994983733100546L) {
        readVersion0002File();
      }
      else if (mFileVersion == 5782994983733100547L) {
        readVersion0003File();
      }
      else {
        throw new IOException("Unrecognized signature: " +
                              Long.toHexString(mFileVersion));
      }
      opened = true;
    }
    finally {
      if (!opened) {
        mRAF.close();
        mRAF = null;
      }
    }
  }

  /**
   * Returns the filename of the log.
   */
  public String getFilename()
  {
    return mFile.getName();
  }

  /**
   * Rereads this file's blocks.  Call this if the file has grown.
   */
  public synchronized void refresh() throws IOException
  {
    // Saved before the count is reread so the arrays can grow while keeping the entries already
    // read.
    mOldBlockCount = mBlockCount;
    // Order matters: the new count sizes the arrays, and the arrays must be large enough before
    // new headers are written into them.
    readBlockCount();
    extendBlocks();
    readNewBlocks();
  }

  private void readVersion0001File() throws IOException
  {
    // No compression flag exists in this layout, so mCompressBlocks stays false and blocks are
    // read uncompressed.
    mFileHeaderSize = 12;
    readBlockCount();
    initBlocks();
    readBlocks();
  }

  private void readVersion0002File() throws IOException
  {
    mFileHeaderSize = 13;
    readBlockCount();
    initBlocks();
    readCompressBlocks();
    readBlocks();
  }

  private void readVersion0003File() throws IOException
  {
    // Same header layout as the second format; the two differ only in how loadBlock decodes block
    // payloads.
    mFileHeaderSize = 13;
    readBlockCount();
    initBlocks();
    readCompressBlocks();
    readBlocks();
  }
  
  private void readBlockCount() throws IOException
  {
    // The block count sits right after the 8-byte signature.
    mRAF.seek(8);
    mBlockCount = mRAF.readInt();
    // A count of -1 means it was never written, so the blocks are counted by hopping from header
    // to header; this uses mFileHeaderSize, which each reader sets before calling here.
    if (mBlockCount == -1) {
      // Go through the log and see how many blocks are in there.  Useful
      // for streamed logs.
      mRAF.seek(mFileHeaderSize);
      mBlockCount = 0;
      int blockSize;
      while (true) {
        try {
          blockSize = mRAF.readInt();
          mRAF.readInt(); // unused
        }
        catch (EOFException ignored) {
          CAT.ignoreException("Ignoring end of file", ignored);
          break;
        }
        mBlockCount++;
        
        // A size of -1 marks a block still being written; it is counted, and nothing after it is
        // examined.
        if (blockSize == -1) {
          // This is the last block; the block size not known
          break;
        }
        
        // Example: headers with sizes 100, 200 and -1 give a count of 3; a skip shorter than the
        // stated size raises EOFException and fails the open or refresh.
        int bytesSkipped = mRAF.skipBytes(blockSize);
        if (bytesSkipped != blockSize) {
          // The block must have been truncated
          throw new EOFException();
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
    // The arrays only ever grow; when the count has not increased they are left as they are.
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
    // The flag byte follows the signature and block count.
    mRAF.seek(12);
    mCompressBlocks = mRAF.readBoolean();
  }

  private void readBlocks() throws IOException
  {
    // Each readBlockHeader call leaves the file pointer on the next header, so the headers are
    // read strictly in order.
    mRAF.seek(mFileHeaderSize);
    for (int ii = 0; ii < mBlockCount; ii++) {
      readBlockHeader(ii);
    }
    countLastBlockMessages();
  }

  private void readNewBlocks() throws IOException
  {
    // We have to reread the last existing block because the log may have
    // written to it.
    int lastBlock = mOldBlockCount - 1;
    // readBlockHeader adds the block's count back in, so the old count is taken off first to avoid
    // counting it twice; a count of -1 was never added and is skipped.
    if (mMessageCounts[lastBlock] > 0) {
      mMessageCount -= mMessageCounts[lastBlock];
    }
    // The header is two ints directly before the payload, so stepping back 8 bytes from the stored
    // position lands on it.
    mRAF.seek(mBlockPositions[lastBlock] - 8);
    readBlockHeader(lastBlock);
    for (int ii = mOldBlockCount; ii < mBlockCount; ii++) {
      readBlockHeader(ii);
    }
    countLastBlockMessages();
  }

  private void readBlockHeader(int blockIndex) throws IOException
  {
    // A header is the payload size followed by the message count, and either may be -1.
    mBlockSizes[blockIndex] = mRAF.readInt();
    mMessageCounts[blockIndex] = mRAF.readInt();

    // Counts of -1 are not added here; only the last block's unknown count is resolved later.
    if (mMessageCounts[blockIndex] != -1) {
      mMessageCount += mMessageCounts[blockIndex];
    }

    // The actual block begins after payload size and message count.
    mBlockPositions[blockIndex] = mRAF.getFilePointer();
    // An unknown size takes the rest of the file; for example, a payload at position 1013 in a
    // 1500-byte file gets size 487.
    if (mBlockSizes[blockIndex] == -1) {
      // Since we don't know the real size yet, use the file size.
      mBlockSizes[blockIndex] = (int) (mRAF.length() -
                                       mBlockPositions[blockIndex]);
    }
    // Skip to the beginning of the next block.
    mRAF.skipBytes(mBlockSizes[blockIndex]);
  }
  
  private void countLastBlockMessages() throws IOException
  {
    // A file with no blocks fails the open or refresh with this exception.
    if (mBlockCount == 0) {
      throw new IOException("No blocks in " + mFile);
    }
    // Try to read the last block to know how many messages are in there.
    // This is useful for streamed pslogs.
    mLastBlockCorrupt = false;
    // Only the last block is decoded to learn its count; an earlier block with -1 keeps that value
    // and contributes no messages.
    if (mMessageCounts[mBlockCount - 1] == -1) {
      try {
        List messages = loadBlock(mBlockCount - 1);
        mMessageCounts[mBlockCount - 1] = messages.size();
        mMessageCount += messages.size();
      }
      catch (Exception ignored) {
        CAT.ignoreException("Ignoring corrupt block", ignored);
        mLastBlockCorrupt = true;
      }
    }
  }

  /**
   * Clears the totals so getMessageCount returns 0 afterwards; a second call skips the close
   * because mRAF is already null.
   */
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

  /**
   * Reads the message at the specified position.
   */
  public LogMessage getMessageAt(int index)
    throws IOException, ClassNotFoundException
  {
    // Checked against the total before the block lookup, so only indexes inside the counted blocks
    // reach CurrentBlock.
    if (index < 0 || index >= mMessageCount) {
      throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    // Each thread has its own cached block, so lookups never share decoded state; only the raw
    // file reads are synchronized.
    CurrentBlock currentBlock = (CurrentBlock) mCurrentBlock.get();
    // Wrapped so that a failing accessor on the decoded message returns a fallback value instead
    // of throwing.
    return new SafeLogMessage(currentBlock.getMessageAt(index));
  }

  public boolean isLastBlockCorrupt()
  {
    return mLastBlockCorrupt;
  }

  List loadBlock(int blockIndex)
    throws IOException, ClassNotFoundException
  {
    // The first two signatures hold plain Java-serialized objects; the third is read through
    // LogMessageInputStream.
    if (mFileVersion == 5782994983733100545L ||
        mFileVersion == 5782994983733100546L)
    {
      return loadBlock001(blockIndex);
    }

    return loadBlock003(blockIndex);
  }

  List loadBlock001(int blockIndex)
    throws IOException, ClassNotFoundException
  {
    // The buffer is allocated outside the lock; only the seek and the read share the file pointer
    // and must not interleave with other threads or with refresh.
    byte[] blockData = new byte[mBlockSizes[blockIndex]];
    // Synchronize in case multiple threads access this method at the same
    // time.
    synchronized (this) {
      mRAF.seek(mBlockPositions[blockIndex]);
      // A short read is reported as EOFException, failing the whole block.
      int bytesRead = mRAF.read(blockData);
      // If our file is out of sync at this point, we may have said we
      // have messages when we don't.
      if (bytesRead != blockData.length) {
        throw new EOFException("Unexpected end of file");
      }
    }

    InputStream messageBlock = new ByteArrayInputStream(blockData);
    if (mCompressBlocks) {
      // Compressed payloads are inflated as a zlib stream before deserialization.
      messageBlock = new InflaterInputStream(messageBlock);
    }
    ObjectInputStream messageInput = new ObjectInputStream(messageBlock);
    // Deserialization accepts only what LOG_MESSAGE_FILTER admits; anything else makes readObject
    // throw.
    messageInput.setObjectInputFilter(LogMessageInputStream.LOG_MESSAGE_FILTER);
    int messageCount = mMessageCounts[blockIndex];
    // An unknown count means reading until the payload runs out.
    if (messageCount == -1) {
      messageCount = Integer.MAX_VALUE;
    }
    List messages = new ArrayList();
    for (int ii = 0; ii < messageCount; ii++) {
      try {
        LogMessage message = (LogMessage) messageInput.readObject();
        messages.add(message);
      }
      catch (EOFException ignored) {
        CAT.ignoreException("Ignoring end of file", ignored);
        break;
      }
    }
    messageInput.close();

    return messages;
  }
  
  List loadBlock003(int blockIndex)
    throws IOException, ClassNotFoundException
  {
    byte[] blockData = new byte[mBlockSizes[blockIndex]];
    // Synchronize in case multiple threads access this method at the same
    // time.
    synchronized (this) {
      mRAF.seek(mBlockPositions[blockIndex]);
      int bytesRead = mRAF.read(blockData);
      // If our file is out of sync at this point, we may have said we
      // have messages when we don't.
      if (bytesRead != blockData.length) {
        throw new EOFException("Unexpected end of file");
      }
    }

    InputStream messageBlock = new ByteArrayInputStream(blockData);
    if (mCompressBlocks) {
      messageBlock = new InflaterInputStream(messageBlock);
    }
    LogMessageInputStream messageInput = new
      LogMessageInputStream(messageBlock);
    int messageCount = mMessageCounts[blockIndex];
    if (messageCount == -1) {
      messageCount = Integer.MAX_VALUE;
    }
    List messages = new ArrayList();
    for (int ii = 0; ii < messageCount; ii++) {
      try {
        LogMessage message = messageInput.readLogMessage();
        messages.add(message);
      }
      catch (ClassNotFoundException ex) {
        CAT.error("Could not read log message due to missing class", ex);
        break;
      }
      catch (EOFException ignored) {
        CAT.ignoreException("Ignoring end of file", ignored);
        break;
      }
    }
    messageInput.close();

    return messages;
  }

  /**
   * Per-thread cache of one decoded block; messageStartIndex is the global index of its first
   * message, and blockIndex -1 means nothing has been loaded yet.
   */
  class CurrentBlock
  {
    int blockIndex = -1;
    int messageStartIndex = -1;
    List messages = new ArrayList();

    public LogMessage getMessageAt(int index)
      throws IOException, ClassNotFoundException
    {
      // The block is reloaded when nothing is cached or the index falls outside the cached range.
      if (blockIndex < 0 ||
          index < messageStartIndex ||
          index >= (messageStartIndex + messages.size()))
      {
        update(index);
      }
      // Still out of range after loading means the block decoded fewer messages than its header
      // claimed, for example 4 of 6.
      if (index >= messageStartIndex + messages.size()) {
        // The block was read only up to a message that could not be read.
        throw new IOException("Could not read message " + index);
      }
      return (LogMessage) messages.get(index - messageStartIndex);
    }

    private void update(int index)
      throws ClassNotFoundException, IOException
    {
      int foundBlock = -1;
      int firstMessageInBlock = 0;
      // Walks the blocks, summing their counts: with counts 3, 5 and 2, index 6 falls in block 1,
      // which starts at 3, giving local position 3. A block with count -1 covers no index.
      for (int ii = 0; ii < mMessageCounts.length; ii++) {
        int messageCount = mMessageCounts[ii];
        if (index >= firstMessageInBlock &&
            index < firstMessageInBlock + messageCount)
        {
          foundBlock = ii;
          break;
        }
        firstMessageInBlock += messageCount;
      }

      if (foundBlock == -1) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
      }

      blockIndex = foundBlock;
      messageStartIndex = firstMessageInBlock;
      messages = loadBlock(blockIndex);
    }
  }

  /**
   * Creates one CurrentBlock for each thread on first use.
   */
  private final ThreadLocal mCurrentBlock = new ThreadLocal() {
    protected Object initialValue()
    {
      return new CurrentBlock();
    }
  };

  /**
   * Wraps a decoded message so each getter returns a fallback on any exception: 0, an empty
   * string, LogLevel.ALL, null, the delegate's toString, or the wrapper itself.
   */
  private static class SafeLogMessage
    implements LogMessage
  {
    private final LogMessage mDelegate;

    private SafeLogMessage(LogMessage delegate)
    {
      mDelegate = delegate;
    }

    public long getTimestamp()
    {
      try {
        return mDelegate.getTimestamp();
      }
      catch (Exception ignored) {
        return 0;
      }
    }

    public String getCategory()
    {
      try {
        return mDelegate.getCategory();
      }
      catch (Exception ignored) {
        return "";
      }
    }

    public LogLevel getLevel()
    {
      try {
        return mDelegate.getLevel();
      }
      catch (Exception ignored) {
        return LogLevel.ALL;
      }
    }

    public String getThreadName()
    {
      try {
        return mDelegate.getThreadName();
      }
      catch (Exception ignored) {
        return "";
      }
    }

    public String getMessage()
    {
      try {
        return mDelegate.getMessage();
      }
      catch (Exception ignored) {
        // The fallback calls toString on the same delegate, so an exception there still
        // propagates.
        return mDelegate.toString();
      }
    }

    public Throwable getThrowable()
    {
      try {
        return mDelegate.getThrowable();
      }
      catch (Exception ignored) {
        return null;
      }
    }

    public String getSource()
    {
      try {
        return mDelegate.getSource();
      }
      catch (Exception ignored) {
        return "";
      }
    }
    
    public LogMessage localize()
    {
      try {
        return mDelegate.localize();
      }
      catch (Exception ignored) {
        return this;
      }
    }
  }
}
