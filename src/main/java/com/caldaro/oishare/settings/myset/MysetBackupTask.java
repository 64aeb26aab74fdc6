/*
 * Reads the camera's current my-set data and hands it to a BackupListener. Each step is a camera
 * request whose callback starts the next one. First the firmware versions are fetched and
 * reported, then the backup is requested. The backup state is polled until the camera stops
 * reporting busy, then the data size is read and the whole data is fetched in one multipart
 * response. Every path ends in exactly one onComplete call: 1 with the data, or an error code with
 * null.
 */
package com.caldaro.oishare.settings.myset;

import android.content.Context;

import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.MultipartParser;
import app.util.Utilities;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.settings.firmup.FirmupInfo;

import java.util.EventListener;
import java.util.Map;

import jp.garvefen.olypare.async.RunnableAsyncTask;

/**
 * マイセットBackup処理
 */
public class MysetBackupTask extends RunnableAsyncTask {

    private static final String TAG = MysetRestoreTask.class.getSimpleName();

    /**
     * Callbacks come in this order: onStart from onPreExecute, then onRequest and onVersion, then
     * one onComplete. The data passed to onComplete is non-null only when resultCode is 1.
     */
    public interface BackupListener extends EventListener {
        /** Backup 処理の開始 */
        void onStart();
        /**
         * Backup 要求の通知
         * @param mode モード
         */
        void onRequest(String mode);
        /**
         * バージョン情報の通知
         */
        void onVersion(String firm, String serial);
        /**
         * Backup 処理の完了
         * @param resultCode 完了コード
         * @param viewInfoData Info Data
         */
        void onComplete(int resultCode, byte[] viewInfoData);
    }

    /**
     * May be null; every notification checks it first, so the task also runs with no listener.
     */
    private BackupListener listener;
    private OIShareApplication app;
    /**
     * Used only to get the FirmupInfo instance when the version response arrives.
     */
    private Context context;

    /**
     * コンストラクタ
     * @param application Application
     * @param context Context
     * @param listener Listener
     */
    MysetBackupTask(BackupListener listener, OIShareApplication application, Context context) {
        this.listener = listener;
        this.app = application;
        this.context = context;
    }

    /**
     * // マイセットデータの読み出し動作を行います。
     * @param mode モード
     */
    private void requestBackupData(String mode) {
        // Called only after the version response has been handled. It asks the camera to prepare
        // the data for the given mode, with kind fixed to current.
        HttpClient client = this.app.getHttpClient();
        client.get(
            HttpClient.cameraUrl() + "/request_getmysetdata.cgi?mode=" + mode + "&kind=current",
            new HttpClient.ResponseCallback() {

                @Override
                public String onReading(long read, long total) {
                    AppLogger.debugIfLoggable(TAG, "getData.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable throwable, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getData.onError");
                    notifyComplete(6, null);
                }

                @Override
                public void onReceive(int statusCode, Map map, byte[] body) {
                    AppLogger.debugIfLoggable(TAG,
                            "getData.onReceive(http://192.168.0.10/request_getmysetdata.cgi) statusCode=" +
                            statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "getData.onReceive(http://192.168.0.10/request_getmysetdata.cgi) contentVal=" +
                            new String(body));
                    // Only "ok" moves on, to state polling. "invalidparameter" gives code 3,
                    // "generalerror" gives 4, and anything else gives 6.
                    String result = MysetBaseActivity.parseXmlValue(body, "result");

                    switch (result) {
                        case "ok":
                            // マイセットデータの準備ができたので、準備チェックへ移動
                            checkBackupState();
                            break;
                        case "invalidparameter":
                            notifyComplete(3, null);
                            break;
                        case "generalerror":
                            notifyComplete(4, null);
                            break;
                        default:
                            notifyComplete(6, null);
                            break;
                    }
                }
            });
    }

    /**
     * マイセットデータの読み出し状態の確認を行います。
     */
    private void checkBackupState() {
        HttpClient client = this.app.getHttpClient();
        // Polls the backup state by calling itself again from its own callback, passing 1000 as
        // the interval argument, until the status is no longer busy.
        client.getWithInterval(HttpClient.cameraUrl() + "/get_mysetbackupstate.cgi", new HttpClient.ResponseCallback() {
            @Override
            public String onReading(long read, long total) {
                AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onReading");
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int errorCode) {
                AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onError");
                notifyComplete(6, null);
            }

            @Override
            public void onReceive(int statusCode, Map map, byte[] body) {
                AppLogger.debugIfLoggable(TAG,
                        "getDataDoneInquiry.onReceive(http://192.168.0.10/get_mysetbackupstate.cgi) statusCode=" +
                        statusCode);
                AppLogger.debugIfLoggable(TAG, TAG +
                        "getDataDoneInquiry.onReceive(http://192.168.0.10/get_mysetbackupstate.cgi) contentVal=" +
                        new String(body));
                String result = MysetBaseActivity.parseXmlValue(body, "result");

                switch (result) {
                    case "ok":
                        String status = MysetBaseActivity.parseXmlValue(body, "status");
                        // "busy" starts another poll, and this code keeps no retry count.
                        // "lowbattery" gives code 5. "generalerror" or "fail" gives 6. Any other
                        // status, including a missing one, means the data is ready and moves on to
                        // the size request.
                        if ( "busy".equals(status)) {
                            // マイセットデータの読み出し準備中であれば、再度読み出し状態のリクエスト
                            checkBackupState();
                        } else if ("lowbattery".equals(status)) {
                            notifyComplete(5, null);
                        } else if ("generalerror".equals(status) ||
                                "fail".equals(status)) {
                            notifyComplete(6, null);
                        } else {
                            // マイセットファイルのサイズを尋ねる
                            requestDataSize();
                        }
                        break;
                    case "generalerror":
                        notifyComplete(4, null);
                        break;
                    default:
                        notifyComplete(6, null);
                        break;
                }
            }
        }, 1000);
    }

    /**
     * マイセットファイルのサイズ情報を尋ねます
     */
    private void requestDataSize() {
        HttpClient client = this.app.getHttpClient();
        // Asks the total size of the prepared data so that the single fetch that follows can
        // request all of it.
        client.get(HttpClient.cameraUrl() + "/get_mysetdatasize.cgi?kind=current",
            new HttpClient.ResponseCallback() {
                @Override
                public String onReading(long read, long total) {
                    AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable throwable, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onError");
                    notifyComplete(6, null);
                }

                @Override
                public void onReceive(int statusCode, Map map, byte[] body) {
                    AppLogger.debugIfLoggable(TAG,
                            "getErrorSize.onReceive(http://192.168.0.10/get_mysetdatasize.cgi) statusCode=" +
                            statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "getErrorSize.onReceive(http://192.168.0.10/get_mysetdatasize.cgi) contentVal=" +
                            new String(body));
                    String result = MysetBaseActivity.parseXmlValue(body, "result");

                    switch (result) {
                        case "invalidparameter":
                            notifyComplete(3, null);
                            break;
                        case "ok":
                            // The size is parsed as an int. Offset 0 with the full size fetches
                            // everything in one request; a size of 5000 becomes the query
                            // offset=0&size=5000.
                            int resultSize = Integer.parseInt(MysetBaseActivity.parseXmlValue(body,
                                    "datasize"));
                            String offset = String.valueOf(0);
                            String size = String.valueOf(resultSize);

                            requestPartialData(offset, size);
                            break;
                        case "generalerror":
                            notifyComplete(4, null);
                            break;
                        default:
                            notifyComplete(6, null);
                            break;
                    }
                }
            });
    }

    /**
     * Get firmware versions
     * @param mode モード
     */
    private void requestFirmupVersions(final String mode) {
        // Without a camera config, or when the camera does not list fwup_getversions, the task
        // ends at once with code 2 and sends no request.
        CgiResponseParser cameraConfig = app.getCameraConfig();
        if (cameraConfig == null || !cameraConfig.hasCgi("fwup_getversions")) {
            notifyComplete(2, null);
            return;
        }
        HttpClient client = this.app.getHttpClient();
        client.get(HttpClient.cameraUrl() + "/fwup_getversions.cgi", new HttpClient.ResponseCallback() {
            @Override
            public String onReading(long read, long total) {
                AppLogger.debugIfLoggable(TAG, "getFirmupVersin.onReading");
                return null;
            }

            @Override
            public void onError(int statusCode, Throwable throwable, int errorCode) {
                AppLogger.debugIfLoggable(TAG, "getFirmupVersin.onError");
                notifyComplete(6, null);
            }

            @Override
            public void onReceive(int statusCode, Map map, byte[] body) {
                AppLogger.debugIfLoggable(TAG,
                        "getFirmupVersin.onReceive(http://192.168.0.10/fwup_getversions.cgi) statusCode=" +
                        statusCode);
                AppLogger.debugIfLoggable(TAG, TAG +
                        "getFirmupVersin.onReceive(http://192.168.0.10/fwup_getversions.cgi) contentVal=" +
                        new String(body));

                // The body is parsed into the shared FirmupInfo, and the listener gets the
                // firmware version and serial number from its body info.
                FirmupInfo firmupInfo = FirmupInfo.getInstance(context);
                firmupInfo.parseProductIds(body);
                if (listener != null) {
                    listener.onVersion(
                            firmupInfo.getBodyInfo().getFirmwareVersion(),
                            firmupInfo.getBodyInfo().getSerialNumber());
                }
                // The backup request starts only after the version response arrives. On a version
                // error, onComplete(6) is the only outcome and no backup is requested.
                requestBackupData(mode);
            }
        });
    }

    /**
     * マイセットファイルの転送準備が完了した後に、一定サイズのマイセットデータを取得する
     * @param offset マイセットデータの切り出し位置を指定して読み出すためのoffset情報
     * @param size マイセットデータの切り出し量
     */
    private void requestPartialData(final String offset, String size) {
        HttpClient client = this.app.getHttpClient();
        // The response is multipart: one part carries the result XML and the other carries the raw
        // data.
        client.get(
            HttpClient.cameraUrl() + "/get_partialmysetdata.cgi?kind=current&offset=" + offset + "&size=" + size,
            new HttpClient.ResponseCallback() {
                @Override
                public String onReading(long read, long total) {
                    AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onReading");
                    return null;
                }

                @Override
                public void onError(int statusCode, Throwable throwable, int errorCode) {
                    AppLogger.debugIfLoggable(TAG, "getDataDoneInquiry.onError");
                    notifyComplete(6, null);
                }

                @Override
                public void onReceive(int statusCode, Map map, byte[] body) {
                    AppLogger.debugIfLoggable(TAG,
                            "getSplitData.onReceive(http://192.168.0.10/get_partialmysetdata.cgi) statusCode=" +
                            statusCode);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "getSplitData.onReceive(http://192.168.0.10/get_partialmysetdata.cgi) content.size=" +
                            body.length);
                    AppLogger.debugIfLoggable(TAG, TAG +
                            "getSplitData.onReceive(http://192.168.0.10/get_partialmysetdata.cgi) contentVal=" +
                            new String(body));

                    String result = null;
                    // Without a Content-Type header the boundary cannot be found, so the task ends
                    // with code 6.
                    String contentTypeHeader = (String) map.get("Content-Type");
                    if (contentTypeHeader == null) {
                        notifyComplete(6, null);
                        return;
                    }
                    // The boundary is the rest of the header after "boundary=", and the 9 skips
                    // that text. For "multipart/mixed; boundary=XYZ", pos is 17 and substring(26)
                    // gives "XYZ". indexOf returns -1 when the text is absent, so boundary stays
                    // null.
                    int pos = contentTypeHeader.indexOf("boundary=");
                    int length = contentTypeHeader.length();
                    String boundary = null;
                    if (0 <= pos && pos <= length) {
                        boundary = contentTypeHeader.substring(pos + 9, length);
                    }

                    MultipartParser multipart = new MultipartParser();
                    // With no boundary the body is not parsed. Then no part can supply the result,
                    // and the task ends with code 6.
                    if (!Utilities.isEmpty(boundary)) {
                        multipart.parse(body, boundary);
                    }

                    int size = multipart.getPartCount();
                    byte[] mysetBody = null;
                    // If a type appears more than once, the last part of that type wins.
                    for (int i=0; i<size; i++) {
                        // 1: 結果の XML, 2: マイセットデータ
                        int contentType = multipart.getPartType(i);
                        if (1 == contentType) {
                            result = MysetBaseActivity.parseXmlValue(multipart.getPartBody(i), "result");
                        } else if (2 == contentType) {
                            mysetBody = multipart.getPartBody(i);
                        }
                    }

                    // Success needs both a non-empty result and a data part. "success" delivers
                    // the data with code 1. A missing part gives code 6 whatever the result says.
                    if (!Utilities.isEmpty(result) && mysetBody != null) {
                        switch (result) {
                            case "success":
                                notifyComplete(1, mysetBody);
                                break;
                            case "invalidparameter":
                                notifyComplete(3, null);
                                break;
                            case "generalerror":
                                notifyComplete(4, null);
                                break;
                            default:
                                notifyComplete(6, null);
                        }
                    } else {
                        notifyComplete(6, null);
                    }
                }
            });
    }

    /**
     * Backup 処理結果の通知
     * @param resultCode 処理コード
     * @param body マイセットデータ
     */
    private void notifyComplete(int resultCode, byte[] body) {
        // This is the single exit point for every outcome, because the listener learns the final
        // result only here.
        if (listener != null) {
            listener.onComplete(resultCode, body);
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
        // Cancellation is checked only once, before the chain starts; a request already sent is
        // not stopped by it.
        if (isCancelled()) {
            return null;
        }

        if (listener != null) {
            // params[0] must be the mode String. It is reported first, then passed through to the
            // backup request.
            listener.onRequest((String) params[0]);
        }

        // This starts the request chain and returns. The later steps run in HttpClient callbacks,
        // so the result arrives through onComplete and not as the task's return value.
        requestFirmupVersions((String) params[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only logs; nothing is reported here, because completion is signalled by onComplete.
        AppLogger.debugIfLoggable(TAG, "onPostExecute() " +
                Thread.currentThread().getName());
    }
}
