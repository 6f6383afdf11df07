/*
 * Reads a label and a file path from the starting intent. It shows the label as the action-bar
 * title with an Up arrow, loads the file into the single image view, and finishes when Up is
 * tapped.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.EvbeDor.cutoutpaste.R;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows one saved cutout. FaceGalleryActivity passes its label as "title" and its file path as
 * "image".
 */
public class FaceGalleryDetailActivity extends BaseActivity {

    private ImageView faceImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_gallery_detail);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String imagePath = intent.getStringExtra("image");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        faceImageView = (ImageView) findViewById(R.id.imageViewFaceDetail);
        // Glide decodes the file off the main thread and sets the drawable later, so the image
        // view is still empty right after onCreate.
        Glide.with(this).load(new File(imagePath)).into(faceImageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish returns to the screen that started this one.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
