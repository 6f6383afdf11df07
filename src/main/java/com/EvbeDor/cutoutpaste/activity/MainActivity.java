/*
 * Sends each button either straight to a screen or first through the system picture picker. The
 * pick comes back in onActivityResult, where the request code decides which editor receives the
 * picked Uri. Permissions are asked for on every creation of the screen.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.config.Config;
import com.EvbeDor.cutoutpaste.util.AppHelper;

/**
 * Launcher screen. Cut and paste first pick a picture from the gallery and pass it on as the
 * "imageURI" extra; a cancelled pick starts nothing.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The request codes are distinct, so onActivityResult can tell the two picks apart;
     * REQUEST_PERMISSIONS only tags the permission request.
     */
    private static final int REQUEST_PERMISSIONS = 10;
    private static final int PICK_CUT_IMAGE = 11;
    private static final int PICK_PASTE_IMAGE = 12;
    private static final int CUT_FACE = 13;

    private Button cutFaceButton;
    private Button pasteFaceButton;
    private Button galleryButton;
    private Button settingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cutFaceButton = (Button) findViewById(R.id.buttonMainCutFace);
        pasteFaceButton = (Button) findViewById(R.id.buttonMainPasteFace);
        galleryButton = (Button) findViewById(R.id.buttonMainGallery);
        settingsButton = (Button) findViewById(R.id.buttonMainSettings);

        cutFaceButton.setOnClickListener(this);
        pasteFaceButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // Runs on each onCreate, including recreation; the list of permissions comes from Config.
        AppHelper.requestPermissions(this, REQUEST_PERMISSIONS, Config.requiredPermissions);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonMainCutFace:
                pickImage(PICK_CUT_IMAGE);
                break;
            case R.id.buttonMainPasteFace:
                pickImage(PICK_PASTE_IMAGE);
                break;
            case R.id.buttonMainGallery:
                startActivity(new Intent(this, FaceGalleryActivity.class));
                break;
            case R.id.buttonMainSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    private void pickImage(int requestCode) {
        // ACTION_PICK on the external images collection lets a gallery app return the chosen
        // picture's Uri as the result's data.
        Intent selectPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(selectPhoto, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The guard below drops RESULT_CANCELED and null data, so data.getData() is only read
        // after a real pick.
        super.onActivityResult(requestCode, resultCode, data);
        // Both editors read the picked Uri with getParcelableExtra("imageURI").
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == PICK_CUT_IMAGE) {
                Intent cutIntent = new Intent(this, CutFaceActivity.class);
                cutIntent.putExtra("imageURI", data.getData());
                // The cut editor is started for a result under CUT_FACE, while the paste editor is
                // started plainly.
                startActivityForResult(cutIntent, CUT_FACE);
            } else if (requestCode == PICK_PASTE_IMAGE) {
                Intent pasteIntent = new Intent(this, PasteFaceNewActivity.class);
                pasteIntent.putExtra("imageURI", data.getData());
                startActivity(pasteIntent);
            }
        }
    }
}
