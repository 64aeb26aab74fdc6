/*
 * Receives RTP datagrams on a UDP port and rebuilds JPEG live-view frames from them, passing each
 * finished frame to a LiveViewListener. start binds the socket and runs receiveLoop on a
 * single-thread executor. Packets are ignored while paused, which start turns on, until resume is
 * called. In processPacket, a packet with the extension bit starts a new LiveViewFrame;
 * parseChunks fills its metadata and then the JPEG payload is appended. Packets without that bit
 * must carry the expected sequence number, and their payload after the 12-byte header is appended.
 * A marker packet that ends in the JPEG end marker hands the frame on when its byte count matches.
 */
package app.rtp.stream;

import camera.movie.DebugLog;
import camera.movie.LiveViewFrame;
import camera.movie.LiveViewReceiver;

import android.content.Context;
import android.graphics.Rect;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoRtpReceiver {
    private static final String TAG = "a";
    private Context context;
    /**
     * receiveLoop keeps running while this field is non-null. stop and start clear it.
     */
    private ExecutorService executor = null;
    private LiveViewReceiver.LiveViewListener listener = null;
    private int localPort = 0;
    private int dropCount = 0;  // 連続ドロップ数
    /**
     * Shared with receiveLoop, which compares it with its own reference to tell whether a newer
     * start has replaced it.
     */
    private DatagramSocket socket = null;
    // パケット受信に使用するバッファ
    private byte[] packetBuffer = null;
    // ライブビュー画像ビルダ
    private LiveViewFrame frameBuilder = null;
    // 期待するシーケンス番号
    private int lastSeqNo = 0;
    // JPEG画像の途中で到着したパケットのタイムスタンプ
    private long pendingTimestamp = 0;
    // パケット受信処理停止フラグ
    private boolean stopped = true;
    // 一時停止フラグ
    private boolean paused = false;

    // 前回のタイムスタンプ
    private long lastTimestamp = 0;

    /**
     * コンストラクタ
     */
    public VideoRtpReceiver(Context context) {
        this.context = context;
    }

    /**
     * 拡張ヘッダから矩形領域を読み取りフレームに設定する
     */
    private void handleRegion(int rectIndex, int bufferIndex) {
        int pos1 = (int) RtpReader.readUInt32(packetBuffer, bufferIndex);
        int x1 = (pos1 >> 16);
        int y1 = (pos1 & 0xFFFF);
        int pos2 = (int) RtpReader.readUInt32(packetBuffer, bufferIndex + 4);
        int x2 = (pos2 >> 16);
        int y2 = (pos2 & 0xFFFF);
        Rect r = new Rect(x1, y1, x1 + x2, y1 + y2);
        frameBuilder.putRect(rectIndex, r);
    }

    /**
     * Returns the bound local port, or 0 if binding failed. Passing 0 lets the system choose a
     * free port, which the return value then reports.
     */
    public int start(int port) {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // A socket and a receive loop are created only when no socket exists. stop, or the end of
        // receiveLoop, clears it.
        if (socket == null) {
            try {
                socket = new DatagramSocket(port);
                executor = Executors.newFixedThreadPool(1);
                if (packetBuffer == null) {
                    // 64 KiB holds any UDP datagram. The buffer is kept and reused across
                    // restarts.
                    packetBuffer = new byte[65536];
                }
                localPort = socket.getLocalPort();
            } catch (SocketException e) {
                e.printStackTrace();
                localPort = 0;
            }
            // パケットの読み取りフラグを立てる
            stopped = false;
            // 一時停止フラグを立てる
            paused = true;
            // executor 起動
            if (socket != null) {
                // Submitted only when binding succeeded. On failure, stopped is still cleared and
                // 0 is returned.
                executor.execute(new Runnable() {		// スレッドで実行したいもの。
                    @Override
                    public void run() {
                        receiveLoop();
                    }
                });
            }
        }
        return localPort;
    }

    /**
     * 受信ループ
     */
    private void receiveLoop() {
        // Runs on the executor thread until the executor field is cleared or receive throws. After
        // stop, the close makes receive throw with stopped set, so the reason stays 0. A failure
        // in processPacket, or an unexpected receive error, gives 32.
        if (listener != null) listener.onStartedLiveview();
        int resultReason = 0;
        // Keeps its own reference so that, after closing, it can tell whether start has since
        // opened a different socket.
        DatagramSocket receiveSocket = socket;
        DatagramPacket dpkt = new DatagramPacket(packetBuffer, packetBuffer.length);
        while (executor != null) {
            // Resets the length to the whole buffer, because each receive shrinks it to the size
            // of the last datagram.
            dpkt.setData(packetBuffer, 0, packetBuffer.length);
            try {
                receiveSocket.receive(dpkt);
            } catch (Exception ex) {
                // 停止要求によるものでなければ異常終了とする
                if (!stopped) {
                    resultReason = 32;
                }
                ex.printStackTrace();
                break;
            }
            if (dpkt.getLength() == 0) {
                continue;
            }
            // Datagrams are still drained from the socket while paused, so nothing queues up for
            // resume.
            if (paused) {
                continue;
            }
            int packetSize = dpkt.getLength();
            if (packetSize != 0) {
                int result = processPacket(packetSize);
                if(-1 == result) {
                    resultReason = 32;
                    break;
                }
            }
        }
        if (receiveSocket != null) {
            try {
                receiveSocket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (socket != null && socket != receiveSocket) {
            // 既に新しい受信が開始されているので通知しない
            return;
        }
        // Cleared only for the socket this loop owned, which lets start open a new one.
        socket = null;
        if (listener != null) listener.onStoppedLiveview(resultReason);
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * lastSeqNo does not advance while paused. After resume, continuation packets whose sequence
     * no longer matches are discarded until the next extension packet resets it.
     */
    public void pause() {
        this.paused = true;
    }

    /**
     * 受信したパケットの内容に従いLiveViewFrameに値を設定する
     */
    private int processPacket(int pkt_size) {
        try {
            // RTPヘッダ
            int specified = ((packetBuffer[0] & 0x10) > 0) ? 1 : 0;            // エクステンションが含まれるかどうかのフラグ
            int M = ((packetBuffer[1] & 0x80) > 0) ? 1 : 0;                    // JPEG画像の最終パケットかどうかのフラグ
            int sequenceNo = (int) RtpReader.readUInt16(packetBuffer, 2);    // シーケンス番号
            long startTimeStamp = RtpReader.readUInt32(packetBuffer, 4);    // データグラムのタイムスタンプ
            if (specified != 0) {
                // エクステンションを含むデータグラムは新しいフレームデータの開始なので、ライブビューフレームビルダを作り直す
                frameBuilder = new LiveViewFrame();
                if (0 == sequenceNo) {
                    // シーケンス番号が0に戻ったのでカウンタをリセットしておく
                    lastSeqNo = 0;
                }
                // An extension packet older than the expected sequence is skipped up to four times
                // in a row, while dropCount goes from 0 to 4. The next such packet is accepted and
                // resets the count. frameBuilder has already been replaced even when the packet is
                // skipped.
                if (sequenceNo < lastSeqNo) {
                    if (3 >= dropCount) {
                        // データグラムの順序が前後している場合は数回までパケットを無視する
                        ++dropCount;
                        // パケットを無視する
                        return 0;
                    }
                }
                dropCount = 0;
                lastSeqNo = sequenceNo;

                parseChunks();                                            // チャンクの分離・解釈

                // The extension length at bytes 14-15 counts 32-bit words after the 4-byte
                // extension header that starts at byte 12. Example: a length of 10 gives 40 + 16 =
                // 56, so the JPEG starts at byte 56 and a 1400-byte datagram carries 1344 payload
                // bytes.
                int payloadOffset = RtpReader.readUInt16(packetBuffer, 14) * 4;    // 拡張ヘッダの容量を回避
                payloadOffset += 16;                                        // RTPヘッダと拡張ヘッダ先頭の容量を回避
                int realData = pkt_size - payloadOffset;

                if (0 >= realData) {
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:データサイズが変　first");
                    // トラブルなのでパケットを無視する
                    return 0;
                }

                // The payload must begin with the JPEG start-of-image marker 0xFF 0xD8.
                if ((byte) 0xFF != packetBuffer[payloadOffset]) {
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:JPEGデータじゃない　top");
                    // トラブルなのでパケットを無視する
                    return 0;
                }
                if ((byte) 0xD8 != packetBuffer[payloadOffset + 1]) {
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:JPEGデータじゃない　top");
                    // トラブルなのでパケットを無視する
                    return 0;
                }

                // JPEG データをコピー
                byte[] data = new byte[realData];                                            // Payloadサイズのバッファを作成して・・・
                System.arraycopy(packetBuffer, payloadOffset, data, 0, realData);            // ヘッダを除くJPEG部分をコピー
                frameBuilder.writeBytes(data, realData);

                // 期待するシーケンス番号を１インクリメント
                if(0xFFFF < ++lastSeqNo) {
                    lastSeqNo = 0;
                }

                DebugLog.debugIfEnabled(context, TAG, "Movie:画像RTP:SeqNo=" + lastSeqNo + " タイムスタンプ=" + startTimeStamp + " 増分=" + (startTimeStamp - lastTimestamp));
                lastTimestamp = startTimeStamp;
                // Treats the timestamp as ticks at 90000 per second and converts it to
                // milliseconds. Example: 180000 gives 2000.
                frameBuilder.setFrameTime((long) (startTimeStamp / 90000.0F * 1000.0F));

            } else {
                // エクステンション情報を含まない場合は、JPEG画像の続きを含むデータグラムである
                if (sequenceNo != lastSeqNo) {
                    if (-1 != pendingTimestamp && pendingTimestamp != startTimeStamp) {
                        pendingTimestamp = startTimeStamp;
                    }
                    // 期待するシーケンスNo以外は無視する
                    return 0;
                }

                // Continuation packets carry no extension, so their payload starts right after the
                // fixed 12-byte RTP header.
                int notChunkDataSize = pkt_size - 12;                                        // RTPヘッダの容量を回避する
                if (0 >= notChunkDataSize) {
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:データサイズが変　second");
                    // パケットサイズが異常なのでおしまい
                    return 0;
                }
                byte[] data = new byte[notChunkDataSize];                                    // Payloadサイズのバッファを作成して・・・
                System.arraycopy(packetBuffer, 12, data, 0, notChunkDataSize);                        // ヘッダを除くJPEG部分をコピー
                frameBuilder.writeBytes(data, notChunkDataSize);

                // 期待するシーケンス番号を１インクリメント
                if(0xFFFF < ++lastSeqNo) {
                    lastSeqNo = 0;
                }
            }
            // The marker bit can be set on an extension packet as well as a continuation packet,
            // so a frame may fit in one datagram.
            if(M != 0) {
                pendingTimestamp = startTimeStamp;

                // The last two bytes of the datagram must be the JPEG end-of-image marker 0xFF
                // 0xD9.
                if ((byte) 0xFF != packetBuffer[pkt_size - 2] || (byte) 0xD9 != packetBuffer[pkt_size - 1]) {
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:JPEGデータじゃない　last");
                    // EOIが見つからなければ無視する
                    return 0;
                }

                // ライブビュー画像が完成していたらユーザインターフェースから受け取ったリスナを通じて通知する
                int frameSize = frameBuilder.getFrameType();
                if (((frameSize == frameBuilder.getCapacity())
                        || (frameSize == frameBuilder.getWritePos()))
                        && listener != null
                ) {
                    // サイズの割り当て通りにデータが読み込めていれば成功とする
                    boolean isSuccess = frameSize == frameBuilder.getWritePos();
                    frameBuilder.setValid(isSuccess);
                    DebugLog.debugIfEnabled(context, TAG,"Movie:画像RTP:コールバック time=" + frameBuilder.getFrameTime());
                    // The listener receives the builder itself. The next extension packet assigns
                    // a new instance to the field and does not reuse this one.
                    listener.onLiveViewFrame(frameBuilder);
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 各パケットに付与されたRTPのエクステンション拡張ヘッダを解釈する
     */
    protected void parseChunks() {
        int pos = 16;
        // RTP拡張ヘッダ長をロード
        int val = RtpReader.readUInt16(packetBuffer, pos - 2) * 4;
        int summary = pos + val;

        // Every chunk advances pos by at least its 4-byte header, so the loop always makes
        // progress, even on zero-length chunks.
        while (pos < summary) {

            // 拡張ヘッダのヘッダよりデータ型を取得
            int dataType = RtpReader.readUInt16(packetBuffer, pos);

            // 拡張ヘッダが格納するデータサイズ（4バイト単位）を取得
            int dataSize = RtpReader.readUInt16(packetBuffer, pos + 2);
            // 拡張ヘッダの「データ型」と「ヘッダ長」フィールド相当分加算
            pos += 4;

            // 拡張ヘッダのデータ型を取得
            switch (dataType) {
                case 0x0001:	// 拡張ヘッダパケット側が持つバッファサイズ
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.allocate(val);
                    }
                    break;
                case 0x0003:	// 拡張ヘッダパケット側が持つバッファのステップ
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setRowBytes(val);
                    }
                    break;
                case 0x0004:	// 拡張ヘッダパケット側が持つバッファの幅
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setWidth(val);
                    }
                    break;
                case 0x0005:	// 拡張ヘッダパケット側が持つバッファの高さ
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setHeight(val);
                    }
                    break;
                case 0x0008:	// 拡張ヘッダパケット側が持つ拡張データのX座標・Y座標・X幅
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setOffsetX(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setOffsetY(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setCropWidth(val);
                    }
                    break;
                case 0x0009:	// 拡張ヘッダパケット側が持つ拡張データのY幅・SHTR・IRIS
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setCropHeight(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setShutterSpeed(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setAperture(val);
                    }
                    break;
                case 0x000A:
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setIso(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setWhiteBalance(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setFocusX(val);
                    }
                    break;
                case 0x000C:
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setFocusY(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setZoom(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setFlashMode(val);
                    }
                    break;
                case 0x0010:	// 拡張ヘッダパケット側が持つ拡張データの露出補正値
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setExposureComp(val);
                    }
                    break;
                case 0x0011:	// 拡張ヘッダパケット側が持つ拡張データのセンサーモード
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setSensorMode(val);
                    }
                    break;
                // Each word packs two 16-bit values, high half first. >> 16 is an arithmetic
                // shift, so a high half of 0x8000 or more becomes negative.
                case 0x0012:	// 拡張ヘッダパケット側が持つ拡張データのRotation・Quality（画質）・輝度・コントラスト・彩度・シャープネス
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setRotation(val >> 16);
                        frameBuilder.setQuality(val & 0xFFFF);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setBrightness(val >> 16);
                        frameBuilder.setContrast(val & 0xFFFF);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setSaturation(val >> 16);
                        frameBuilder.setSharpness(val & 0xFFFF);
                    }
                    break;
                // The timestamp is passed as the unsigned long value. The second word splits into
                // sequence (high 16 bits) and flags (low 16 bits).
                case 0x006A:	// 拡張ヘッダパケット側が持つ拡張データのタイムスタンプ・シーケンス・フラグ
                    if (2 == dataSize) {
                        frameBuilder.setTimestamp(RtpReader.readUInt32(packetBuffer, pos));
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setSequence(val >> 16);
                        frameBuilder.setFlags(val & 0xFFFF);
                    }
                    break;
                case 0x006B:
                    if (3 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        frameBuilder.setSessionId(val >> 16);
                        frameBuilder.setExposureMode(val & 0xFFFF);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 4);
                        frameBuilder.setRotationAngle(val);
                        val = (int) RtpReader.readUInt32(packetBuffer, pos + 8);
                        frameBuilder.setHue(val);
                    }
                    break;
                case 0x006C:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 1番
                    if (2 == dataSize) {
                        handleRegion(1, pos);
                    }
                    break;
                case 0x006D:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 2番
                    if (2 == dataSize) {
                        handleRegion(2, pos);
                    }
                    break;
                case 0x006E:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 3番
                    if (2 == dataSize) {
                        handleRegion(3, pos);
                    }
                    break;
                case 0x006F:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 4番
                    if (2 == dataSize) {
                        handleRegion(4, pos);
                    }
                    break;
                case 0x0070:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 5番
                    if (2 == dataSize) {
                        handleRegion(5, pos);
                    }
                    break;
                case 0x0071:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 6番
                    if (2 == dataSize) {
                        handleRegion(6, pos);
                    }
                    break;
                case 0x0072:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 7番
                    if (2 == dataSize) {
                        handleRegion(7, pos);
                    }
                    break;
                case 0x0073:	// 拡張ヘッダパケット側が持つ拡張データの矩形領域 8番
                    if (2 == dataSize) {
                        handleRegion(8, pos);
                    }
                    break;
                // Only a positive value replaces the frame type, so 0, or a word that casts to a
                // negative int, leaves it unchanged. This is the value compared with the byte
                // count when the marker packet arrives.
                case 0x00C8:	// 拡張ヘッダパケット側が持つデータの種別
                    if (1 == dataSize) {
                        val = (int) RtpReader.readUInt32(packetBuffer, pos);
                        if (0 < val) {
                            frameBuilder.setFrameType(val);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Skips the data words even for unknown chunks or chunks whose length does not match.
            pos += dataSize * 4;                    // チャンクのデータ部分を加算
        }
    }

    /**
     * stopped is set before the close, so receiveLoop, woken by the closed socket, reports reason
     * 0. Because socket is nulled here, receiveLoop later finds it null and still notifies the
     * listener.
     */
    public void stop() {
        this.stopped = true;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read on the executor thread. When it is null, start, stop and frame notifications are
     * skipped.
     */
    public void setListener(LiveViewReceiver.LiveViewListener listener) {
        this.listener = listener;
    }

}
