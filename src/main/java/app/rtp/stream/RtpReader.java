package app.rtp.stream;

/**
 * RTPデータを読み取るためのヘルパクラス
 */
public abstract class RtpReader {

	/**
	 * バイト配列からビッグエンディアン形式でuint16を読み取る
	 * @param data 読み取り元のバイト配列
	 * @param offset 読み取り元バイト配列内でのuint16値のオフセット
	 * @return uint16値（範囲外なら0）
	 */
	public static int readUInt16(byte data[], int offset){
		// 要求サイズ確認
		if( data.length < (offset + 2) ){
			return 0;
		}
		// ビッグエンディアンとして読み取り
		// byte型のデータはJavaでは符号付きなので範囲が異なる
		int b1 = 0xFF & data[offset];
		int b2 = 0xFF & data[offset + 1];
		return (b1 << 8) + b2;
	}

	/**
	 * バイト配列からビッグエンディアン形式でuint32を読み取る
	 * @param p_data 読み取り元のバイト配列
	 * @param offset 読み取り元バイト配列内でのuint32値のオフセット
	 * @return uint32値（範囲外なら0）
	 */
	public static long readUInt32(byte p_data[], int offset) {
		// 要求サイズ確認
		if (p_data.length < (offset + 4)) {
			return 0;
		}
		// ビッグエンディアンとして読み取り
		// byte型のデータはJavaでは符号付きなので範囲が異なる
		long b1 = 0xFF & p_data[offset];
		long b2 = 0xFF & p_data[offset + 1];
		long b3 = 0xFF & p_data[offset + 2];
		long b4 = 0xFF & p_data[offset + 3];
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}


}
