/*
 * Second stage of the export started by encodeAndSave. It receives the decoded settings and makes
 * the decoded bytes the source for encoding. It then overwrites the saved metadata from the stored
 * MysetData and the edited "icon", "title" and "comment" values in the map before re-encoding. The
 * encoder reports to MysetShareListener, which reads the output back through this object's data
 * and activity fields. An empty decode output shows the unsupported-data error and ends the chain.
 */
package com.caldaro.oishare.settings.myset;

import android.text.format.DateFormat;

import java.util.Map;

import jp.co.sellerex.olytools.MysetInfoData;
import jp.co.sellerex.olytools.MysetTools;

import mysetdata.MysetData;

import app.util.AppLogger;

class MysetEncodeListener implements MysetTools.OlyToolsListener{
    /** エンコード対象データ */
    final MysetInfoData data;
    final MysetData  mysetData;
    final Map editValues;
    final MysetTools tools;
    final String filePath;
    final MysetBaseActivity activity;
    MysetEncodeListener(MysetBaseActivity activity, MysetInfoData data, MysetData mysetData, Map editValues, MysetTools tools, String filePath){
        this.activity=activity;
        this.data = data;
        this.mysetData = mysetData;
        this.editValues = editValues;
        this.tools = tools;
        this.filePath = filePath;
    }
    @Override
    public void onComplete(int status) {
        AppLogger.debugIfLoggable(MysetBaseActivity.TAG, MysetBaseActivity.TAG + ".onComplete status=" + status);
        // ライブラリの結果を受け取り
        byte[] boxData = data.getOutData();

        // 結果によるエラー判定
        if (boxData == null || boxData.length == 0) {
            // デコード結果が空の場合
            activity.showUnsupportedError();
            return;
        }

        // The same MysetInfoData object is reused, so its decoded output becomes the input of the
        // encode step.
        data.setSrcData(boxData);

        //////////////////////////////////
        // 保存時用の必須項目を現状の情報差し替え (指定した項目)
        //////////////////////////////////
        data.setModelName(mysetData.getModelName());
        data.setSerialNo(mysetData.getSerialNo());
        // The stored save time is formatted as "yyyy/MM/dd kk:mm:ss", where kk is the 1-24 hour.
        data.setSaveDateTime(String.valueOf(DateFormat.format("yyyy/MM/dd kk:mm:ss", mysetData.getSaveDateTime())));
        data.setFirmVersion(mysetData.getFirmVersion());
        data.setMysetType(mysetData.getMysetType());
        //////////////////////////////////
        // Mapパラメータから取得した内容
        //////////////////////////////////
        data.setIconType((Integer)editValues.get("icon"));
        // The map must hold an Integer under "icon" and Strings under "title" and "comment"; other
        // types fail the cast.
        data.setTitle((String) editValues.get("title"));
        data.setCustomModeName(
                mysetData.getCustomModeName()
        );
        data.setComment((String) editValues.get("comment"));

        // エンコード
        tools.encodeMysetData(data, new MysetShareListener(this));
    }
}
