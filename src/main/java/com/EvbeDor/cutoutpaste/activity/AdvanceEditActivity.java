/*
 * Opens an editor for an image passed by URI. It builds external-storage paths for an "_ori" and a
 * "_mask" PNG from the URI's file name. It then decodes the mask file and shows it in a full-size
 * CutoutEditorView that it adds to the layout. During setup the editor is invisible and the
 * buttons are disabled. showBitmap then reveals the editor and removes the progress bar.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.customview.CutoutEditorView;

public class AdvanceEditActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Pixel size of the default display, read once in onCreate from its DisplayMetrics.
     */
    public int screenWidth;
    public int screenHeight;

    private RelativeLayout editLayout;
    private ImageButton     adderButton;
    private ImageButton     eraserButton;
    private Button          saveButton;
    private ProgressBar     progressBar;

    private Uri                 imageUri;
    private String              originalPath;
    private String              maskPath;

    private CutoutEditorView    editView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_edit);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth  = metrics.widthPixels;

        progressBar = (ProgressBar) findViewById(R.id.progressBarAdvanceEdit);

        editLayout      = (RelativeLayout) findViewById(R.id.relativeLayoutAdvanceEditView);
        adderButton     = (ImageButton)    findViewById(R.id.optionAdderButton);
        eraserButton    = (ImageButton)    findViewById(R.id.optionEraserButton);
        saveButton      = (Button)         findViewById(R.id.buttonAdvanceSave);

        adderButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The buttons start disabled, and showBitmap disables them again, so they stay off after
        // the image is shown too.
        adderButton.setEnabled(false);
        eraserButton.setEnabled(false);
        saveButton.setEnabled(false);

        Intent intent = getIntent();

        // The caller must supply the "imageURI" extra, because imageUri.toString() below
        // dereferences it.
        imageUri = intent.getParcelableExtra("imageURI");

        // The editor is created in code and kept INVISIBLE until showBitmap has set its bitmap.
        // MATCH_PARENT makes it fill the RelativeLayout.
        editView = new CutoutEditorView(this);
        editView.setVisibility(View.INVISIBLE);
        editLayout.addView(editView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        String imageURIStr = imageUri.toString();

        // For example, a URI ending ".../shots/cat.png" gives "cat.png", the text after the last
        // slash.
        String fileName = imageURIStr.substring(imageURIStr.lastIndexOf("/") + 1);

        // split takes a regex, so the dot is escaped. Element 0 is the text before the first
        // ".png", so "cat.png" becomes "cat". A name without ".png" is kept whole.
        String pathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + getString(R.string.image_data_directory)
                            + "/"
                            + fileName.split("\\.png")[0];

        // With prefix ".../cat" this gives ".../cat_ori.png", and the next line gives
        // ".../cat_mask.png".
        originalPath = pathPrefix + "_ori.png";

        maskPath = pathPrefix + "_mask.png";

        loadImage();
    }

    private void loadImage()
    {
        // The mask file is what the editor shows. It is decoded inside onCreate on the main
        // thread, before the activity draws.
        Bitmap bitmap = loadBitmap(maskPath);

        showBitmap(bitmap);
    }

    public Bitmap loadBitmap(String imagePath)
    {
        // BitmapFactory.decodeFile returns null if the file is missing or cannot be decoded, and
        // that null goes straight to setImageBitmap.
        return BitmapFactory.decodeFile(imagePath);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.optionAdderButton:
            {

                break;
            }

            case R.id.optionEraserButton:
            {

                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it, this
        // one included, are finished. super.onBackPressed is not called.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showBitmap(Bitmap bitmap)
    {
        // The bitmap is set before the view is made visible, so the editor is never shown empty.
        editView.setImageBitmap(bitmap);

        adderButton.setEnabled(false);
        eraserButton.setEnabled(false);
        saveButton.setEnabled(false);

        editView.setVisibility(View.VISIBLE);

        // GONE, unlike INVISIBLE, also frees the space the progress bar took in the layout.
        progressBar.setVisibility(View.GONE);
    }
}
