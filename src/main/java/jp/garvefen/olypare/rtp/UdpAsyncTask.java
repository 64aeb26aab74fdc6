package jp.garvefen.olypare.rtp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import jp.garvefen.olypare.OlyLiveviewCallbacks;
import jp.garvefen.olypare.OlyLog;
import jp.garvefen.olypare.async.RunnableAsyncTask;

/**
 * Receives live-view RTP packets on one UDP port, reassembles each JPEG frame from its packets,
 * applies the header extension fields to the frame, and hands complete frames to the callbacks.
 */
public class UdpAsyncTask extends RunnableAsyncTask<Void, Void, Void> {

	// RTP extension data type
	// Picture size
	private static final short EXTENSION_TYPE_PIC_SIZE				= 0x0001;

	// AF Frame
	private static final short EXTENSION_TYPE_AF_FRAME				= 0x0002;

	// Media Info
	private static final short EXTENSION_TYPE_MEDIA_INFO			= 0x0003;

	// Camera angle
	private static final short EXTENSION_TYPE_CAM_ANGLE				= 0x0004;

	// Remain count
	private static final short EXTENSION_TYPE_REMAIN_COUNT			= 0x0005;

	// Temperature
	private static final short EXTENSION_TYPE_TEMPERATURE			= 0x0006;

	// Battery
	private static final short EXTENTION_TYPE_BATTERY				= 0x0007;

	// Shutter speed value
	private static final short EXTENSION_TYPE_SHUTSPEEDVALUE		= 0x0008;

	// Focal value
	private static final short EXTENSION_TYPE_FOCALVALUE			= 0x0009;

	// Exposure compensation value
	private static final short EXTENSION_TYPE_EXPCOMP				= 0x000a;

	// White balance
	private static final short EXTENSION_TYPE_WBVALUE				= 0x000b;

	// ISO speed value
	private static final short EXTENSION_TYPE_ISOSPEEDVALUE			= 0x000c;

	// Continuation shooting
	private static final short EXTENSION_TYPE_CONTNOTSTOP			= 0x000d;

	// Aspect ratio
	private static final short EXTENSION_TYPE_ASPECTRATIO			= 0x000e;

	// Live time addition information
	private static final short EXTENSION_TYPE_LIVEADDINFO			= 0x000f;

	// Exposure Warning Flag
	private static final short EXTENSION_TYPE_EXPO_WARNING			= 0x0010;

	// AF information
	private static final short EXTENSION_TYPE_FOCUS_INFO			= 0x0011;

	// Zoom information
	private static final short EXTENSION_TYPE_ZOOM_INFO				= 0x0012;

	// Maximum movie time
	private static final short EXTENSION_TYPE_MAX_MOVIE_TIME		= 0x0013;

	// NR image
	private static final short EXTENSION_TYPE_NR_IMAGE				= 0x0014;

	// Time information
	private static final short EXTENSION_TYPE_REC_MOVIE_TIME		= 0x0015;

	// One touch button status
	private static final short EXTENSION_TYPE_ONETOUCH_LIGHT_STATUS		= 0x0016;

	// Shutter speed at the time of video shooting
	private static final short EXTENSION_TYPE_MOVIE_SHUTSPEED		= 0x0017;

	// Focal value at the time of video shooting
	private static final short EXTENSION_TYPE_MOVIE_FOCALVALUE      = 0x0018;

	// ISO speed at the time of video shooting
	private static final short EXTENSION_TYPE_MOVIE_ISOSPEED		= 0x0019;

	// Frame information
	private static final short EXTENSION_TYPE_FRAME_INFO			= 0x001a;

	// Star information
	private static final short EXTENSION_TYPE_STAR_INFO				= 0x001b;

	// ISO speed (extension version)
	private static final short EXTENSION_TYPE_ISOSPEEDVALUE_EX		= 0x001c;

	// Digital teleconverter
	private static final short EXTENSION_TYPE_DIGITAL_TELECON       = 0x001d;

	/**
	 * A fixed 12-byte RTP header precedes every payload. The first packet of a frame also carries
	 * a 4-byte extension header.
	 */
	private static final short RTP_HEADER_SIZE 				= 12;	// RTP header length
	private static final short RTP_EXT_HEADER_SIZE 			= 4;	// RTP extension information header length
	/**
	 * RTP timestamp ticks per second. 90000 ticks is 1000 ms.
	 */
	private static final int   SAMPLING_RATE 				= 90000;// Clock rate


	private volatile boolean m_bEnd = false;			// End flag

	private boolean mPause = false;         // Pause flag

	private volatile DatagramSocket mRcvSocket = null;		// Receive socket
	/**
	 * Next expected sequence number, kept in 0..65535 to match the 16-bit RTP field.
	 */
	private int mSeqNo = 0;		// UDP packet sequence No
	private LiveviewData mLiveviewData = null;	// photo frame data
	private byte[] mUdpData = null; // Datagram packet data
	private long m_lnBeforePacketTime = -1;		// Time stamp of previous packet
	private int mLostCounter = 0;			// Loss counter
	private OlyLiveviewCallbacks mCallbacks;              // 通知クラス
	private int mnPortNo;							// ポートNo
	private boolean mbImageCheck;         // 終端マーカーチェックの有無

	@Override
	protected Void doInBackground(Void... arg0) {
		int nRes = -1;
		try {
			// A task cancelled before it starts still reports a normal stop (0).
			if ( ! isCancelled() ) {
				// Start liveview
				nRes = getPreviewData();

			} else {
				// Process interruption
				nRes = 0;
			}
		} catch (Exception e) {
			// Various errors
			e.printStackTrace();
		}

		// getPreviewData returns -1 when reception fails, and 0 when it is stopped.
		if (0 == nRes){
			// Stop liveview (Normal stop)
			mCallbacks.onStoppedLiveview(0);
		}else{
			// Stop liveview (Abnormal stop)
			mCallbacks.onStoppedLiveview(-1);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * The port may be 0. getPreviewData then replaces it with the port the system assigned. Image
	 * end checking starts enabled.
	 */
	public UdpAsyncTask( int nPortNo, OlyLiveviewCallbacks  celdback ) {
		// substitute-callback
		mCallbacks = celdback;
		// port number
		mnPortNo = nPortNo;
		// initialize image check
		mbImageCheck = true;
	}

	// Read 16 bit data (big-endian)
	private int getUint16L( byte[] szData, int nPos ) {
		// Compared with the whole buffer, not the received length. A read past the buffer end
		// gives 0, which looks the same as a real 0.
		if( szData.length < nPos + 2 )
			return (0);
		
		// Example: bytes 0x12 0x34 give 0x1234 = 4660.
		return (((szData[nPos] & 0xff)<<8)+(szData[nPos+1] & 0xff));
	}

	// Read 32 bit data (big-endian)
	private long getUint32L( byte[] szData, int nPos ) {
		if( szData.length < nPos + 4 )
			return (0);

		// Built in long so a high first byte is not sign-extended. Example: FF FF FF FF gives
		// 4294967295, not -1.
		return ((((long)szData[nPos+0] & 0xff)    <<24) 
				 + (((long)szData[nPos+1] & 0xff) <<16) 
				 + (((long)szData[nPos+2] & 0xff)  <<8) 
				 + ((long)szData[nPos+3] & 0xff)   );
	}

	private int analysisData(int nLen) {
		byte[] szData;		// RTP packet data
		int nHeader;		// RTP header position
		int nStartBit;		// Start bit
		int nEndBit;		// End bit
		int nSeqNo;			// Sequence No
		long lnTimeStamp;	// Time stamp
		int nDataLen;		// Data length
		
		try {
			// Reflect receive data
			szData = mUdpData;

			// Ignore packets shorter than the RTP header
			if (nLen < RTP_HEADER_SIZE || nLen > szData.length) {
				return 0;
			}

			// read header information
			nHeader = 0;
			// Bit 0x10 of byte 0 is the RTP extension bit. Only the first packet of a frame
			// carries the extension, so it marks the frame start.
			nStartBit = (szData[nHeader + 0] & 0x10) > 0 ? 1 : 0;
			// Bit 0x80 of byte 1 is the RTP marker bit, set on the last packet of a frame.
			nEndBit = (szData[nHeader + 1] & 0x80) > 0 ? 1 : 0;
			nSeqNo = getUint16L(szData, nHeader + 2);
			lnTimeStamp = getUint32L(szData, nHeader + 4);

			if (nStartBit != 0) {
				// First packet
				OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 先頭パケット受信");
				// create photo frame data
				mLiveviewData = new LiveviewData();

				// Reset sequence No
				if (nSeqNo == 0) {
					// A start packet numbered 0 restarts tracking, so a wrap or a camera restart
					// is not taken for a resend.
					mSeqNo = 0;
				}

				// Sequence No returned (resent packet?)
				if (nSeqNo < mSeqNo) {
					// The new frame object already replaced the one in progress, so even a dropped
					// start packet discards the partly built frame.
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : シーケンスNo.が戻った nSeqNo=" + String.valueOf(nSeqNo) + " " + "mSeqNo=" + String.valueOf(mSeqNo));
					// If more than 3 times of loss, do not do resending process.
					if (3 < mLostCounter) {
						mLostCounter = 0;
						// Four backward start packets in a row are dropped (counter 1..4). The
						// fifth is accepted as a new numbering.
						mSeqNo = nSeqNo;
					} else {
						// Ignore as resending packet.
						mLostCounter++;
						return 0;
					}
				} else {
					// Loss counter reset
					mLostCounter = 0;
					mSeqNo = nSeqNo;
				}

				// Byte 14..15 holds the extension length, so at least 16 bytes are needed.
				if (nLen < RTP_HEADER_SIZE + RTP_EXT_HEADER_SIZE) {
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 先頭パケット : データサイズが違う nLen=" + String.valueOf(nLen) );
					return 0;
				}

				// Get extension data position
				int nExtDataPos = getUint16L(szData, 14) * 4;		// 拡張ヘッダは最大で(0xFFFF*4)=0x3FFFCまで

				// Then, receive data length.
				nDataLen = nLen - (RTP_HEADER_SIZE + RTP_EXT_HEADER_SIZE + nExtDataPos);
				// The extension length counts 32-bit words. Example: 3 words put the payload at
				// 12+4+12 = 28. A length larger than the packet makes nDataLen negative and is
				// rejected here. Two bytes are the minimum for the SOI check.
				if (nDataLen < 2) {
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 先頭パケット : データサイズが違う nDataLen=" + String.valueOf(nDataLen) );
					return 0;
				}

				// Acquire extension data
				getExtData();

				// 先頭がFFD8か確認
				if (-1 != szData[nHeader + RTP_HEADER_SIZE + RTP_EXT_HEADER_SIZE + nExtDataPos]) {
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 先頭が0xFFD8じゃない");
					return 0;
				}

				// Java bytes are signed: -1 is 0xFF and -40 is 0xD8, the JPEG start marker.
				// getExtData has already updated the frame even when this check rejects the
				// packet.
				if (-40 != szData[nHeader + RTP_HEADER_SIZE + RTP_EXT_HEADER_SIZE + nExtDataPos + 1]) {
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 先頭が0xFFD8じゃない");
					return 0;
				}

				// Get Jpeg data.
				byte[] data = new byte[nDataLen];
				// The copy keeps the FFD8 marker as the first bytes of the frame.
				System.arraycopy(szData, nHeader + RTP_HEADER_SIZE + RTP_EXT_HEADER_SIZE + nExtDataPos, data, 0, nDataLen);
				// Add Jpeg data.
				mLiveviewData.addLiveviewData(data, nDataLen);

				// Receive complete and set up next sequence No.
				mSeqNo++;
				// Example: after packet 65535 the next expected number is 0.
				if (65535 < mSeqNo) {
					mSeqNo = 0;
				}

				// Preserve time stamp
				long lnTime = (long) (((float) lnTimeStamp / SAMPLING_RATE) * 1000);
				// Example: timestamp 180000 becomes 2000 ms.
				mLiveviewData.setTimeStamp(lnTime);
			} else {
				// Other packets
				// Discard packets received before the first packet.
				if (null == mLiveviewData) {
					// Continuation packets that arrive before any start packet are dropped.
					return 0;
				}
				// If sequence No is different, discard all data.
				if (nSeqNo != mSeqNo) {
					// mSeqNo is not advanced here, so every later packet of this frame also
					// mismatches. The rest of the frame is dropped until the next start packet.
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : シーケンスNo.が違う nSeqNo=" + String.valueOf(nSeqNo) + " " + "mSeqNo=" + String.valueOf(mSeqNo));
					if (-1 != m_lnBeforePacketTime) {
						if (m_lnBeforePacketTime != lnTimeStamp) {
							m_lnBeforePacketTime = lnTimeStamp;
						}
					}

					return 0;
				}

				// read data
				nDataLen = nLen - (RTP_HEADER_SIZE);
				if (nDataLen <= 0) {
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : データサイズが違う nDataLen=" + String.valueOf(nDataLen) );
					return 0;
				}

				// Get Jpeg data.
				byte[] data = new byte[nDataLen];
				System.arraycopy(szData, nHeader + RTP_HEADER_SIZE, data, 0, nDataLen);
				// Add Jpeg data.
				mLiveviewData.addLiveviewData(data, nDataLen);

				// Receive complete and set up next sequence No.
				mSeqNo++;
				if (65535 < mSeqNo) {
					mSeqNo = 0;
				}
			}

			// A start packet can also carry the end bit, giving a single-packet frame.
			if (nEndBit != 0) {
				// Last packet
				OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 最終パケット受信");
				m_lnBeforePacketTime = lnTimeStamp;

				// 最終バイトがFFD9であればよしとする。
				if (mbImageCheck == true) {
					// Checks that this packet ends in -1 -39, that is 0xFF 0xD9, the JPEG end
					// marker. This is skipped after enableImageCheck(false). stopPreview turns the
					// check back on.
					if (-1 != szData[nLen - 2] || -39 != szData[nLen - 1]) {
						OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 最後が0xFFD9じゃない");
						return 0;
					}
				}

				// Check received data size
				if (mLiveviewData.getCurDataSize() == mLiveviewData.getLiveviewDataSize()) {
					// Callback(photo frame)
					if (null != mCallbacks) {
						OlyLog.d(this.getClass().getSimpleName(), "コールバック -->");
						// A frame is delivered only when the bytes gathered equal the size given
						// by the PIC_SIZE extension.
						mCallbacks.onReceivedLiveviewData(mLiveviewData);
						OlyLog.d(this.getClass().getSimpleName(), "<-- コールバック");
					}
				} else {
					// 受信エラー
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 受信した画像のサイズが正しくない");
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
			// This is the only non-zero result. It makes the receive loop close the socket and
			// stop.
			return -1;
		}
		return 0;
	}
	
	/**
	 * Walks the extension entries that start at byte 16. Each entry is a 2-byte type, then a
	 * 2-byte length in 32-bit words, then the data. An entry of unknown type or unexpected length
	 * is skipped whole. This needs mLiveviewData to be set first.
	 */
	protected void getExtData(){

		int pos;
		int nType;
		int nLen;

		byte[] szData = mUdpData;	

		int nTotalExtLen =  getUint16L(szData, 14) * 4;		// 拡張ヘッダは最大で(0xFFFF*4)=0x3FFFCまで
		
		// An entry with length 0 still advances pos by 4, so the loop always ends.
		for (pos = 16; pos < 16 + nTotalExtLen;) {
			nType = getUint16L(szData, pos);
			nLen = getUint16L(szData, pos + 2);
			pos += 4;

			OlyLog.d(this.getClass().getSimpleName(), "OlyPare : getExtData nType=" + nType + " nLen=" + nLen);

			switch (nType) {
			case EXTENSION_TYPE_PIC_SIZE:
				if (1 == nLen) {
					// Liveview Pixel Number
					int value = (int) getUint32L(szData, pos);
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : 画像サイズ=" + String.valueOf(value));
					mLiveviewData.setLiveviewDataSize(value);
				}
				break;

			case EXTENSION_TYPE_LIVEADDINFO:
				if (2 == nLen) {
					// count number for Bulb Timer shooting
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setLiveBulbCount(value);

					// Bulb Timer shooting time
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setLiveBulbInterval(value);
				}
				break;
			case EXTENSION_TYPE_CAM_ANGLE:
				if (1 == nLen) {
					// Azimuth information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setCameraAngle(value);
				}
				break;
			case EXTENSION_TYPE_MEDIA_INFO:
				if (1 == nLen) {
					// Media Information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setMediaInfo(value);
				}
				break;
			case EXTENSION_TYPE_REMAIN_COUNT:
				if (1 == nLen) {
					// Remaining shots
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setRemainCount(value);
				}
				break;
			case EXTENTION_TYPE_BATTERY:
				if (1 == nLen) {
					// Battery remaining amount
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setBatteryInfo(value);
				}
				break;
			case EXTENSION_TYPE_TEMPERATURE:
				if (1 == nLen) {
					// Temperature information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setTemperature(value);
				}
				break;
			case EXTENSION_TYPE_SHUTSPEEDVALUE:
				if (3 == nLen) {
					// Maximum value of shutter speed value
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setShutterSpeedMax(value);
					// Minimum value of shutter speed value
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setShutterSpeedMin(value);
					// Current shutter speed value
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setShutterSpeed(value);
				}
				break;

			case EXTENSION_TYPE_ISOSPEEDVALUE_EX:
			// Both ISO types share one three-word layout and fill the same fields.
			case EXTENSION_TYPE_ISOSPEEDVALUE:
				if (3 == nLen) {
					// ISO Sensitivity
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setIsoSpeed(value);
					// ISO auto
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setIsoAuto(value);
					// EX-ISO
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setExIso(value);
				}
				break;

			case EXTENSION_TYPE_FOCALVALUE:
				if (3 == nLen) {
					// Maximum focal value
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setFocalValueMax(value);
					// Minimum focal value
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setFocalValueMin(value);
					// Current focal value
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setFocalValue(value);
				}
				break;
			case EXTENSION_TYPE_CONTNOTSTOP:
				if (1 == nLen) {
					// Continuous shooting information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setContinuous(value);
				}
				break;
			case EXTENSION_TYPE_ASPECTRATIO:
				if (1 == nLen) {
					// Aspect ratio information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setAspectRatio(value);
				}
				break;
			case EXTENSION_TYPE_WBVALUE:
				if (2 == nLen) {
					// White balance
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setWbValue(value);
					// AUTO White balance information
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setWbAuto(value);
				}
				break;

			// Three or four words are accepted. Only the first three are read, and a fourth is
			// skipped by the length advance.
			case EXTENSION_TYPE_EXPCOMP:
				// Exposure compensation information
				if ((3 == nLen) || (4 == nLen)) {
					// Exposure compensation maximum value
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setExpCompMax(value);
					// Exposure compensation minimum value
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setExpCompMin(value);
					// Exposure compensation
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setExpComp(value);
				}
				break;

			case EXTENSION_TYPE_EXPO_WARNING:
				if (1 == nLen) {
					// Exposure warning information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setExpoWarning(value);
				}
				break;

			case EXTENSION_TYPE_FOCUS_INFO:
				if (1 == nLen) {
					// AF status information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setAFMode(value);
				}
				break;

			case EXTENSION_TYPE_ZOOM_INFO:
				if (3 == nLen) {
					// Information of lens type/ Wide end correction factor information
					int value = (int) getUint32L(szData, pos);
					// Upper and lower 16-bit halves. Example: 0x00050010 gives 5 and 16. The shift
					// is signed, so 0x80000000 gives -32768.
					mLiveviewData.setLensType(value >> 16);
					mLiveviewData.setZoomWideTerm(value & 0x0000ffff);

					// Zoom information/ Tele end correction factor information
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setZoomValue(value >> 16);
					mLiveviewData.setZoomTeleTerm(value & 0x0000ffff);					

					// Correction factor information of digital extender/ Fine zoom correction factor information
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setZoomDigitalTeleTerm(value >> 16);
					mLiveviewData.setZoomFineTeleTerm(value & 0x0000ffff);
				}
				break;

			case EXTENSION_TYPE_MAX_MOVIE_TIME:
				if (2 == nLen) {
					// Kept as long so the low 32 bits stay unsigned.
					long lnMovieTime = getUint32L(szData, pos);
					// Lower part of max movie time
					mLiveviewData.setMaxMovieTimeLo(lnMovieTime);
					// Upper part of max movie time/ Video format information
					int value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setMaxMovieTimeHi(value >> 16);
					mLiveviewData.setMovieType(value & 0x0000ffff);
				}
				break;

			case EXTENSION_TYPE_NR_IMAGE:
				if (1 == nLen) {
					int value = (int) getUint32L(szData, pos);
					// Only the upper 16 bits are used. The lower half is ignored.
					mLiveviewData.setNrImage(value >> 16);
				}
				break;

			case EXTENSION_TYPE_FRAME_INFO:
				
				OlyLog.d(this.getClass().getSimpleName(), "OlyPare : getExtData EXTENSION_TYPE_FRAME_INFO nLen=" + String.valueOf(nLen));
				if (6 == nLen) {
					// Through Image Pixel X
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setThroughImagePixelX(value);

					// Through Image Pixel Y
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setThroughImagePixelY(value);

					// Through Image Pixel Offset X
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setThroughImagePixelOffsetX(value);

					// Through Image Pixel Offset Y
					value = (int) getUint32L(szData, pos + 12);
					mLiveviewData.setThroughImagePixelOffsetY(value);

					// Through Image Black Offset X
					value = (int) getUint32L(szData, pos + 16);
					mLiveviewData.setThroughImageBlackOffsetX(value);

					// Through Image Black Offset Y
					value = (int) getUint32L(szData, pos + 20);
					mLiveviewData.setThroughImageBlackOffsetY(value);
				}
				break;

			case EXTENSION_TYPE_STAR_INFO:
				if (1 == nLen) {
					// Star information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setStarInfo(value);
				}
				break;

			case EXTENSION_TYPE_ONETOUCH_LIGHT_STATUS:
				if (1 == nLen) {
					// Onetouch light information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setOnetouchLightStatus(value >> 16);
				}
				break;

			case EXTENSION_TYPE_DIGITAL_TELECON:
				if (1 == nLen) {
					// digital teleconverter information
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setDigitaltelecon(value);
				}
				break;

			case EXTENSION_TYPE_MOVIE_SHUTSPEED:
				if (3 == nLen) {
					// Maximum Value of shutter speed value
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setMovieShutterSpeedMax(value);
					// Minimum value of shutter speed value
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setMovieShutterSpeedMin(value);
					// Current value of shutter speed value
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setMovieShutterSpeed(value);
				}
				break;

			case EXTENSION_TYPE_MOVIE_FOCALVALUE:
				if (3 == nLen) {
					// Maximum Value of focal value
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setMovieFocalValueMax(value);
					// Minimum Value of focal value
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setMovieFocalValueMin(value);
					// Current value of focal value
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setMovieFocalValue(value);
				}
				break;

			case EXTENSION_TYPE_MOVIE_ISOSPEED:
				if (3 == nLen) {
					// ISO Sensitivity
					int value = (int) getUint32L(szData, pos);
					mLiveviewData.setMovieIsoSpeed(value);
					// ISO auto
					value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setMovieIsoAuto(value);
					// EX-ISO
					value = (int) getUint32L(szData, pos + 8);
					mLiveviewData.setMovieExIso(value);
				}
				break;

			case EXTENSION_TYPE_REC_MOVIE_TIME:
				if (2 == nLen) {
					// Lower part of movie time
					long lnValue = getUint32L(szData, pos);
					mLiveviewData.setMovieRecTimeLo(lnValue);
					// Upper part of movie time
					int value = (int) getUint32L(szData, pos + 4);
					mLiveviewData.setMovieRecTimeHi(value >> 16);
				}
				break;

			default:
				break;
			}

			// Example: length 3 skips 12 data bytes, so one entry spans 16 bytes.
			pos += nLen * 4;
		}

		return;
	}


	public int getPortNo() {
		return mnPortNo;
	}

	public void enableImageCheck(boolean bStyle) {
		mbImageCheck = bStyle;
	}

	public void pausePreview( boolean bStyle ){
		mPause = bStyle;
	}

	public void startPreview() {
		// Initialize
		m_bEnd = false;
		// The sequence number restarts at 0 for a new preview.
		mSeqNo = 0;

		// Start thread
		this.execute();
	}

	public void stopPreview() {
		// Close Socket
		m_bEnd = true;

		DatagramSocket rcvSocket = mRcvSocket;
		if( null != rcvSocket ){
			// Closing here unblocks the receive thread. m_bEnd is set first so the loop treats the
			// break as a stop.
			rcvSocket.close();
			mRcvSocket = null;
		}
		mbImageCheck = true;

	}

	protected int getPreviewData(){
		int nResult = 0;
		// ====================
		// Process to receive specified thread 
		// ==================== 
		try{
			OlyLog.d(this.getClass().getSimpleName(), "OlyPare : Create Socket");

			// socket creation
			mRcvSocket = new DatagramSocket(mnPortNo);
			if (m_bEnd) throw new java.net.SocketException("stopped before the socket was open");
			// With port 0 the system picks a free port. The real one is stored so getPortNo and
			// onStartedLiveview report it.
			mnPortNo = mRcvSocket.getLocalPort();
			OlyLog.d(this.getClass().getSimpleName(), "OlyPare : Socket No = " + Integer.toString(mnPortNo));

			// Successful connection, start monitor
			mCallbacks.onStartedLiveview(mnPortNo);

			int nRes = 0;

			// Maximum size 65,536 bytes
			mUdpData = new byte[65536];
			// 65536 bytes holds any UDP datagram.
			DatagramPacket packet = new DatagramPacket(mUdpData,mUdpData.length);
			// Infinite loop to receive
			while (true) {
				// receive() shrinks the packet length to the last datagram, so the full buffer
				// length is restored before each read.
				packet.setData(mUdpData, 0, mUdpData.length);
				// This blocks. stopPreview and onCancelled close the socket from another thread,
				// which makes receive throw and ends the loop through the catch.
				mRcvSocket.receive(packet);

				// While paused, datagrams are still read and dropped, so they do not queue in the
				// socket. The frame in progress is kept.
				if(( 0 == packet.getLength() ) || mPause ) {
					// Receive End Flag. Terminate thread
					if(	m_bEnd) {
						// Close Socket
						if( null != mRcvSocket ){
							mRcvSocket.close();
							mRcvSocket = null;
						}
						OlyLog.d(this.getClass().getSimpleName(), "OlyPare : receiveData stop");
						break;
					}

					continue;
				}

				int length = packet.getLength();
				if( 0 == length ) {
				    // 受信データがない場合
					// 次の受信へ
					continue;
				}

				// analyze data
				nRes = analysisData(length);
				// Any parse exception ends reception.
				if (0 != nRes) {
					// Close Socket
					if( null != mRcvSocket ){
						mRcvSocket.close();
						mRcvSocket = null;
					}
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : receiveData error");
					nResult = -1;

					// Error
					break;
				}

				// Receive End Flag. Terminate thread
				if(	m_bEnd) {
					// Close Socket
					if( null != mRcvSocket ){
						mRcvSocket.close();
						mRcvSocket = null;
					}
					OlyLog.d(this.getClass().getSimpleName(), "OlyPare : receiveData stop");
					break;
				}

			}
			// Reached only when the loop breaks without an exception.
			mUdpData = null;
		}catch(Exception e ){
			OlyLog.d(this.getClass().getSimpleName(), "OlyPare : catch getPreviewData");
			if (!m_bEnd) nResult = -1;
			// Common exception handling
			e.printStackTrace();
		}

		// Close Socket
		DatagramSocket rcvSocket = mRcvSocket;
		if( null != rcvSocket ){
			rcvSocket.close();
			mRcvSocket = null;
		}


		// release frame data
		if( null != mLiveviewData ){
			// This clears the last frame object, which may be the one last passed to
			// onReceivedLiveviewData.
			mLiveviewData.clearData();
		}

		OlyLog.d(this.getClass().getSimpleName(), "<-- getPreviewData");

		return nResult;
	}

	@Override
	protected void onCancelled()
	{
		// end flag
        m_bEnd = true;

        // Close Socket
		if( null != mRcvSocket ){
            mRcvSocket.close();
            mRcvSocket = null;
        }

		super.onCancelled();
	}

}
