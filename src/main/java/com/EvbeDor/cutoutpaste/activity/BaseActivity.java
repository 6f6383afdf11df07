/*
 * attachBaseContext hands the superclass the context returned by LocaleUtils before the activity
 * is set up. onCreate then calls applyLocale on the base context again.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.EvbeDor.cutoutpaste.util.LocaleUtils;

/**
 * Base activity that wraps its base context through LocaleUtils.
 */
public class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The returned context is ignored here, unlike in attachBaseContext.
        LocaleUtils.applyLocale(getBaseContext());
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleUtils.applyLocale(newBase));
    }
}
