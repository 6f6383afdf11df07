/*
 * Opens a crop editor for an image passed by URI. From the URI's file name it builds paths to an
 * "_ori" and a "_mask" PNG on external storage. It decodes both files up front and passes them,
 * with the URI, to a CropView constructor. The view is added to the layout while invisible.
 * showEditor then shows it and hides the progress bar, while the buttons stay disabled.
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
import com.EvbeDor.cutoutpaste.customview.CropView;

public class AdvanceEditActivity2 extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Screen size in pixels, read from the default display's metrics in onCreate.
     */
    public int screenWidth;
    public int screenHeight;

    private RelativeLayout      editLayout;
    private ImageButton         adderButton;
    private ImageButton         eraserButton;
    private Button              saveButton;

    private Uri                 imageUri;
    private String              originalPath;
    private String              maskPath;

    private CropView            editView;

    private ProgressBar         progressBar;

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

        // These are disabled here and again in showEditor, so they remain off once the editor
        // appears.
        adderButton.setEnabled(false);
        eraserButton.setEnabled(false);
        saveButton.setEnabled(false);

        Intent intent = getIntent();

        // The "imageURI" extra must be present, because the next line calls toString on it.
        imageUri = intent.getParcelableExtra("imageURI");

        String imageURIStr = imageUri.toString();

        // For example, ".../album/dog.png" gives "dog.png", the part after the last slash.
        String fileName = imageURIStr.substring(imageURIStr.lastIndexOf("/") + 1);

        // split uses a regex, hence the escaped dot. Taking element 0 turns "dog.png" into "dog".
        // A name with no ".png" stays unchanged.
        String pathPrefix = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + getString(R.string.image_data_directory)
                            + "/"
                            + fileName.split("\\.png")[0];

        originalPath = pathPrefix + "_ori.png";

        maskPath = pathPrefix + "_mask.png";

        // Both bitmaps are decoded on the main thread before the view exists, because CropView
        // takes them as constructor arguments. Either one is null if its file is missing or cannot
        // be decoded.
        editView = new CropView(this,loadBitmap(originalPath), loadBitmap(maskPath), imageUri);
        // It stays hidden until showEditor runs as the last step of onCreate.
        editView.setVisibility(View.INVISIBLE);
        editLayout.addView(editView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        showEditor();
    }

    public Bitmap loadBitmap(String imagePath)
    {
        // decodeFile returns null rather than throwing when the path cannot be decoded.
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
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, this one
        // included. super.onBackPressed is not called.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showEditor()
    {
        adderButton.setEnabled(false);
        eraserButton.setEnabled(false);
        saveButton.setEnabled(false);

        // It is made visible and the progress bar is removed with GONE, which also gives up its
        // layout space.
        editView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
    }
}
