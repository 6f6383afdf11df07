/*
 * Displays the picture passed in the intent and returns a bare result code to its caller through
 * the single Done button; the activity itself is the click listener.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.bumptech.glide.Glide;

/**
 * Shown by PasteView after a saved paste (request code 3) with the saved picture as the optional
 * "finalURI" extra. Done answers RESULT_OK and the paste editor ends editing; Back answers
 * RESULT_CANCELED and the editor stays.
 */
public class FinalPasteActivity extends BaseActivity implements View.OnClickListener {

    private ImageView finalImageView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_paste);

        finalImageView = (ImageView) findViewById(R.id.imageViewFinalPaste);
        doneButton = (Button) findViewById(R.id.buttonFinalPasteDone);
        // Clicks are dispatched by view id in onClick, so further buttons only need a case there.
        doneButton.setOnClickListener(this);

        // The extra is optional: without it the image view stays empty and only the button works.
        Uri finalUri = getIntent().getParcelableExtra("finalURI");
        if (finalUri != null) {
            Glide.with(this).load(finalUri).into(finalImageView);
        }

        // Opened only after a successful paste; counted once, not again on recreation.
        if (savedInstanceState == null) {
            AppHelper.checkRatingPrompt(this);
        }
    }

    /**
     * Back needs no code here: an activity that finishes without setResult reports
     * RESULT_CANCELED, the default result code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFinalPasteDone:
                // No data intent: PasteFaceNewActivity ends editing for code 3 only when data is
                // null.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
