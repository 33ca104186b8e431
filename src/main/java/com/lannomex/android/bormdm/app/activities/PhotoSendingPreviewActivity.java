/*
 * Shows a captured photo, downsampled, and collects a description for it. onCreate reads the file
 * path from the launching intent, shows the preview and wires the two buttons. Send hands the
 * typed description back to the caller and leaves the file in place. Cancel and the back key both
 * go through cancel(), which deletes the file and then returns a canceled result.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lannomex.android.bormdm.app.IOUtil;

import de.iotiq.android.gbs.R;

/**
 * Preview of a photo taken on the dashboard (request 5, extras file_path and photo_uri) with a
 * description field. Send returns RESULT_OK with extra description; cancel deletes the photo and
 * returns RESULT_CANCELED.
 */
public class PhotoSendingPreviewActivity extends BaseActivity {

    /**
     * Threshold for the downsampling loop in loadPreview; the decoded preview can still be just
     * under twice this size on a side.
     */
    private static final int MAX_PREVIEW_SIZE = 1024;

    private String filePath;
    private EditText descriptionEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_sending_preview);

        // When the extra is missing, no preview is set and cancel() has nothing to delete.
        filePath = getIntent().getStringExtra("file_path");
        descriptionEditText = (EditText) findViewById(R.id.photoDescriptionEditText);
        ImageView previewImageView = (ImageView) findViewById(R.id.photoPreviewImageView);
        if (filePath != null) {
            previewImageView.setImageBitmap(loadPreview(filePath));
        }

        Button sendButton = (Button) findViewById(R.id.photoSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Sent even when empty; the result carries only the description, so the caller
                // must already know the photo's path.
                result.putExtra("description", descriptionEditText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.photoCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Shared by the cancel button and the back key, so leaving either way discards the photo.
     */
    private void cancel() {
        if (filePath != null) {
            new IOUtil().deleteFile(filePath);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Decodes the photo scaled down by a power of two to at most about MAX_PREVIEW_SIZE pixels a
     * side.
     */
    private Bitmap loadPreview(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the image size, without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        // Doubles the sample size while one more halving still leaves a side at or above 1024. For
        // example, 4000x3000 stops at 2, because 4000/4 = 1000 and 3000/4 = 750 are both below,
        // giving about 2000x1500. If the size cannot be read, the bounds stay non-positive and the
        // sample size stays 1.
        while (bounds.outWidth / (sampleSize * 2) >= MAX_PREVIEW_SIZE
                || bounds.outHeight / (sampleSize * 2) >= MAX_PREVIEW_SIZE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
