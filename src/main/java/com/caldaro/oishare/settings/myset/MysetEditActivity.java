/*
 * Loads one my-set backup by the row id passed in the intent and shows its title and note for
 * editing. Pressing the save button copies the edited text into the loaded object, passes that
 * object to removeMyset and closes the screen.
 */
package com.caldaro.oishare.settings.myset;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldaro.oishare.R;

import mysetdata.MysetData;
import mysetdata.MysetDatabase;

/**
 * Renames a stored my-set backup and edits its note. Opened from MysetSettingsActivity with the
 * backup's row id.
 */
public class MysetEditActivity extends MysetBaseActivity {

    /**
     * Loaded once in onCreate. The click listener writes into this same object, so it is always
     * non-null by the time the listener is attached.
     */
    private MysetData mysetData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myset_edit);

        // A missing extra gives -1. Whatever getMyset returns for that id, a null row ends the
        // screen before any view is bound.
        long id = getIntent().getLongExtra(MysetSettingsActivity.EXTRA_MYSET_ID, -1);
        MysetDatabase database = new MysetDatabase(this);
        database.open();
        mysetData = database.getMyset(id);
        database.close();
        if (mysetData == null) {
            finish();
            return;
        }

        final EditText titleEdit = findViewById(R.id.myset_edit_title);
        final EditText noteEdit = findViewById(R.id.myset_edit_note);
        titleEdit.setText(mysetData.getTitle());
        noteEdit.setText(mysetData.getNote());

        TextView saveBtn = findViewById(R.id.myset_edit_savebtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mysetData.setTitle(titleEdit.getText().toString());
                mysetData.setNote(noteEdit.getText().toString());
                removeMyset(mysetData);
                finish();
            }
        });
    }
}
