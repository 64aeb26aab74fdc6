package com.caldaro.oishare.palette.jorudan.baseAct;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.TextView;

import com.caldaro.oishare.R;

/**
 * First screen of photo editing: lets the user pick an image with the system picker and opens it
 * in the crop screen (TrimmeActivity) (the selection path), so that leaving the crop screen comes
 * back here.
 */
public class ImageSelectActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasPhotos()) {
            // Nothing to pick: the screen says so instead of opening the picker.
            TextView empty = new TextView(this);
            empty.setGravity(Gravity.CENTER);
            empty.setText(R.string.image_select_no_photo);
            setContentView(empty);
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/jpeg");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    /** Whether the phone's pictures (MediaStore) hold at least one image. */
    private boolean hasPhotos() {
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent edit = new Intent(this, TrimmeActivity.class);
            edit.setData(data.getData());
            edit.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(edit);
        }
        finish();
    }
}
