/*
 * Last stage of the export. It writes the encoded output to the target file, turns the file into a
 * URI through Utilities.getFileUri and offers it in a share chooser. The chooser runs through the
 * activity's launcher for request code 10, so its result reaches the screen's resultCallback.
 * Empty encode output shows the empty-data error, and nothing is written.
 */
package com.caldaro.oishare.settings.myset;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;

import jp.co.sellerex.olytools.MysetTools;

import app.util.AppLogger;
import app.util.Utilities;

class MysetShareListener implements MysetTools.OlyToolsListener {
    final MysetEncodeListener mysetEncodeListener;
    MysetShareListener(MysetEncodeListener mysetEncodeListener){
        this.mysetEncodeListener=mysetEncodeListener;
    }
    @Override
    public void onComplete(int status) {
        AppLogger.debugIfLoggable(MysetBaseActivity.TAG, MysetBaseActivity.TAG + ".onComplete status=" + status);


        // ライブラリの結果を受け取り
        byte[] boxData = mysetEncodeListener.data.getOutData();

        // 結果によるエラー判定
        if (boxData == null || boxData.length == 0) {
            mysetEncodeListener.activity.showEmptyDataError();
            return;
        }

        /* エンコード結果をファイルに保存 */
        mysetEncodeListener.activity.writeFile(boxData, mysetEncodeListener.filePath);

        // 保存したファイルのURI取得
        final Uri fileUri = Utilities.getFileUri(
                mysetEncodeListener.activity.getApplicationContext(),
                new File(mysetEncodeListener.filePath)
        );

        // インテントの作成
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(
                Intent.EXTRA_STREAM,
                fileUri
        );

        String text = mysetEncodeListener.activity.getResources().getString(2131822026);
        // インテントの呼び出し（チューザーあり）
        Intent chooserIntent = Intent.createChooser(intent, text);

        // Request code 10 returns the activity's resultLauncher, registered when the activity
        // object was built.
        ActivityResultLauncher<Intent> openLauncher = mysetEncodeListener.activity.getLauncher(10);
        openLauncher.launch(chooserIntent);
    }
}
