/*
 * Shows the settings screen: the activity sets its layout and action bar, then adds a preference
 * fragment to the window's content container. The fragment loads the preference XML and keeps list
 * and text summaries in step with their stored values through one shared static listener. It also
 * wires click handlers for rating, feedback and a translation email. Turning the gallery switch
 * creates or deletes a .nomedia marker in the cut-out folder, then broadcasts a media scan for
 * every file there.
 */
package com.EvbeDor.cutoutpaste.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.util.AppHelper;
import com.EvbeDor.cutoutpaste.util.LocaleUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting2);
		setupActionBar();

		// The fragment goes into the root content container, the same view the layout above was
		// inflated into, so it stacks on top of that layout rather than inside it.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
	}
	
	/**
	 * The up arrow enabled here is handled by the fragment's onOptionsItemSelected; if the theme
	 * gives no support action bar, nothing is set.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_settings);
		}
	}
	
	
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Every value is turned into text first. List preferences show the entry label for
			// that text, image_quality adds a localized prefix and suffix, and any other
			// preference shows the raw text. Returning true lets the new value be stored.
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				CharSequence label = null;
				int index = listPreference.findIndexOfValue(stringValue);
				// A value that is not among the entry values gives index -1 and leaves label null.
				if (index >= 0) {
					label = listPreference.getEntries()[index];

				}
				if (preference.getKey().equals("image_quality")) {
					preference.setSummary(preference.getContext()
							.getResources()
							.getString(R.string.pref_title_image_quality_summary)
							+ " : " + label + "%%");
				} else {
					preference.setSummary(label);
				}
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};
	
	
	
	/**
	 * Calls the listener once by hand with the stored value, or an empty string if none is stored,
	 * so the summary is right as soon as the screen opens. The preference must be stored as a
	 * string, since SharedPreferences.getString throws on a value of another type.
	 */
	private static void bindSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryListener);

		summaryListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SettingsFragment extends PreferenceFragment {

		private AppHelper helper;
		
		/**
		 * Colours the fragment's root view, so the list is drawn on the settings background over
		 * the activity layout beneath it.
		 */
		public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);  
			view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_background_settings));
			return view; 
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			
			
			super.onCreate(savedInstanceState);
			// The XML must be loaded before any findPreference call below; a key missing from it
			// makes that call return null.
			addPreferencesFromResource(R.xml.pref_main);
			// Needed for this fragment's onOptionsItemSelected to receive the up arrow.
			setHasOptionsMenu(true);
			helper = new AppHelper(this.getActivity());
			Preference  appLanguage = findPreference("app_language");
			// the summary is bound first; the listener below then replaces the summary listener
			bindSummary(appLanguage);
			appLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Since this listener replaces the summary listener, the summary is refreshed
					// only by recreate, which runs onCreate and bindSummary again under the newly
					// applied locale.
					LocaleUtils.applyLocale(getActivity().getBaseContext());
					getActivity().recreate();
					return true;
				}
			});
			
			
			
			bindSummary(findPreference("image_quality"));
			findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					helper.showRatingPrompt();
					// Returning false leaves the click unhandled, so a preference's default click
					// handling, such as an intent set in the XML, still runs.
					return false;
				}
			});
			findPreference("pref_localization").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the body
					// ends with the default locale as text, e.g. en_US.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.pref_title_email), null));
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.localization_title_send_email));
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.localization_content_send_email) + Locale.getDefault().toString());
					startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
					
					return false;
				}
			});
			
			findPreference("send_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					helper.showFeedbackDialog();
					return false;
				}
			});
			
			this.findPreference("pref_version").setSummary(getActivity().getString(R.string.version) + " 1.3.5");
			
			final Preference showCutNoMedia = this.findPreference("show_cut_face_on_gallery");
			showCutNoMedia.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					
					// true means cut-outs should show in the gallery: false creates .nomedia in
					// the cut-out folder, and true deletes it.
					boolean value = (Boolean) newValue;
					// The path is the storage root joined directly to a string resource, so that
					// resource has to begin with a separator.
					String directory = Environment.getExternalStorageDirectory().getAbsolutePath()+ getActivity().getString(R.string.cut_directory);
					File cacheFolderFile = new File(directory);
					// The folder is created first so createNewFile has somewhere to put the
					// marker.
					if (!cacheFolderFile.exists()) {
						cacheFolderFile.mkdirs();
					}
					File noMedia = new File(directory, ".nomedia");
					if (!value) {
						try {
							noMedia.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						if (noMedia.exists())
							noMedia.delete();
					}
					
					// Rescanning every file lets the media store add or drop them according to the
					// new marker state.
					scanMediaFiles();
					
					return true;
				}
			});
		}
		
		/**
		 * The up arrow finishes the hosting activity rather than navigating to a parent; other
		 * items get the default handling.
		 */
		public boolean onOptionsItemSelected(MenuItem item){
			switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
		/**
		 * Sends one ACTION_MEDIA_SCANNER_SCAN_FILE broadcast per folder entry, reusing a single
		 * intent and changing only its data URI, from the last entry to the first. Every exception
		 * is caught, so a failed scan does not stop the preference change from being saved.
		 */
		private void scanMediaFiles() {
			try {
				String directory = Environment.getExternalStorageDirectory().getAbsolutePath()+ getActivity().getString(R.string.cut_directory);
				File myDir = new File(directory); 
				Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				if (myDir.exists()) {
					String[] files = myDir.list();
					for(int i = files.length - 1; i >= 0; i--) {
						try {
							mediaScanIntent.setData(Uri.fromFile(new File(directory + "/" + files[i])));
							getActivity().sendBroadcast(mediaScanIntent);                          
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {}
		}
		
		
	}
	
	
}
