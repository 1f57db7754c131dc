package com.raldaro.common.log;

import com.raldaro.common.util.CountingOutputStream;
import com.raldaro.common.util.RandomAccessOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.DeflaterOutputStream;

/**
 * File layout is a 13-byte header, then blocks. Each block is an 8-byte header followed by its
 * messages, deflated when compression is on.
 */
public class SerializedFileLogTarget extends FileLogTarget {
	private static final int DEBUG_LEVEL = DebugLevel.forClass( SerializedFileLogTarget.sSerializedFileLogTargetClass == null ?
																															(SerializedFileLogTarget.sSerializedFileLogTargetClass = classForName("com.raldaro.common.log.SerializedFileLogTarget"))
																															:
																															SerializedFileLogTarget.sSerializedFileLogTargetClass);

	public static final String NAME = "SERIALIZED_FILE";

	/** The file extension for serialized log files */
	public static final String FILENAME_SUFFIX = ".pslog";

    /* Header values:
       8 bytes: Magic header value (one of the PASLOG_ constants)
       4 bytes: Number of blocks
       1 byte: Are blocks compressed?
    */
    public static final long PASLOG_0001 = 5782994983733100545l;
    public static final long PASLOG_0002 = 5782994983733100546l;
    public static final long PASLOG_0003 = 5782994983733100547l;
    /**
     * Magic plus block count gives 12 bytes. Later formats add a 1-byte compression flag, giving
     * 13.
     */
    public static final int FILE_HEADER_SIZE_0001 = 8 + 4;
    public static final int FILE_HEADER_SIZE_0002 = 8 + 4 + 1;
    public static final int FILE_HEADER_SIZE_0003 = 8 + 4 + 1;
    public static final int BLOCK_COUNT_POS = 8;
	/**
	 * Offset just past the 8-byte magic and the 4-byte block count.
	 */
	public static final int COMPRESS_BLOCKS_POS = 12;

    /* Block header:
       4 bytes: Bytes of the following block as written to the file
       4 bytes: Messages in the following block
    */
    public static final int BLOCK_HEADER_SIZE = 4 + 4;

	public static final int MAX_MESSAGES_PER_BLOCK = 100;
	/**
	 * 1 MiB, checked against bytes already written to the file, which are compressed bytes when
	 * compression is on.
	 */
	private static final long MAX_BLOCK_SIZE = 1048576;

	private boolean mCompressBlocks = true;
	
	// stuff we keep track of so we can update it at the end
	private RandomAccessFile mRAF;
	private CountingOutputStream mCountingStream;
	private LogMessageOutputStream mMessageOutput;
	private int mBlockCount;
	// the compression flag written into the header of the open file
	private boolean mFileCompressBlocks;

	// per-block state
	private int mMessageCount;
	private long mBlockStartPos;

	public SerializedFileLogTarget(LogLevel threshold, String filenamePrefix) {
		super(threshold, filenamePrefix, FILENAME_SUFFIX);
	}

	public String getName() {
		return NAME;
	}

	public synchronized boolean isCompressBlocks() {
		return mCompressBlocks;
	}

	public synchronized void setCompressBlocks(boolean compressBlocks) {
		mCompressBlocks = compressBlocks;
	}

	/**
	 * Valid only while a block is open. Data still buffered in the deflater is not counted.
	 */
	public long getFileSize() {
		// the block in progress is not included; so add its size here as well
		return mBlockStartPos + BLOCK_HEADER_SIZE + getCurrentBlockSize();
	}

	protected void openImpl(File file) throws IOException {
		mRAF = new RandomAccessFile(file, "rw");
		// Truncate so leftover bytes from an earlier, longer file do not trail the new data.
		mRAF.setLength(0); // truncate
	    mRAF.writeLong(PASLOG_0003);
	    // Block count placeholder, filled in by closeImpl. A file that was never closed keeps -1
	    // here.
	    mRAF.writeInt(-1);
		// The flag is written once at open, and every block of this file follows it.
		mFileCompressBlocks = isCompressBlocks();
		mRAF.writeBoolean(mFileCompressBlocks);
		mBlockCount = 0;
		startNewBlock();
	}

	protected void writeImpl(LogMessage message) {
		try {
			mMessageOutput.writeLogMessage(message);
			++mMessageCount;
			
			// finish this block if it is too big or if it has too many messages in it or
			// if it includes an error message
			if ((mMessageCount >= MAX_MESSAGES_PER_BLOCK) ||
					(getCurrentBlockSize() >= MAX_BLOCK_SIZE) ||
					message.getLevel().isGreaterThanOrEqualTo(LogLevel.ERROR)) {
				finishCurrentBlock();
				startNewBlock();
			}
		} catch (IOException e) {
			internalLogError("Could not write to file: " + getFile(), e);
		}
	}

	protected void flushImpl() {
		// nothing to do here; data is written out as each block is finished
	}

	public void closeImpl() throws IOException {
		if (mRAF != null) {
			try {
				// Skipped when no block is open.
				if (mMessageOutput != null) {
					finishCurrentBlock();
				}
				
				// update the header with the total count of blocks
				mRAF.seek(BLOCK_COUNT_POS);
				mRAF.writeInt(mBlockCount);
			} finally {
				mRAF.close();
				mRAF = null;
			}
		}
	}

	private void startNewBlock() throws IOException {
		if (DEBUG_LEVEL >= 3) {
			internalLogDebug("Starting block #" + mBlockCount);
		}

		// Remembered so finishCurrentBlock can seek back and fill in this header.
		mBlockStartPos = mRAF.getFilePointer();

		// write empty block header to reserve space; will go back to fill it in later
		mRAF.writeInt(-1);
		mRAF.writeInt(-1);

		OutputStream out;
		// Chain is messages -> deflater -> counter -> file, so the counter sees compressed bytes.
		out = new RandomAccessOutputStream(mRAF);
		out = mCountingStream = new CountingOutputStream(out);
		if (mFileCompressBlocks) {
			out = new DeflaterOutputStream(out);
		}
		mMessageOutput = new LogMessageOutputStream(out);

		mMessageCount = 0;
	}

	private void finishCurrentBlock() throws IOException {
		if (DEBUG_LEVEL >= 3) {
			internalLogDebug("Finishing block #" + mBlockCount);
		}

		// Must happen before reading the position and size, or compressed bytes still buffered
		// would be left out.
		mMessageOutput.close(); // pushes all pending block data through to the file

		long bufferEndPos = mRAF.getFilePointer();
		long bufferSize = getCurrentBlockSize();

		// seek back to block header and write in the count and size
		mRAF.seek(mBlockStartPos);
		// Fits in an int, because a block ends once it passes 1 MiB, plus at most one message
		// over.
		mRAF.writeInt((int) bufferSize);
		mRAF.writeInt(mMessageCount);
		
		// go back to where we were
		mRAF.seek(bufferEndPos);
		
		++mBlockCount;
		mMessageOutput = null;
		mCountingStream = null;
	}

	/**
	 * Return the number of bytes of the current block that have reached the file so far.
	 * The counting stream sits below the compression stream, so this counts the bytes
	 * as written, after compression.
	 */
	private long getCurrentBlockSize() {
		return mCountingStream.getBytesWritten();
	}
	
	static Class sSerializedFileLogTargetClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

}
