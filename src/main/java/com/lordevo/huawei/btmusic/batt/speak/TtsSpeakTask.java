/*
 * Speaks the saved phrase followed by a battery percentage on a fresh text-to-speech engine.
 * configure must supply the context and percent before execute. doInBackground then reads the
 * phrase and volume that the settings screen stores, builds the engine and registers listeners.
 * The init callback speaks the text, and the progress listener shuts the engine down once the
 * utterance ends or fails.
 */
package com.lordevo.huawei.btmusic.batt.speak;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.R;

import java.util.HashMap;

/**
 * 有声提示异步请求类
 */
public class TtsSpeakTask extends AsyncTask<Void, Void, Void> {
	
	private TextToSpeech tts;
	int percent;
	Context context;
	String text;
	public static boolean enabled = true;
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}


	@Override
    protected Void doInBackground(Void... params) {
    	
    	android.content.SharedPreferences userPreference = PreferenceManager.getDefaultSharedPreferences(context);
        final String savedText = userPreference.getString("textspeak", context.getString(R.string.speakset1));
        final float volume =  userPreference.getFloat("flvolumSpeech", 1.0f);
        text = "" ;
        // Builds the spoken text, e.g. phrase "Battery" with percent 80 gives "Battery 80%".
        text = savedText + " " + percent + '%';
        try {
        	// Speak using a text-to-speech instance, and add a listener that
        	// shuts it down when speaking completes.
        	tts = null;
        	// The engine initialises asynchronously, so speaking happens in onInit, not here.
        	tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
        		public void onInit(int status) {
        			if (status == TextToSpeech.SUCCESS) {
        				try {
        					Bundle params1 = new Bundle();
			        	    params1.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        					if (Build.VERSION.SDK_INT >= 21) {
        						tts.speak(text, TextToSpeech.QUEUE_FLUSH, params1, "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
        					} else {
        						HashMap<String, String> params = new HashMap<String, String>();
		        						params.put("utteranceId", "android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
        							tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        					}
        				} catch (Exception ignored) {
            				// If speaking with the volume bundle throws, API 21 and later retry
            				// without parameters at default volume; older versions stay silent.
            				if (Build.VERSION.SDK_INT >= 21) {
                				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,"android.speech.tts.TTS_QUEUE_PROCESSING_COMPLETED");
                			}
        				}
        			}
        		}
        	});
        	tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				// The same id is used on every path, so any completed or failed utterance releases
				// this task's engine.
				public void onDone(String utteranceId) {
					tts.stop();
					tts.shutdown();
				}
				
				public void onError(String utteranceId) {
					tts.stop();
					tts.shutdown();
				}
				
				public void onStart(String utteranceId) {	
				}
			});
        	if (Build.VERSION.SDK_INT >= 21) {
        		// Reminder speech plays with game usage, unlike the settings screen's engines.
        		AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        		tts.setAudioAttributes(attributes);
        	}
        } catch (Exception ignored) {
        	}
        
		return null;
    }
 
    @Override
    protected void onProgressUpdate(Void... values) {
    	super.onProgressUpdate(values);
    }
 
    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    }
    
    /**
     * Must be called before execute, because doInBackground dereferences context at once.
     */
    public void configure(Context context,int percent) {
    	this.context = context;
    	this.percent = percent;
    	try {
    		if (tts != null) {  
        		tts = null;	
        	}	
    	} catch (Exception ignored) {
    	}
    }

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
	}
}
