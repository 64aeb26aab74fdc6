/*
 * Lists the my-set backups read from MysetDatabase and rebuilds the list each time the screen
 * resumes. Tapping a row opens a single-choice dialog whose position picks send to camera, share,
 * edit or delete, and the save button opens MysetSaveActivity. mysetList and listAdapter are
 * filled together in the same order, so a list position indexes the matching MysetData directly.
 */
package com.caldaro.oishare.settings.myset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaro.oishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.CameraConnector;
import mysetdata.MysetData;
import mysetdata.MysetDatabase;

/**
 * My-set backups kept on the phone: lists them, opens the save screen to back up the camera's
 * modes, and sends, shares, edits or deletes a chosen backup.
 */
public class MysetSettingsActivity extends MysetBaseActivity {

    /** Extra: row id of the backup opened by MysetEditActivity. */
    static final String EXTRA_MYSET_ID = "myset_id";

    /**
     * Backing rows kept in adapter order. It must always be refilled together with listAdapter, or
     * a clicked position would pick the wrong backup.
     */
    private final List<MysetData> mysetList = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myset_settings);
        // Passes a callback that ignores every result delivered to it.
        setResultCallback(result -> { });

        ListView list = findViewById(R.id.myset_settings_list);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(listAdapter);
        // Shown in place of the list while the adapter has no rows.
        list.setEmptyView(findViewById(R.id.myset_settings_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(mysetList.get(position));
            }
        });

        TextView saveBtn = findViewById(R.id.myset_settings_savebtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MysetSettingsActivity.this, MysetSaveActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up backups that the save or edit screens changed while
        // they were on top.
        loadList();
    }

    /**
     * Opens a fresh database, copies all rows, and closes it before touching the adapter. Each
     * label is built as the title, a line break, and the saved time formatted with
     * getDateTimePattern().
     */
    private void loadList() {
        MysetDatabase database = new MysetDatabase(this);
        database.open();
        mysetList.clear();
        mysetList.addAll(database.getMysetList());
        database.close();

        listAdapter.clear();
        for (MysetData data : mysetList) {
            listAdapter.add(data.getTitle() + "\n"
                    + DateFormat.format(getDateTimePattern(), data.getSavedTime()));
        }
        listAdapter.notifyDataSetChanged();
    }

    private void showActions(final MysetData data) {
        String[] items = getResources().getStringArray(R.array.myset_actions);
        showSingleChoiceDialog(items, data.getTitle(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The index into the myset_actions array maps as follows: 0 sends, 1 shares, 2
                // edits and 3 deletes. Any other index does nothing.
                switch (which) {
                    case 0:
                        sendToCamera(data);
                        break;
                    case 1:
                        share(data);
                        break;
                    case 2:
                        Intent intent = new Intent(MysetSettingsActivity.this, MysetEditActivity.class);
                        intent.putExtra(EXTRA_MYSET_ID, data.getId());
                        startActivity(intent);
                        break;
                    case 3:
                        deleteMyset(data);
                        // Deleting keeps this screen in front, so onResume will not run. The list
                        // is reloaded here to drop the deleted row.
                        loadList();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Connects only if needed. On the callback the wait dialog is dismissed first. Result code 1
     * continues to the firmware check with the same backup, and any other code shows the
     * connection error.
     */
    private void sendToCamera(final MysetData data) {
        connectIfNeeded(data, new CameraConnector.ConnectResultListener() {
            @Override
            public void onComplete(int resultCode) {
                dismissWaitDialog();
                if (resultCode == 1) {
                    checkFirmwareUpdate(data);
                } else {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Builds the parameter map with icon 0 plus the backup's title and note, and names the file
     * from the title. String.valueOf turns a null title into the text "null".
     */
    private void share(MysetData data) {
        Map<String, Object> params = new HashMap<>();
        params.put("icon", 0);
        params.put("title", data.getTitle());
        params.put("comment", data.getNote());
        encodeAndSave(data, params, buildFileName(String.valueOf(data.getTitle())));
    }
}
