package com.caldaro.oishare.settings.myset;

import android.text.format.DateFormat;

import java.util.Map;

import jp.co.sellerex.olytools.MysetInfoData;
import jp.co.sellerex.olytools.MysetTools;

import mysetdata.MysetData;

import app.util.AppLogger;

/**
 * Second stage of encodeAndSave. It refills the metadata from the stored MysetData and the
 * caller's map, then encodes. The same MysetInfoData is reused for the encode.
 */
class MysetEncodeListener implements MysetTools.OlyToolsListener{
    /** エンコード対象データ */
    final MysetInfoData data;
    final MysetData  mysetData;
    final Map data1;
    final MysetTools tools;
    final String str;
    final MysetBaseActivity activity;
    MysetEncodeListener(MysetBaseActivity activity, MysetInfoData data, MysetData mysetData, Map data1, MysetTools tools, String str){
        this.activity=activity;
        this.data = data;
        this.mysetData = mysetData;
        this.data1 = data1;
        this.tools = tools;
        this.str = str;
    }
    @Override
    public void onComplete(int status) {
        AppLogger.debugIfLoggable(MysetBaseActivity.TAG29, MysetBaseActivity.TAG29 + ".onComplete status=" + status);
        // ライブラリの結果を受け取り
        byte[] boxData = data.getOutData();

        // 結果によるエラー判定
        if (boxData == null || boxData.length == 0) {
            // デコード結果が空の場合
            activity.showUnsupportedError();
            return;
        }

        final String tmp;
        // The decoded output becomes the source for the encode step.
        data.setSrcData(boxData);

        //////////////////////////////////
        // 保存時用の必須項目を現状の情報差し替え (指定した項目)
        //////////////////////////////////
        data.setModelName(mysetData.getModelName());
        data.setSerialNo(mysetData.getSerialNo());
        tmp = String.valueOf(DateFormat.format("yyyy/MM/dd kk:mm:ss", mysetData.getSaveDateTime()));
        data.setSaveDateTime(tmp);
        data.setFirmVersion(mysetData.getFirmVersion());
        data.setMysetType(mysetData.getMysetType());
        //////////////////////////////////
        // Mapパラメータから取得した内容
        //////////////////////////////////
        data.setIconType((Integer)data1.get("icon"));
        data.setTitle((String) data1.get("title"));
        data.setCustomModeName(
                mysetData.getCustomModeName()
        );
        data.setComment((String) data1.get("comment"));

        // エンコード
        tools.encodeMysetData(data, new MysetShareListener(this));
    }
}
