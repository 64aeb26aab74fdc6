/*
 * Reads a file as a DataSource named after the file's name without its directory path.
 */
package io.source;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.imaging.common.BinaryFunctions;
import org.apache.commons.imaging.internal.Debug;

public class FileDataSource extends DataSource {

	private final File file;



	public FileDataSource(File file) {
		super(file.getName());
		this.file = file;
	}

	@Override
	public byte[] readBytes(int offset, int length) throws IOException {
		RandomAccessFile raf = null;
		try {
			// Each call opens and closes its own read-only RandomAccessFile, so calls share no
			// file position and no handle stays open between them.
			raf = new RandomAccessFile(file, "r");
			return BinaryFunctions.getRAFBytes(raf, offset, length, "Could not read value from file");
		} finally {
			try {
				raf.close();
			} catch (Exception e) {
				Debug.debug(e);
			}
		}
	}

	public InputStream getInputStream() throws FileNotFoundException {
		FileInputStream in = new FileInputStream(file);
		return new BufferedInputStream(in);
	}

	@Override
	public long length() {
		// File.length returns 0 for a file that does not exist, so a missing file reports zero
		// length rather than throwing.
		return file.length();
	}
}
