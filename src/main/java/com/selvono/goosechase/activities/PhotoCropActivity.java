package com.selvono.goosechase.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selvono.goosechase.R;
import com.selvono.goosechase.model.ImageComposition;
import com.selvono.goosechase.util.ImageUtil;
import com.selvono.goosechase.widgets.camerarolluploads.cropview.CropView;

/**
 * Crops a photo picked from the camera roll (the intent's data uri) to a square. Proceed sends the
 * uri and the chosen frame, in the pixels of the image ImageUtil loads, to the capture screen as a
 * local broadcast; the photo counterpart of VideoCropAndTrimActivity.
 */
public class PhotoCropActivity extends GooseChaseActivity {

    /**
     * Action of the local broadcast sent by proceed.
     */
    private static final String DID_FINISH_EDITING_ACTION = "PhotoCropActivityDidFinishEditingAction";

    private Uri uri;
    private CropView cropView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_crop_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        uri = getIntent().getData();
        Bitmap bitmap = new ImageUtil(this).loadContentImage(uri);
        if (bitmap == null) {
            Toast.makeText(this, R.string.toastImageLoadFailed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The image view has the bitmap's own size, so the crop view's content units are the
        // bitmap's pixels.
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);

        cropView = findViewById(R.id.cropView);
        cropView.setCropEnabled(true);
        cropView.setManagedView(imageView, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_proceed_white, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_proceed:
                proceed();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void proceed() {
        ImageComposition composition = new ImageComposition();
        composition.setFrame(cropView.cropRect());

        Intent intent = new Intent(DID_FINISH_EDITING_ACTION);
        intent.putExtra("uri", uri);
        intent.putExtra("composition", composition);
        // As with videos, this screen stays open; the capture screen goes on to submission.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
