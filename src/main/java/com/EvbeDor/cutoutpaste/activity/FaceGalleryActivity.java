/*
 * Shows the saved face cutouts, the PNG files in the app's cut directory on external storage, as a
 * grid ordered newest first. onResume rebuilds the list and the adapter every time the activity
 * resumes, so files added or deleted in the meantime show up. It then restores the scroll state
 * saved when a tap opened FaceGalleryDetailActivity. A tap also shows the interstitial ad if one
 * is loaded, and setupAds reloads it after each close.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.adapter.GridAdapter;
import com.EvbeDor.cutoutpaste.config.Features;
import com.EvbeDor.cutoutpaste.model.StringPair;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Activity for displaying the cut face items
 */
public class FaceGalleryActivity extends BaseActivity {

    public InterstitialAd interstitialAd;

    private GridView gridView;
    private TextView noFaceText;

    /**
     * Grid scroll state saved before opening a detail screen and restored in onResume, because the
     * adapter is replaced there.
     */
    private Parcelable gridState;

    private GridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_gallery);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_face_gallery);
        }

        setupAds();

        gridView = (GridView) findViewById(R.id.gridView);
        noFaceText = (TextView) findViewById(R.id.textViewNoFaceGallery);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each item's key is the file path and its value the display label; they are
                // passed as "image" and "title".
                StringPair item = (StringPair)parent.getItemAtPosition(position);

                Intent intent = new Intent(FaceGalleryActivity.this, FaceGalleryDetailActivity.class);
                intent.putExtra("title", item.getValue());
                intent.putExtra("image", item.getKey());

                gridState = gridView.onSaveInstanceState();
                startActivity(intent);

                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
            }
        });
    }

    private void setupAds() {
        RelativeLayout adContainerRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutAdContent);
        AdView bannerAdView = new AdView(FaceGalleryActivity.this);
        bannerAdView.setAdSize(AdSize.SMART_BANNER);

        // The tester ad unit ids are used when Features.isSupported() is false.
        if (Features.isSupported()) {
            bannerAdView.setAdUnitId(getString(R.string.banner_face_gallery_unit_id));
        } else {
            bannerAdView.setAdUnitId(getString(R.string.tester_banner_face_gallery_unit_id));
        }

        adContainerRelativeLayout.addView(bannerAdView);
        AdRequest bannerRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(bannerRequest);


        // Load interstitial ad
        interstitialAd = new InterstitialAd(FaceGalleryActivity.this);
        if (Features.isSupported()) {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_face_gallery_unit_id));
        } else {
            interstitialAd.setAdUnitId(getString(R.string.tester_interstitial_face_gallery_unit_id));
        }
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        adapter = new GridAdapter(this, R.layout.grid_item_layout, loadFaceItems());
        gridView.setAdapter(adapter);

        if(gridState != null){
            gridView.onRestoreInstanceState(gridState);
        }
    }

    /**
     * Lists the cut directory, sorts the names by file modification time ascending, then walks
     * backward so the newest file comes first. Only names containing ".png" are kept. Each label
     * is the face string, "#" and the file's index in the sorted array, so non-PNG files leave
     * gaps: with three files where index 1 is not a PNG, the labels are #2 and #0. A missing
     * directory yields an empty list.
     */
    private ArrayList<StringPair> loadFaceItems() {
        ArrayList<StringPair> list = new ArrayList<>();

        final File parentPath = new File(Environment.getExternalStorageDirectory(), getString(R.string.cut_directory));

        if (parentPath.exists()) {
            String[] array = parentPath.list();
            // list() gives null when the directory cannot be read
            if (array == null) {
                array = new String[0];
            }

            // The comparator reads lastModified for both names on every comparison, and equal
            // times compare as 0.
            Arrays.sort(array, new Comparator<Object>() {
                @Override
                public int compare(Object f1, Object f2) {
                    File file1 = new File(parentPath.getPath() + "/" +f1);
                    File file2 = new File(parentPath.getPath() + "/" +f2);

                    long lastMod1 = file1.lastModified();
                    long lastMod2 = file2.lastModified();

                    if (lastMod1 > lastMod2) {
                        return 1;
                    } else if (lastMod1 < lastMod2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            for (int i = array.length - 1; i >= 0; i--) {
                String name = array[i];

                if (name.contains(".png")) {
                    list.add(new StringPair(parentPath.getPath() + "/" + name, getString(R.string.face) + "#" + i));
                }
            }
        }

        // The empty-state text is shown whenever no PNG was found, including when the directory
        // does not exist.
        if (list.size() == 0) {
            noFaceText.setVisibility(View.VISIBLE);
        } else {
            noFaceText.setVisibility(View.GONE);
        }

        return list;
    }
}
