/*
 * Receives a TCP byte stream of audio records from host and port and passes each record's payload
 * to a SoundListener. startReceiving arms the receiver with dropping on. The first startDelivery
 * after that clears dropping and starts two threads. readLoop connects and queues every chunk it
 * reads into pendingPackets under lock. assembleLoop moves those chunks into a growable buffer,
 * splits it into records that have a 24-byte header and a payload size at byte 20, and hands each
 * payload to deliverPacket. stopReceiving sets stopped and closes the socket, which ends both
 * loops.
 */
package app.rtp.stream;

import camera.movie.AudioChunk;
import camera.movie.DebugLog;
import camera.movie.SoundReceiver;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * オーディオRTP受信クラス。
 */
public class AudioRtpReceiver {

    /**
     * デバッグ用
     */
    private static final String TAG = "b";
    private Context context;
    /**
     * サウンドリスナ
     */
    private SoundReceiver.SoundListener listener = null;
    /**
     * 受信バッファ
     */
    private ArrayList pendingPackets = new ArrayList();
    /**
     * 受信を停止する
     */
    private boolean stopped = true;
    /**
     * 動作中を表す
     */
    private boolean running = false;
    /**
     * 前回タイムスタンプ
     */
    private long lastTimestamp = 0;
    /**
     * 最後にデータを送った時刻
     */
    private long lastSentTime = 0;
    /**
     * その都度変えるタイムスタンプ
     */
    private long timestampOffset = 0;
    /**
     * 余り転送
     */
    private int spare = 0;
    /**
     * ドロップ
     */
    private boolean dropping = false;
    /**
     * 受信したけど未処理の音声バッファのサイズ
     */
    private int bufferLength = 0;
    /**
     * Guards pendingPackets. readLoop appends to it, assembleLoop takes from its head, and
     * startDelivery clears it.
     */
    private final Object lock = new Object();
    /**
     * 受信バッファ消去の要求
     */
    private volatile boolean resetPending = false;
    /**
     * 受信中のソケット
     */
    private volatile Socket activeSocket = null;
    /**
     * 接続先ホスト
     */
    private String host = "";
    /**
     * 接続先ポート
     */
    private int port = 0;

    /**
     * コンストラクタ
     */
    public AudioRtpReceiver(Context context) {
        this.context = context;
    }

    /**
     * 音声受信を組み立てるループ処理
     */
    private void assembleLoop() {
        // Starts at 32 KiB and grows by 32 KiB whenever the next chunk would not fit. bufferLength
        // counts the valid bytes at its start.
        byte[] buf = new byte[0x8000];
        ArrayList localQueue = new ArrayList();
        while (!stopped) {
            // reset() only raises the flag. The buffer is emptied here, on the thread that owns
            // it.
            if (resetPending) {
                resetPending = false;
                bufferLength = 0;
            }
            synchronized (lock) {
                if (!pendingPackets.isEmpty()) {
                    // Takes at most one chunk per pass, and polls again at once when the queue is
                    // empty.
                    localQueue.add(pendingPackets.remove(0));
                }
            }
            // Also entered with no new chunk while a full header is buffered, so several records
            // that arrived in one chunk are split off on successive passes.
            if (!localQueue.isEmpty() || 24 <= bufferLength) {
                while (!localQueue.isEmpty()) {
                    byte[] data = (byte[]) localQueue.remove(0);
                    // バッファに追加して見る
                    int newlength = data.length;
                    int currLength = buf.length;
                    // バッファが足りなかったら領域拡張する
                    if ((bufferLength + newlength) > currLength) {
                        byte[] newBuf = new byte[currLength + 0x8000];
                        System.arraycopy(buf, 0, newBuf, 0, buf.length);
                        buf = newBuf;
                    }
                    System.arraycopy(data, 0, buf, bufferLength, data.length);
                    bufferLength += newlength;
                }
                // 以下、バッファリングされたデータを処理する
                if (24 <= bufferLength) {
                    // Example: a payload size of 960 gives req 984, so the record is complete once
                    // 984 bytes are buffered. The payload is bytes 24 to 983.
                    int seq = (int) RtpReader.readUInt16(buf, 2);            // シーケンスNo
                    long timestamp = RtpReader.readUInt32(buf, 4);    // タイムスタンプ
                    int size = (int) RtpReader.readUInt32(buf, 20);    // ペイロードサイズ
                    int req = size + 24;                                    // ヘッダ付きのサイズを算出する

                    // The int cast of the 32-bit size can turn negative. Such a header, or a size
                    // over 32 KiB, drops the whole buffer and any queued chunks rather than trying
                    // to find the next header.
                    if ((0 >= req) || (0 >= size) || (0x8000 < size)) {
                        // おかしなサイズのパケットなのでクリア
                        localQueue.clear();
                        bufferLength = 0;
                        continue;
                    }
                    // 必要なデータが揃っていなければ次の受信まで待つ
                    if (req <= bufferLength) {
                        // まとめて読出しバッファに移す
                        byte[] od = Arrays.copyOfRange(buf, 24, req);
                        // The remainder is copied into a new array exactly bufferLength - req
                        // long, so the next chunk that does not fit grows it by 32 KiB.
                        buf = Arrays.copyOfRange(buf, req, bufferLength);
                        bufferLength = bufferLength - req;
                        // 有効な部分を処理する
                        deliverPacket(od, seq, timestamp);
                    }
                }
            }
        }
    }

    /**
     * 音声受信読み取りループ処理
     */
    private void readLoop() {
        // Reported to onSoundStopped when an exception ends the loop, including a close by
        // stopReceiving during a blocking read. It becomes 0 only when the loop exits normally.
        int result = 32;
        Socket socket = null;
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            // 音声データのストリームをつなぎに行く
            socket = new Socket();
            activeSocket = socket;
            // Connect waits up to 10 seconds. A read timeout of 0 makes read block until data
            // arrives, the stream ends or the socket is closed.
            socket.connect(address, 10000);
            socket.setSoTimeout(0);
            byte[] recvBuf = new byte[0x8000];            // 受信バッファ
            // 通知を上げる
            if (null != listener) listener.onSoundStarted();
            //
            while (!stopped) {
                // stopReceiving closes activeSocket, which makes this blocking read throw. That is
                // how the loop leaves while it is waiting for data.
                int len = socket.getInputStream().read(recvBuf);
                if (0 <= len) {
                    // データがあるときの処理
                    byte[] newBuf = new byte[len];
                    System.arraycopy(recvBuf, 0, newBuf, 0, len);

                    // While dropping is set, which lasts from startReceiving or reset until
                    // startDelivery, chunks are read and thrown away.
                    if (!dropping) {
                        synchronized (lock) {
                            // バッファリング
                            pendingPackets.add(newBuf);
                        }
                    }

                } else {
                    break;
                }
            }
            // 例外なく終了した
            result = 0;
        } catch (IOException ioex) {
            ioex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Setting stopped here also ends assembleLoop and lets startReceiving arm the receiver
        // again.
        stopped = true;
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 通知を上げる
        if (null != listener) listener.onSoundStopped(result);
    }

    /**
     * RTP受信データをサウンドリスナに通知する
     */
    private void deliverPacket(byte[] data, int seq, long timestamp) {
        // The increment is relative to the previous delivered record. reset zeroes lastTimestamp,
        // so the first increment after a reset equals the raw timestamp.
        DebugLog.debugIfEnabled(context,TAG,"Movie:音声RTPのSeqNo=" + seq + " タイムスタンプ=" + timestamp + " 増分=" + (timestamp - lastTimestamp));
        // 取り込むデータを構成する
        AudioChunk recvData = new AudioChunk();
        recvData.setData(data);

        lastTimestamp = timestamp;
        // タイムスタンプを24で割って設定する
        recvData.setTimestamp(timestamp / 24);

        if (null != listener) {
			DebugLog.debugIfEnabled(context,TAG,"Movie:音声RTP:コールバック time=" + recvData.getTimestamp());
            listener.onSoundData(recvData);
        }
    }

    /**
     * 音声パケットの受信を開始する。
     */
    public void startReceiving() {
        // Ignored while a session is active. It only re-arms after stopReceiving, or after
        // readLoop itself has set stopped.
        if (!stopped) return;

        stopped = false;
        dropping = true;
        running = false;
    }

    /**
     * 音声パケットの受信を停止する。
     */
    public void stopReceiving() {
        // Clearing running lets a later startDelivery launch fresh threads. Closing the socket
        // unblocks a reader that is waiting in read.
        stopped = true;
        running = false;
        Socket s = activeSocket;
        if (null != s) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 処理開始ループ
     */
    public void startDelivery() {
        dropping = false;
        // The first call after startReceiving starts both loops. Later calls only discard queued
        // chunks; bytes already moved into the assembly buffer are kept.
        if (!running) {

            // The assembler polls an empty queue until the reader, started next, connects and
            // queues data.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    assembleLoop();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }).start();

            running = true;
        } else {
            // データを消去する
            synchronized (lock) {
                pendingPackets.clear();
            }
        }
    }

    /**
     * 受信バッファーを消去する。
     */
    public void reset() {
        // Dropping stops new chunks from being queued. The assembly buffer is emptied later, when
        // assembleLoop sees resetPending, and chunks already in pendingPackets are still
        // processed.
        dropping = true;
        lastTimestamp = 0;
        lastSentTime = 0;
        resetPending = true;
    }

    /**
     * Read by readLoop when it connects, so host and port must be set before startDelivery.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Read on both worker threads. When it is null, every notification is skipped.
     */
    public void setListener(SoundReceiver.SoundListener listener) {
        this.listener = listener;
    }

    // Names SoundReceiver uses: start = begin receiving, startStream = begin delivering, release = stop receiving.
    public void start() { startReceiving(); }

    public void startStream() { startDelivery(); }

    public void release() { stopReceiving(); }
}
