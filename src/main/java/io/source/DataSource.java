/*
 * Abstract, named source of bytes. Subclasses supply the total length, reads of an arbitrary byte
 * range and a fresh input stream over the whole content; the name is fixed at construction.
 */
package io.source;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;


/**
 * データを読み取り可能なオブジェクト.<br>
 *
 */
public abstract class DataSource {

	protected final String sourceName;

	

	public DataSource(String sourceName) {
		this.sourceName = sourceName;
	}


	public abstract long length() throws IOException;

	/**
	 * 指定された範囲のデータを読み取ります.
	 *
	 * @param offset 読み取り開始オフセット
	 * @param length 読み取りBytes数
	 */
	public abstract byte[] readBytes(int offset, int length) throws IOException;

	/**
	 * 格納するストリームからInputStreamを取得します.
	 */
	public abstract InputStream getInputStream() throws FileNotFoundException;

	public final String getSourceName() {
		return sourceName;
	}
}
