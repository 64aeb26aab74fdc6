/*
 * Turns a one-pass InputStream into a DataSource that can be read many times. The stream is
 * consumed lazily in blocks of up to 1024 bytes, which form a singly linked list starting at
 * firstBlock and kept in memory. Every BlockInputStream walks that shared list from its head and
 * reads more from the source only when it reaches the tail. readBytes and length each work on a
 * fresh BlockInputStream, so each replays the data from the start.
 */
package io.source;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamDataSource extends DataSource {


	private final InputStream input;

	private Block firstBlock = null;

	/**
	 * Scratch buffer for the next read; it is null after a full block has taken ownership of it.
	 */
	private byte[] readBuffer = null;

	private Long cachedLength = null;


	public StreamDataSource(InputStream input, String sourceDescription) {
		super(sourceDescription);
		this.input = new BufferedInputStream(input);
	}

	private Block getFirstBlock() throws IOException {
		if (firstBlock == null) {
			firstBlock = readNextBlock();
		}
		return firstBlock;
	}

	private Block readNextBlock() throws IOException {
		if (readBuffer == null) {
			readBuffer = new byte[1024];
		}

		int len = input.read(readBuffer);
		// read returns -1 at end of stream; that value and 0 both end the list with null.
		if (len < 1) {
			//読むデータなし
			return null;
		}
		// A short read, say 300 bytes, is copied into an exact 300-byte array so that block length
		// equals data length. A full 1024-byte read hands the buffer itself to the block and drops
		// the reference, so the next read allocates a new one.
		if (len < 1024) {
			byte[] buff = new byte[len];
			System.arraycopy(readBuffer, 0, buff, 0, len);
			return new Block(buff);
		} else {
			byte[] buff = readBuffer;
			readBuffer = null;
			return new Block(buff);
		}
	}

	@Override
	public byte[] readBytes(int offset, int length) throws IOException {
		InputStream in = getInputStream();
		in.skip(offset);
		byte[] buff = new byte[length];
		int loadPos = 0;
		// BlockInputStream returns at most the rest of the current block per call, so a range
		// spanning blocks needs this loop; running out before length bytes throws.
		while (loadPos < length) {
			int len = in.read(buff, loadPos, length - loadPos);
			if (len < 1) {
				throw new IOException("Could not read block.");
			}
			loadPos += len;
		}
		return buff;
	}

	@Override
	public InputStream getInputStream() {
		return new BlockInputStream();
	}

	@Override
	public long length() throws IOException {
		if (cachedLength != null) {
			return cachedLength.longValue();
		}
		InputStream in = getInputStream();
		long skipped = 0;
		// Skips in 1024-byte steps until skip returns 0 at the end, which pulls the whole stream
		// into blocks; the total is then cached.
		do {
			long res = in.skip(1024);
			if (res <= 0) {
				break;
			}
			skipped += res;
		} while (true);

		cachedLength = new Long(skipped);
		return skipped;
	}

	private class Block {

		public final byte[] data;

		private Block next = null;

		private boolean nextLoaded = false;


		public Block(byte[] data) {
			this.data = data;
		}

		public Block getNext() throws IOException {
			if (next != null) {
				return next;
			}
			// nextLoaded records that the end was already reached, so a null next is returned
			// without reading the source again.
			if (nextLoaded) {
				return null;
			}
			nextLoaded = true;
			next = readNextBlock();
			return next;
		}

	}

	/**
	 * DataSourceのストリーム表現
	 */
	private class BlockInputStream extends InputStream {

		private Block currentBlock = null;

		private int offset = 0;

		private boolean firstBlockFetched = false;

		@Override
		public int read() throws IOException {
			if (currentBlock == null) {
				// A null first block means the source is empty.
				if (!firstBlockFetched) {
					currentBlock = getFirstBlock();
					firstBlockFetched = true;
				} else {
					return -1;
				}
			}
			// Once offset passes the end of a block, the stream moves to the following block,
			// possibly reading it from the source.
			if (currentBlock != null && offset >= currentBlock.data.length) {
				currentBlock = currentBlock.getNext();
				offset = 0;
			}
			if (currentBlock == null) {
				return -1;
			}
			if (offset >= currentBlock.data.length) {
				return -1;
			}
			return currentBlock.data[offset++] & 0xFF;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			if (buffer == null) {
				throw new NullPointerException();
			} else if (byteOffset < 0 || byteOffset > buffer.length || byteCount < 0 ||
					byteOffset + byteCount > buffer.length || byteOffset + byteCount < 0) {
				throw new IndexOutOfBoundsException();
			}

			if (byteCount == 0) {
				return 0;
			}


			if (currentBlock == null) {
				if (!firstBlockFetched) {
					currentBlock = getFirstBlock();
					firstBlockFetched = true;
				} else {
					return -1;
				}
			}
			if (currentBlock != null && offset >= currentBlock.data.length) {
				currentBlock = currentBlock.getNext();
				offset = 0;
			}
			if (currentBlock == null) {
				return -1;
			}
			if (offset >= currentBlock.data.length) {
				return -1;
			}

			// Example: offset 1000 in a 1024-byte block with byteCount 100 copies only 24 bytes,
			// and the next call moves on to the next block.
			int count = Math.min(byteCount, currentBlock.data.length - offset);
			System.arraycopy(currentBlock.data, offset, buffer, byteOffset, count);
			offset += count;
			return count;
		}
	}
}
