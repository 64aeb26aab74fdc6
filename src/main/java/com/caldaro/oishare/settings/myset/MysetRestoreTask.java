/*
 * Sends my-set data from an InputStream to the camera in pieces, then asks the camera to restore
 * it and polls until the restore finishes. doInBackground sends the total size; each piece is
 * posted from the previous piece's callback, using the shared offset and chunk fields. After the
 * last piece the restore is requested and its state is polled. endTransfer resets the fields and
 * closes the stream. Each outcome reaches the listener once through onResult, with a result code
 * and a reset flag.
 */
package com.caldaro.oishare.settings.myset;

import app.util.AppLogger;
import app.util.CgiResponseParser;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.Map;

import jp.garvefen.olypare.async.RunnableAsyncTask;
import mysetdata.MysetData;

/**
 * マイセットRestore処理
 *
 */
public class MysetRestoreTask extends RunnableAsyncTask {

    private static final String TAG = "a";

    /**
     * onStart and onTransferStart come before any request. onResult is the single final
     * notification.
     */
    public interface RestoreListener extends EventListener {
        /** Restore 処理の開始 */
        void onStart();
        /** マイセットデータの転送を開始 */
        void onTransferStart();
        /**
         * Restore 処理の完了
         * @param resultCode 完了コード
         */
        void onResult(int resultCode, boolean doReset);
    }

    private RestoreListener listener;
    private OIShareApplication app;

    /**
     * Byte position in the data of the next piece to send. It grows by each piece's length and
     * returns to 0 in endTransfer, so one task instance carries one transfer at a time.
     */
    private int offset = 0;
    /**
     * The piece most recently read and posted. Its length is used both in the post URL and to
     * advance offset once the camera accepts it.
     */
    private byte[] chunk = null;

    MysetRestoreTask(RestoreListener listener, OIShareApplication application) {
        this.listener = listener;
        this.app = application;
    }

    /**
     * マイセットデータのリストア準備を送出
     */
    private void requestRestore() {
        // Runs only after every piece is accepted. A missing CGI gives code 2 and a request error
        // gives 6, both with reset false. Any response from the camera reports reset true.
        CgiResponseParser cgi = app.getCameraConfig();
        if (cgi == null || !cgi.hasCgi("request_restoremysetdata")) {
            notifyResult(2, false);
            return;
        }
        HttpClient client = app.getHttpClient();
        client.get(
            HttpClient.cameraUrl() + "/request_restoremysetdata.cgi?action=restore",
            new HttpClient.ResponseCallback() {
                @Override
                public String onReading(long read, long total) {
                    AppLogger.debugIfLoggable(TAG, "getType.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable throwable, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getType.onError");
                    notifyResult(6, false);
                }

                @Override
                public void onReceive(int statusCode, Map map, byte[] body) {
                    AppLogger.debugIfLoggable(TAG,
                            "putDataSize.onReceive(http://192.168.0.10/request_restoremysetdata.cgi) statusCode=" +
                            statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "putDataSize.onReceive(http://192.168.0.10/request_restoremysetdata.cgi) contentVal=" +
                            new String(body));
                    String result = MysetBaseActivity.parseXmlValue(body, "result");

                    // "ok" moves on to state polling. "invalidparameter" gives 3, "generalerror"
                    // gives 4, and anything else gives 6, each with reset true.
                    switch (result) {
                        case "ok":
                            // リストア準備が完了したのでリストア状態のチェックへ
                            checkRestoreState();
                            break;
                        case "invalidparameter":
                            // リストア準備失敗
                            notifyResult(3, true);
                            break;
                        case "generalerror":
                            notifyResult(4, true);
                            break;
                        default:
                            notifyResult(6, true);
                    }
                }
            });
    }

    /**
     * リストア終了チェック
     */
    private void checkRestoreState() {
        // Polls the restore state by calling itself from its own callback, passing 1000 as the
        // interval argument. Here even a request error reports reset true.
        CgiResponseParser cgi = app.getCameraConfig();
        if (cgi == null || !cgi.hasCgi("get_mysetrestorestate")) {
            notifyResult(2, false);
            return;
        }
        HttpClient client = app.getHttpClient();
        client.getWithInterval(HttpClient.cameraUrl() + "/get_mysetrestorestate.cgi", new HttpClient.ResponseCallback() {
            @Override
            public String onReading(long read, long total) {
                AppLogger.debugIfLoggable(TAG, "getType.onReading");
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int errorCode) {
                AppLogger.debugIfLoggable(TAG, "getType.onError");
                notifyResult(6, true);
            }

            @Override
            public void onReceive(int statusCode, Map map, byte[] body) {
                AppLogger.debugIfLoggable(TAG,
                        "putDataSize.onReceive(http://192.168.0.10/get_mysetrestorestate.cgi) statusCode=" +
                        statusCode);
                AppLogger.debugIfLoggable(TAG, TAG +
                        "putDataSize.onReceive(http://192.168.0.10/get_mysetrestorestate.cgi) contentVal=" +
                        new String(body));
                String result = MysetBaseActivity.parseXmlValue(body, "result");

                switch (result) {
                    case "ok":
                        String status = MysetBaseActivity.parseXmlValue(body, "status");
                        // "busy" polls again. "lowbattery" gives 5. "generalerror" or "fail" gives
                        // 6. Any other status counts as finished and gives code 1.
                        if ("busy".equals(status)) {
                            // リストア処理中
                            checkRestoreState();
                        } else if ("lowbattery".equals(status)) {
                            // バッテリーが少ない
                            notifyResult(5, true);
                        } else if ("generalerror".equals(status) ||
                                "fail".equals(status)) {
                            // リストア失敗
                            notifyResult(6, true);
                        } else {
                            // リストア完了
                            notifyResult(1, true);
                        }
                        break;
                    case "invalidparameter":
                        // コマンドのやり方がおかしい
                        notifyResult(3, true);
                        break;
                    default:
                        // それ以外はリストア失敗
                        notifyResult(6, true);
                }

            }
        }, 1000);
    }

    /**
     * // リストアするマイセットデータのサイズをカメラに送信します。
     * @param inputStream マイセットのバイナリストリーム
     */
    private void sendDataSize(int dataSize, final InputStream inputStream) {
        // First transfer step: it tells the camera the total byte count. The stream stays open
        // only when the camera answers "ok"; every other path closes it through endTransfer.
        CgiResponseParser cgi = app.getCameraConfig();
        if (cgi == null || !cgi.hasCgi("set_mysetdatasize")) {
            notifyResult(2, false);
            return;
        }

        HttpClient client = app.getHttpClient();
        client.get(
                HttpClient.cameraUrl() + "/set_mysetdatasize.cgi?size=" + dataSize,
                new HttpClient.ResponseCallback() {
                    @Override
                    public String onReading(long read, long total) {
                        AppLogger.debugIfLoggable(TAG, "getType.onReading");
                        return null;
                    }

                    @Override
                    public void onError(int statusCode, Throwable throwable, int errorCode) {
                        AppLogger.debugIfLoggable(TAG, "getType.onError");
                        endTransfer(inputStream);
                        notifyResult(6, false);
                    }

                    @Override
                    public void onReceive(int statusCode, Map map, byte[] body) {
                        AppLogger.debugIfLoggable(TAG,
                                "putDataSize.onReceive(http://192.168.0.10/set_mysetdatasize.cgi) statusCode=" +
                                statusCode);
                        AppLogger.debugIfLoggable(TAG, TAG +
                                "putDataSize.onReceive(http://192.168.0.10/set_mysetdatasize.cgi) contentVal=" +
                                new String(body));
                        String result = MysetBaseActivity.parseXmlValue(body, "result");
                        long resultSize = Long.parseLong(MysetBaseActivity.parseXmlValue(body, "size"));

                        switch (result) {
                            case "ok":
                                // The same total size becomes the length that sendPartialData
                                // compares against offset to know when it is done.
                                sendPartialData(dataSize, inputStream);
                                break;
                            case "invalidparameter":
                                endTransfer(inputStream);
                                notifyResult(3, false);
                                break;
                            default:
                                endTransfer(inputStream);
                                notifyResult(6, false);
                                break;
                        }
                    }

                });
    }

    /**
     * // カメラへ一定サイズ分のマイセットデータを送ります。
     * @param length マイセットファイルの全体長さ
     * @param inputStream マイセットファイルを読み込むInputStream
     */
    private void sendPartialData(final int length, final InputStream inputStream) {
        // Each call sends one piece, no larger than the session's maximum partial size, starting
        // at offset. Its callback either calls this method again for the next piece or starts the
        // restore.
        CgiResponseParser cgi = app.getCameraConfig();
        if (cgi == null || !cgi.hasCgi("send_partialmysetdata")) {
            notifyResult(2, false);
            return;
        }

        // The last piece is shortened to what remains. For length 10000 and a maximum of 4096,
        // pieces of 4096, 4096 and 1808 are sent at offsets 0, 4096 and 8192.
        int partialSize = app.getCameraSession().getMaxPartialSize();
        if (length - offset < partialSize) {
            partialSize = length - offset;
        }
        // マイセットファイルを一定サイズずつ読み込む
        chunk = new byte[partialSize];
        try {
            int filled = 0;
            // read may return fewer bytes than asked, so the loop keeps reading into the rest of
            // the chunk. It stops when the chunk is full or the stream ends.
            while (filled < partialSize) {
                int n = inputStream.read(chunk, filled, partialSize - filled);
                if (n < 0) {
                    break;
                }
                filled += n;
            }
        } catch (IOException e) {
            // A read failure closes the stream, resets the state, and ends with code 6 before
            // anything is posted.
            e.printStackTrace();
            endTransfer(inputStream);
            notifyResult(6, false);
            return;
        }
        HttpClient client = app.getHttpClient();
        client.postWithInterval(
            (HttpClient.cameraUrl() + "/send_partialmysetdata.cgi?offset=" + offset + "&size=" + chunk.length),
            chunk,
            new HttpClient.ResponseCallback() {
                @Override
                public String onReading(long read, long total) {
                    AppLogger.debugIfLoggable(TAG, "getType.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable throwable, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getType.onError");
                    endTransfer(inputStream);
                    notifyResult(6, false);
                }

                @Override
                public void onReceive(int statusCode, Map map, byte[] body) {
                    AppLogger.debugIfLoggable(TAG,
                            "putDataSize.onReceive(http://192.168.0.10/send_partialmysetdata.cgi) statusCode=" +
                            statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "putDataSize.onReceive(http://192.168.0.10/send_partialmysetdata.cgi) contentVal=" +
                            new String(body));
                    String result = MysetBaseActivity.parseXmlValue(body, "result");
                    long resultSize = Long.parseLong(MysetBaseActivity.parseXmlValue(body, "size"));

                    switch (result) {
                        case "invalidparameter":
                            notifyResult(3, false);
                            break;
                        case "ok":
                            // マイセットファイルがまだ残っている場合は、オフセットを更新しもう一度送信する
                            if (length != offset + chunk.length) {
                                offset += chunk.length;
                                sendPartialData(length, inputStream);
                                return;
                            }

                            // マイセットファイルの転送完了
                            requestRestore();
                            break;
                        case "generalerror":
                            notifyResult(4, false);
                            break;
                        default:
                            notifyResult(6, false);
                            break;
                    }

                    // Reached on every branch except sending another piece. It closes the stream
                    // and resets offset and chunk, including after requestRestore has been
                    // started.
                    endTransfer(inputStream);
                }
            }, 1000);
    }

    /**
     * リストア処理結果の通知
     * @param resultCode 処理コード
     */
    private void notifyResult(int resultCode, boolean reset) {
        if (listener != null) {
            listener.onResult(resultCode, reset);
        }
    }

    /**
     * Clears the shared transfer state so a later transfer starts from offset 0. A failure while
     * closing is only printed.
     */
    private void endTransfer(InputStream inputStream) {
        offset = 0;
        chunk = null;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPreExecute() {
        AppLogger.debugIfLoggable(TAG, "onPreExecute() " + Thread.currentThread().getName());
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        AppLogger.debugIfLoggable(TAG, "doInBackground() " +
                Thread.currentThread().getName());
        if (isCancelled()) {
            return null;
        }
        // params[0] must be the InputStream and params[1] the MysetData. A wrong type becomes
        // null, and then no request is sent and no onResult follows.
        InputStream is = params[0] instanceof InputStream ? (InputStream) params[0] : null;
        MysetData mysetData = params[1] instanceof MysetData ? (MysetData) params[1] : null;

        if (listener != null) {
            listener.onTransferStart();
        }
        if (is != null && mysetData != null) {
            // The size sent to the camera is the data size of the MysetData's current selection,
            // not a length taken from the stream.
            int size = mysetData.getDataSize(mysetData.getSelection());
            sendDataSize(size, is);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        AppLogger.debugIfLoggable(TAG, "onPostExecute() " +
                Thread.currentThread().getName());
    }

}
