/*
 * Shows a picture that was picked in the app or shared from another app, and lets the user trace a
 * face cut on it in a CutFaceView, with a step-by-step tutorial over the toolbar buttons. onCreate
 * sets up banner and interstitial ads and resolves the image Uri from the intent. It then disables
 * the controls and starts an asynchronous Glide load. When the bitmap arrives, directly or through
 * a BitmapFactory fallback, showImage enables those controls and adds the CutFaceView, so the
 * button handlers can rely on cutView existing. The tutorial is a chain of QueuedDialogs and GIF
 * dialogs, each starting the next from its accept or OK callback, while tutorialShowing makes the
 * back key do nothing until the last step closes.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.config.Config;
import com.EvbeDor.cutoutpaste.config.Features;
import com.EvbeDor.cutoutpaste.customview.CrashReporter;
import com.EvbeDor.cutoutpaste.customview.CutFaceView;
import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.queue.dialogs.DialogRequest;
import com.queue.dialogs.QueuedDialog;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for cutting face from a selected picture
 */
public class CutFaceActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Reloaded in its close listener so that the next show uses a newly loaded ad.
     */
    public InterstitialAd interstitialAd;


    /**
     * The values CutFaceView.mode takes: 0 for cut, 1 for zoom.
     */
    public static int MODE_CUT = 0;
    public static int MODE_ZOOM = 1;

    private Button saveButton;
    private ImageButton refreshButton;
    private ImageButton cutButton;
    private ImageButton zoomButton;
    private ImageButton undoButton;
    private ImageButton helpButton;

    private ProgressBar progressBar;

    private RelativeLayout contentLayout;
    private TextView modeTextView;

    /**
     * Null until showImage runs after the bitmap loads; the handlers for the toolbar buttons and
     * the fab dereference it, which is why those controls start disabled.
     */
    private CutFaceView cutView;
    private Uri imageUri;

    private FloatingActionButton fab;

    /**
     * Pixel size of the default display, used as the Glide target size and to size the tutorial
     * GIF dialogs.
     */
    private int screenHeight;
    private int screenWidth;
    private SharedPreferences preferences;


    /**
     * True from the start of showCutTutorial until the save step's dialog closes; while it is set,
     * onBackPressed does nothing.
     */
    private boolean tutorialShowing;


    /**
     * Read from the "ask_before_leave" preference, true when unset; decides whether the back key
     * asks for confirmation before leaving.
     */
    private boolean askBeforeLeave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_face);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The banner is built in code with a smart banner size and added to the ad container
        // before its request is loaded.
        RelativeLayout adContainerRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAdContent);
        AdView bannerAdView = new AdView(CutFaceActivity.this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);

        // When Features.isSupported() is false the tester ad unit id is used instead; the
        // interstitial below makes the same choice.
        if (Features.isSupported()) {
            bannerAdView.setAdUnitId(getString(R.string.banner_cut_editor_unit_id));
        } else {
            bannerAdView.setAdUnitId(getString(R.string.tester_banner_cut_editor_unit_id));
        }

        adContainerRelativeLayout.addView(bannerAdView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(bannerRequest);

        // Load interstitial ad
        interstitialAd = new InterstitialAd(CutFaceActivity.this);
        if (Features.isSupported()) {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_cut_editor_unit_id));
        } else {
            interstitialAd.setAdUnitId(getString(R.string.tester_interstitial_cut_editor_unit_id));
        }
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
        // After the user closes an interstitial a new request is made, so a fresh ad is ready for
        // the next show.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayoutContent);


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // A share from another app arrives as ACTION_SEND with an image MIME type and the picture
        // in EXTRA_STREAM; any other launch must carry the Uri in the "imageURI" extra.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
            // Handle single image being sent
            imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Sets Config.launchedFromShare so the share origin of this launch is recorded.
            Config.launchedFromShare = true;
        } else {
            imageUri = getIntent().getParcelableExtra("imageURI");
        }

        // Without a Uri the activity finishes at once, and the rest of setup (preferences, screen
        // size, view lookups, listeners) is skipped, so those fields stay unset.
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
            this.finish();
        } else {

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            askBeforeLeave = preferences.getBoolean("ask_before_leave", true);


            // Determine screen size
            DisplayMetrics metrics = new DisplayMetrics();
            // The display size later caps the decoded bitmap and sizes the GIF dialogs; for
            // example, 1080x1920 gives a dialog of 864x1280.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;

            fab = (FloatingActionButton) findViewById(R.id.fabCut);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does the same as the save button: asks the view to confirm the traced cut.
                    cutView.confirmCut();
                }
            });

            modeTextView = (TextView) findViewById(R.id.textViewMode);

            refreshButton = (ImageButton) findViewById(R.id.optionRefreshButton);
            cutButton = (ImageButton) findViewById(R.id.optionCutButton);
            zoomButton = (ImageButton) findViewById(R.id.optionZoomButton);
            undoButton = (ImageButton) findViewById(R.id.optionUndoButton);

            progressBar = (ProgressBar) findViewById(R.id.progressBarPasteFace);

            saveButton = (Button) findViewById(R.id.buttonCutSave);

            helpButton = (ImageButton) findViewById(R.id.ibHelp);

            // All controls except the mode label stay disabled until showImage, because their
            // handlers call into cutView, which does not exist yet.
            refreshButton.setEnabled(false);
            cutButton.setEnabled(false);
            zoomButton.setEnabled(false);
            undoButton.setEnabled(false);
            fab.setEnabled(false);
            saveButton.setEnabled(false);
            helpButton.setEnabled(false);

            refreshButton.setOnClickListener(this);
            cutButton.setOnClickListener(this);
            zoomButton.setOnClickListener(this);
            undoButton.setOnClickListener(this);
            saveButton.setOnClickListener(this);
            modeTextView.setOnClickListener(this);
            helpButton.setOnClickListener(this);

            // Loading is asynchronous, and bitmapTarget continues either into showImage or into
            // the failure path.
            loadImage(imageUri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        // Refresh, undo, save and the fab act on cutView directly; cut and zoom go through setMode
        // so that the buttons, the label and the view stay in step.
        switch (v.getId()) {
            case R.id.optionRefreshButton:
                cutView.reset();
                break;
            case R.id.optionCutButton:
                setMode(MODE_CUT);
                break;
            case R.id.optionZoomButton:
                setMode(MODE_ZOOM);
                break;
            case R.id.optionUndoButton:
                cutView.undo();
                break;
            case R.id.buttonCutSave:
                cutView.confirmCut();
                break;
            case R.id.textViewMode:
                // The mode label stays clickable while the image is still loading
                if (cutView == null) {
                    break;
                }
                if (cutView.mode == MODE_CUT) {
                    setMode(MODE_ZOOM);
                } else {
                    setMode(MODE_CUT);
                }
                break;
            case R.id.ibHelp:
                showCutTutorial();
                break;
        }
    }

    /**
     * Sets the result code that the calling activity receives, then closes this one.
     */
    public void setResultAndFinish(int resultCode) {
        this.setResult(resultCode);
        this.finish();
    }

    /**
     * Resets both mode buttons to the plain background, then highlights one: MODE_CUT highlights
     * cut, and any other value highlights zoom. Only 0 and 1 change cutView.mode and the label,
     * and entering cut mode also sets cutView.magnifierDirty. cutView must already exist.
     */
    public void setMode(int mode) {

        cutButton.setBackground(getResources().getDrawable(R.drawable.round_button));
        zoomButton.setBackground(getResources().getDrawable(R.drawable.round_button));

        (mode == MODE_CUT ? cutButton : zoomButton).setBackground(getResources().getDrawable(R.drawable.round_button_pressed));

        if (mode == MODE_CUT) {
            cutView.mode = MODE_CUT;
            cutView.magnifierDirty = true;
            modeTextView.setText(getResources().getString(R.string.cut_view_mode_cut));
        } else if (mode == MODE_ZOOM) {
            cutView.mode = MODE_ZOOM;
            modeTextView.setText(getResources().getString(R.string.cut_view_mode_zoom));
        }
    }

    /**
     * Runs once the bitmap is ready: enables the controls disabled in onCreate, hides the progress
     * bar and adds a CutFaceView, built from the bitmap and Uri, that fills the content layout.
     */
    private void showImage(Bitmap bitmap) {

        refreshButton.setEnabled(true);
        cutButton.setEnabled(true);
        zoomButton.setEnabled(true);
        undoButton.setEnabled(true);
        fab.setEnabled(true);
        saveButton.setEnabled(true);
        helpButton.setEnabled(true);

        // Hide progress bar
        progressBar.setVisibility(View.GONE);

        // Assigning cutView here is what makes the newly enabled button handlers usable.
        cutView = new CutFaceView(this, bitmap, imageUri);

        contentLayout.addView(cutView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * First step of the tutorial chain, started from the help button. Accepting it moves to the
     * zoom mode step, and the chain then runs through the zoom GIF, cut button, cut mode, crop
     * GIF, undo and save steps. No step is cancelable, so the chain advances only through its
     * accept or OK callbacks.
     */
    private void showCutTutorial() {

        tutorialShowing = true;
        final DialogRequest request = DialogRequest.forView(
                zoomButton,
                getString(R.string.tutorial_cut_face_1_switch_to_zoom))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .ringColor(R.color.colorAccent)
                .targetRadius(30);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
                // performClick runs onClick, so the mode really switches to zoom before the next
                // step points at the mode label.
                zoomButton.performClick();
                showZoomModeTutorial();
            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }

        });
    }

    /**
     * Forwards to the zoom GIF dialog, the third step of the chain.
     */
    private void showZoomTutorial() {
        showZoomGifDialog();
    }

    /**
     * Second step: points at the mode label after the switch to zoom; accepting it shows the zoom
     * GIF dialog.
     */
    private void showZoomModeTutorial() {
        final DialogRequest request = DialogRequest.forView(
                modeTextView,
                getString(R.string.tutorial_cut_face_2_in_zoom_mode))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .ringColor(R.color.colorAccent)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .targetRadius(70);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
                showZoomTutorial();
            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }
        });
    }

    /**
     * Fourth step, reached from the zoom GIF's OK button; accepting it clicks the cut button for
     * the user and moves to the cut mode step.
     */
    private void showCutButtonTutorial() {

        final DialogRequest request = DialogRequest.forView(
                cutButton,
                getString(R.string.tutorial_cut_face_3_switch_to_cut))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .ringColor(R.color.colorAccent)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .targetRadius(30);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
                cutButton.performClick();
                showCutModeTutorial();
            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }

        });
    }

    /**
     * Forwards to the crop GIF dialog.
     */
    private void showCutGifDialog() {
        showCropGifDialog();
    }

    /**
     * Fifth step: points at the mode label in cut mode; accepting it shows the crop GIF dialog,
     * whose OK button leads to the undo step.
     */
    private void showCutModeTutorial() {
        final DialogRequest request = DialogRequest.forView(
                modeTextView,
                getString(R.string.tutorial_cut_face_4_in_cut_mode))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .ringColor(R.color.colorAccent)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .targetRadius(70);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
                showCutGifDialog();
            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }
        });
    }

    /**
     * Accepting this step moves to the save step, the last one.
     */
    private void showUndoTutorial() {

        final DialogRequest request = DialogRequest.forView(
                undoButton,
                getString(R.string.tutorial_cut_face_5_you_can_undo))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .ringColor(R.color.colorAccent)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .targetRadius(40);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
                showSaveTutorial();

            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }

        });
    }

    /**
     * Last step. The chain ends in onDialogClosed rather than onDialogAccepted: it clears
     * tutorialShowing so the back key works again, and stores the tutorial as seen.
     */
    private void showSaveTutorial() {

        final DialogRequest request = DialogRequest.forView(
                saveButton,
                getString(R.string.tutorial_cut_face_6_finnaly_press_save))
                .cancelable(false)
                .dimAlpha(0.9f)
                .drawShadow(true)
                .ringColor(R.color.colorAccent)
                .titleTextSize(R.dimen.tap_view_title_text_size)
                .tintTarget(true)
                .targetRadius(50);

        QueuedDialog.show(this, request, new QueuedDialog.QueuedDialogListener() {

            @Override
            public void onDialogAccepted(QueuedDialog queuedDialog) {
                super.onDialogAccepted(queuedDialog);
            }

            @Override
            public void onDialogClosed(QueuedDialog queuedDialog, boolean gotItWasClicked) {
                tutorialShowing = false;
                setCutTutorialSeen(true);
            }

            @Override
            public void onDialogFinished(QueuedDialog queuedDialog) {
                super.onDialogFinished(queuedDialog);

            }
        });
    }

    /**
     * Stores the flag under the "CUT_TUTORIAL" preference key through AppHelper.
     */
    private void setCutTutorialSeen(boolean seen) {
        AppHelper.putPrefBoolean(this, "CUT_TUTORIAL", seen);
    }


    /**
     * Shows the zoom GIF in a non-cancelable dialog; only its OK button dismisses it, and that
     * button then starts the cut button step.
     */
    private void showZoomGifDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_tutorial_gif, null);
        builder.setView(layout);
        GifImageView gifImageView = (GifImageView) layout.findViewById(R.id.ivGifTutorial);
        TextView textView = (TextView) layout.findViewById(R.id.textViewTitle);
        final Button okButton = (Button) layout.findViewById(R.id.buttonOk);

        gifImageView.setImageResource(R.drawable.gif_tutorial_zoom);
        textView.setText(getString(R.string.dialog_tutorial_zoom_photo));
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Sized to four fifths of the screen width and two thirds of its height with integer
        // division (for example, 1080x1920 gives 864x1280), and applied to the dialog's window
        // after show().
        dialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showCutButtonTutorial();
            }
        });
    }

    /**
     * Same layout and sizing as the zoom GIF dialog, but with the crop GIF and text; OK dismisses
     * it and continues to the undo step.
     */
    private void showCropGifDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_tutorial_gif, null);
        builder.setView(layout);
        GifImageView gifImageView = (GifImageView) layout.findViewById(R.id.ivGifTutorial);
        TextView textView = (TextView) layout.findViewById(R.id.textViewTitle);
        final Button okButton = (Button) layout.findViewById(R.id.buttonOk);

        gifImageView.setImageResource(R.drawable.gif_tutorial_crop);
        textView.setText(getString(R.string.dialog_tutorial_crop_photo));
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showUndoTutorial();
            }
        });
    }

    /**
     * Reuses the crop GIF with a warning text outside the tutorial chain; OK only dismisses it and
     * starts no further step.
     */
    public void showCropWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_tutorial_gif, null);
        builder.setView(layout);
        GifImageView gifImageView = (GifImageView) layout.findViewById(R.id.ivGifTutorial);
        TextView textView = (TextView) layout.findViewById(R.id.textViewTitle);
        final Button okButton = (Button) layout.findViewById(R.id.buttonOk);

        gifImageView.setImageResource(R.drawable.gif_tutorial_crop);
        textView.setText(getString(R.string.warning_draw_crop_area));
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getWindow().setLayout(screenWidth * 4 / 5, screenHeight * 2 / 3);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Receives the load started in loadWithGlide, and success passes the scaled bitmap to
     * showImage. On failure, the file behind imageUri is decoded directly instead. If that throws
     * an exception or runs out of memory, the error is logged, a toast is shown and the activity
     * finishes.
     */
    SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);

            e.printStackTrace();
            CrashReporter.logError("failed load cut imageText using glide", e.fillInStackTrace());

            try {
                // This fallback decodes the file at its full resolution, without the screen-size
                // scaling that Glide applies.
                Bitmap bitmap = decodeBitmap(AppHelper.getRealPathFromUri(CutFaceActivity.this, imageUri));

                showImage(bitmap);

            } catch (Exception | OutOfMemoryError bitmapException) {
                bitmapException.printStackTrace();
                CrashReporter.logError("failed load cut imageText using bitmap factory", bitmapException.fillInStackTrace());
                Toast.makeText(CutFaceActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                CutFaceActivity.this.finish();
            }
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            showImage(resource);
        }
    };

    /**
     * Decodes the Uri as an ARGB_8888 bitmap with both Glide caches bypassed, so each load reads
     * the source again. fitCenter with the screen size as override scales it to fit within the
     * screen while keeping its aspect ratio.
     */
    private void loadWithGlide(Uri uri) {

        Glide
                .with(getApplicationContext())
                .load(uri)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter()
                .override(screenWidth, screenHeight)
                .into(bitmapTarget);
    }

    /**
     * Single entry point for loading; it uses Glide, with bitmapTarget handling both success and
     * fallback.
     */
    private void loadImage(Uri imageUri) {

        loadWithGlide(imageUri);
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, and it decodes at the
     * image's full size.
     */
    public Bitmap decodeBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    @Override
    public void onDestroy() {
        // Tells Glide's request manager for the application context, the same context used in
        // loadWithGlide, to destroy.
        Glide.with(getApplicationContext()).onDestroy();
        super.onDestroy();
    }

    /**
     * While the tutorial runs the back key is ignored; otherwise it either asks first or leaves
     * directly, according to askBeforeLeave.
     */
    @Override
    public void onBackPressed() {
        if (!tutorialShowing) {
            if (askBeforeLeave) {
                showExitConfirmDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Yes finishes the activity without setting a result; Cancel, or backing out of the cancelable
     * dialog, just closes it.
     */
    private void showExitConfirmDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CutFaceActivity.this.finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(getString(R.string.confrim_back_main_menu))
                .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener)
                .show();

        dialog.setCancelable(true);
    }
}
