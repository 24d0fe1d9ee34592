/*
 * Lets the user set up the spoken battery announcement: the phrase, its volume from a seek bar and
 * two switches, and shows the language and engine name of the device's default text-to-speech
 * engine. onCreate loads saved preferences into fields and picks a theme before inflating the
 * layout. After that, onStart rebuilds the banner ad, onResume builds a fresh speech engine to
 * fill the engine labels, and the test button builds another that speaks the phrase. The listeners
 * share volumeProgress, voiceCommandEnabled and trekEnabled, which savePreferences writes back on
 * pause and on seek-bar touches. Leaving the screen shows a preloaded interstitial ad unless the
 * settings button cleared showAdOnPause, which onResume sets again.
 */
package com.lordevo.huawei.btmusic.batt.speak;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.banner.BannerView;
import com.lordevo.huawei.btmusic.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * 口语说明设置类
 */
public class SettingSpeak extends AppCompatActivity
		implements View.OnClickListener,View.OnTouchListener{


	/**
	 * Volume handed to the speech engine, derived as volumeProgress / 10 on every save, so
	 * progress 6 gives 0.6.
	 */
	private float volumeLevel;
	/**
	 * Seek-bar position; the initial 6 is replaced in onCreate by the saved value, whose default
	 * is 10.
	 */
	private int volumeProgress = 6;
	private int themeIndex = 0;
	private String speakText;
	private Boolean voiceCommandEnabled;
	/**
	 * Phrase the test engine speaks once its init callback fires; it is set before that engine is
	 * built.
	 */
	private String pendingText;
	private TextToSpeech tts;
	private InterstitialAd interstitialAd;
	private boolean adLoaded;
	private BannerView bannerView;
    private FrameLayout adContainer;
	/**
	 * Cleared by the system-settings button so that leaving for the system TTS screen shows no ad;
	 * onResume sets it again.
	 */
	private Boolean showAdOnPause = true;
	private boolean trekEnabled = false;

	/**
	 * Turns the named activity component on or off without killing the app process; any failure,
	 * such as a missing component, is swallowed.
	 */
	private void setNoBtActivityEnabled(Context context, boolean enabled) {
		try {
			ComponentName componentName = new ComponentName(context, "com.lordevo.huawei.btmusic.tws.NoBTActivity");
			if (enabled) {
				this.getPackageManager().setComponentEnabledSetting(componentName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				this.getPackageManager().setComponentEnabledSetting(componentName,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Attached to each new banner in onStart; every callback only hands a message to logMessage.
	 */
	private AdListener bannerAdListener = new AdListener() {
		@Override
		public void onAdClicked() {
			logMessage("SettingSpeak Ad clicked");
		}


		public void onAdClosed() {
			logMessage("Ad closed");
		}

		public void onAdFailed(int errorCode) {
			logMessage(String.format(Locale.ROOT, "SettingSpeak_Ad failed to load with error code %d.", errorCode));
		}

		public void onAdLeave() {
			logMessage("SettingSpeak Ad Leave");
		}

		public void onAdLoaded() {
			logMessage("SettingSpeak Ad loaded.");
		}

		public void onAdOpened() {
			logMessage(String.format("SettingSpeak Ad opened "));
		}
	};

	private void logMessage(String message) {
	}

	private String getVideoAdId() {
		return getString(R.string.video_ad_id);
	}

	/**
	 * Resolves the default engine's package from the secure setting and returns its app label:
	 * "unknown" if the setting is unset, "(unknown)" if the package is not installed, and a single
	 * space on any other exception.
	 */
	private String getTtsEngineName() {
		try {
			String engine = Settings.Secure.getString(getContentResolver(), "tts_default_synth");
			if (engine == null) {
				return "unknown";
			}
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = null;
			try {
				ai = pm.getApplicationInfo(engine, 0);
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			String label = (ai != null) ? (String) pm.getApplicationLabel(ai) : "(unknown)";
			return label;
		} catch (Exception e) {
			return " ";
		}
	}

	/**
	 * Of these callbacks, only onAdLoaded changes state, setting adLoaded when the interstitial is
	 * ready.
	 */
	private AdListener interstitialAdListener = new AdListener() {
		public void onAdClicked() {
			super.onAdClicked();
		}

		public void onAdClosed() {
			super.onAdClosed();
		}
		
		public void onAdFailed(int errorCode) {
		}

		public void onAdLoaded() {
			super.onAdLoaded();
			adLoaded = true;
		}

		public void onAdOpened() {
			super.onAdOpened();
		}
	};

	/**
	 * Runs once from onCreate, so the ad loads in the background and is ready to be shown by
	 * showInterstitialAd from onPause.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdId(getVideoAdId());
		interstitialAd.setAdListener(interstitialAdListener);
		AdParam adParam = new AdParam.Builder().build();
		interstitialAd.loadAd(adParam);
	}

	/**
	 * Must run before the theme is chosen and the views are filled. Defaults are theme 0, volume
	 * 1.0 with progress 10, the phrase from resources, and both switches off.
	 */
	private void loadPreferences() {
        android.content.SharedPreferences userPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			themeIndex = userPreference.getInt("mytheme", 0);
			volumeLevel = userPreference.getFloat("flvolumSpeech", 1.0f);
			volumeProgress = userPreference.getInt("volumSpeech", 10);
			speakText = userPreference.getString("textspeak", getString(R.string.speakset1));
			voiceCommandEnabled = userPreference.getBoolean("switchVolCom", false);
			trekEnabled = userPreference.getBoolean("speakTrek", false);
	}

	/**
	 * The null and loaded checks use a local copy of the field, while show is called on the field
	 * itself.
	 */
	private void showInterstitialAd() {
		InterstitialAd ad = interstitialAd;
		if (ad != null && ad.isLoaded()) {
			interstitialAd.show();
		} else {
			Toast.makeText(getApplicationContext(), "Ad did not load", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	loadPreferences();
	// Maps 0 to the dark theme, 1 to AppTheme, 2 to white and 3 to the remaining style; any other
	// value keeps the manifest theme. setTheme has to come before setContentView to affect the
	// layout.
	if (themeIndex != 0) {
		if (themeIndex != 1) {
			if (themeIndex == 2) {
				setTheme(R.style.AppThemeWhite);
			} else if (themeIndex == 3) {
				setTheme(R.style.AppThemeBleak);
			}
		} else {
			setTheme(R.style.AppTheme);
		}
	} else {
		setTheme(R.style.AppThemeDark);
	}
	setContentView(R.layout.setting_speak);
    adContainer = (FrameLayout) findViewById(R.id.speakadView);
	loadInterstitialAd();
	((Button) findViewById(R.id.btn_setting)).setOnClickListener(this);
	((Button) findViewById(R.id.btn_say_settingsp)).setOnClickListener(this);
	((LinearLayout) findViewById(R.id.tts)).setOnClickListener(this);
	((EditText) findViewById(R.id.text_settingsp)).setText(speakText);
	// A touch listener rather than a change listener, so the progress is read and saved during the
	// gesture itself.
	findViewById(R.id.seekBar1).setOnTouchListener(this);
	final Switch speakSwitch = (Switch) findViewById(R.id.switchVolice);
	speakSwitch.setChecked(voiceCommandEnabled);
	// Turning the switch on enables the component and starts a voice-command activity in a new
	// task, ignoring devices that have none. Turning it off only disables the component. The field
	// is persisted at the next savePreferences.
	speakSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				voiceCommandEnabled = true;
				setNoBtActivityEnabled(getApplicationContext(), true);
				try {
					Intent voiceCommandIntent = new Intent("android.intent.action.VOICE_COMMAND");
					voiceCommandIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(voiceCommandIntent);
				} catch (ActivityNotFoundException ignored) {
				}
			} else {
				voiceCommandEnabled = false;
				setNoBtActivityEnabled(getApplicationContext(), false);
			}
		}
	});
	Switch trekSwitch = (Switch) findViewById(R.id.switchTreak);
	trekSwitch.setChecked(trekEnabled);
	// Only updates the field; it is written to preferences by savePreferences.
	trekSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			trekEnabled = isChecked;
		}
	});
}

	@Override
	protected void onDestroy() {
		try {
			// bannerView is still null if onStart never ran; the catch absorbs that case.
			bannerView.destroy();
		} catch (Exception e) {
		}
		if (tts != null) {
			tts.shutdown();
		}
		super.onDestroy();
	}
	
	/**
	 * Saves volume and switch state only; the phrase is saved by the test button instead.
	 */
	protected void savePreferences(Context context)
	{
		android.content.SharedPreferences userPreference = PreferenceManager.getDefaultSharedPreferences(context);
		android.content.SharedPreferences.Editor editor = userPreference.edit();
		editor.putInt("volumSpeech", volumeProgress);
		// Float division keeps fractions, for example progress 7 gives 0.7 instead of 0.
		volumeLevel = ((float) volumeProgress / 10.0f);
		editor.putFloat("flvolumSpeech", volumeLevel);
		editor.putBoolean("switchVolCom", voiceCommandEnabled);
		editor.putBoolean("speakTrek", trekEnabled);
		editor.apply();
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		// The test button shows the marker bar, speaks the typed phrase on a new engine and stores
		// the phrase as the new "textspeak".
		if (view.getId() == R.id.btn_say_settingsp) {
			String text = ((EditText) findViewById(R.id.text_settingsp)).getText().toString();
			findViewById(R.id.markerBar).setVisibility(View.VISIBLE);
			pendingText = text;
	        try {
	        	// Each press shuts down the engine made by onResume or an earlier press and builds a
	        	// new one, whose callbacks act on that engine alone.
	        	if (tts != null) {
	        		tts.shutdown();
	        	}
	        	// The one-element array lets the anonymous callbacks, created inside the
	        	// constructor call, reach this very engine even after tts is reassigned.
	        	final TextToSpeech[] engine = new TextToSpeech[1];
	        	tts = engine[0] = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
	        		public void onInit(int status) {
	        			if (status == TextToSpeech.SUCCESS) {
	        			        Bundle params1 = new Bundle();
	        				params1.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeLevel);
	        					if (Build.VERSION.SDK_INT >= 21) {
	        						// Speaks the phrase plus a fixed " 50%", e.g. "Battery 50%",
	        						// flushing the queue at volumeLevel. Before API 21, the map
	        						// form plays on the alarm stream instead.
	        						engine[0].speak(pendingText + " 50%", TextToSpeech.QUEUE_FLUSH, params1, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
	        					} else {
	        						HashMap<String, String> params = new HashMap<String, String>();
	        						params.put("streamType", String.valueOf(android.media.AudioManager.STREAM_ALARM));
	        						params.put("utteranceId", "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
	        						engine[0].speak(pendingText + " 50%", TextToSpeech.QUEUE_FLUSH, params);
	        					}
	        					String lang = "" ;
	        					if (engine[0] != null) {
	        						Locale locale = engine[0].getLanguage();
	        						lang = (locale != null) ? locale.getDisplayLanguage() : " ";
	        					}
						
						String engineName = getTtsEngineName();
						
       		          ((TextView) findViewById(R.id.textTTS3)).setText(lang);
	        		  ((TextView) findViewById(R.id.textTTS1)).setText(engineName);
	        		  		        	
	        			}
	        			// On engine failure, the marker is hidden since no speech will start.
	        			if (status == TextToSpeech.ERROR) {
	        				findViewById(R.id.markerBar).setVisibility(View.GONE);
	        			}
	        		}
	        	});
	        	tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
	        		// Progress arrives on an engine thread, so the marker is hidden on the UI thread.
	        		public void onDone(String utteranceId) {
	        			runOnUiThread(() -> findViewById(R.id.markerBar).setVisibility(View.GONE));
	        			// The test engine speaks once and is then released, so a later press must
	        			// build a new one.
	        			engine[0].stop();
	        			engine[0].shutdown();
	        		}

	        		public void onError(String utteranceId) {
	        		}

	        		public void onStart(String utteranceId) {
	        			// Hiding the marker on start as well limits its visibility to the gap
	        			// between the press and the start of speech.
	        			runOnUiThread(() -> findViewById(R.id.markerBar).setVisibility(View.GONE));
	        		}
	        	});
	        	if (Build.VERSION.SDK_INT >= 21) {
	        		// Test speech plays as media, unlike the notification usage set in onResume.
	        		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
	        		tts.setAudioAttributes(attributes);
	        	}
	        } catch (Exception e) {
	        	findViewById(R.id.markerBar).setVisibility(View.GONE);
	        }
			// Runs whether or not engine setup threw, so the typed phrase is always stored.
			SharedPreferences userPreference = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor editor = userPreference.edit();
	        editor.putString("textspeak", text);
	        editor.apply();
		} else if (view.getId() == R.id.tts) {
			try {
			    // Opens a store details page for a speech engine; any failure to resolve the
			    // intent is ignored.
			    intent = new Intent("android.intent.action.VIEW");
        		intent.setData(Uri.parse("appmarket://details?id=com.google.android.tts"));
	        	startActivity(intent);
			} catch (Exception ignored) {
			}
		} else if (view.getId() == R.id.btn_setting) {
			try {
			    // Cleared before launching system TTS settings so the resulting onPause skips the
			    // interstitial.
			    showAdOnPause = false;
				intent = new Intent("com.android.settings.TTS_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	public void onPause() {
		// Settings are saved before the ad is shown, so they persist even if showing fails.
		savePreferences(this);
		super.onPause();
		try {
		    if (showAdOnPause) {
		        showInterstitialAd();
		    }
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the options menu and re-arms the pause ad each time the screen returns.
		invalidateOptionsMenu();
		showAdOnPause = true;
		try {
        	// The engine of the previous resume or test press is shut down before a new one is made.
        	if (tts != null) {
        		tts.shutdown();
        	}
        	// This engine is built only to read its language and the engine name into the two
        	// labels; it speaks nothing.
        	tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
        		public void onInit(int status) {
        			if (status == TextToSpeech.SUCCESS) {
        				String lang = "" ;
        					if (tts != null) {
        						Locale locale = tts.getLanguage();
        						lang = (null != locale) ? locale.getDisplayLanguage() : " ";
        					}
						
					String engineName = getTtsEngineName();
						
       		         ((TextView) findViewById(R.id.textTTS3)).setText(lang);
	        		 ((TextView) findViewById(R.id.textTTS1)).setText(engineName);
	        		  		        	
        			}
        			// On engine failure, the labels say so and "switchspeak" is stored as false.
        			if (status == TextToSpeech.ERROR) {
        				((TextView) findViewById(R.id.textTTS3)).setText("not support");
						((TextView) findViewById(R.id.textTTS1)).setText("Error");
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putBoolean("switchspeak", false);
						editor.apply();
        			}
        		}
        	});
        	if (Build.VERSION.SDK_INT >= 21) {
        		// Usage here is notification, whereas a test press switches to media usage.
        		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        		tts.setAudioAttributes(attributes);
        	}
        } catch (Exception e) {
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		((SeekBar) findViewById(R.id.seekBar1)).setProgress(volumeProgress);
		if (bannerView != null) {
		    // The previous banner is removed and destroyed so the container holds only one banner
		    // per start.
		    adContainer.removeView(bannerView);
			bannerView.destroy();
		}

		bannerView = new BannerView(getApplicationContext());
		bannerView.setAdId(getString(R.string.banner_ad_id));
		bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
		adContainer.addView(bannerView);
		AdParam adParam = new AdParam.Builder().build();
        bannerView.loadAd(adParam);
        // The listener is attached after loadAd, so callbacks fire only if loading has not yet
        // finished.
        bannerView.setAdListener(bannerAdListener);
	}


	@Override
	public boolean onTouch(View v, MotionEvent me) {
		// Other views fall through to false, leaving their touches to normal handling.
		if (v.getId() == R.id.seekBar1) {
			// The SeekBar handles the touch first, so the stored volume is where down, move or
			// release (which ends a tap inside the scroll view) put it.
			boolean handled = v.onTouchEvent(me);
			// Single | evaluates all three comparisons; any of down, move or up triggers a save,
			// so dragging writes preferences repeatedly.
			if ((me.getAction() == MotionEvent.ACTION_DOWN) | (me.getAction() == MotionEvent.ACTION_MOVE) | (me.getAction() == MotionEvent.ACTION_UP)) {
				volumeProgress = ((SeekBar) findViewById(R.id.seekBar1)).getProgress();
				savePreferences(getApplicationContext());
			}
			return handled;
		}
		return false;
	}
	
}
