/*
 * Settings screen that loads the SMS preferences from XML, shows each list preference's chosen
 * entry as its summary, and reports preference changes as analytics events. The tracker session
 * opens in onCreate, logs a page view on each resume, sends queued events on pause and closes in
 * onDestroy. The change listener is registered in onResume and removed in onPause, so changes are
 * only handled while the screen is in the foreground.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fensafen.dcloud.decomessage.DecoMessageApplication;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.util.Log;

import java.util.Iterator;
import java.util.Map;

public class SMSSettingsActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	public GoogleAnalyticsTracker tracker; // Google Analytics tracker.
	
    @Override
    protected void onCreate(Bundle icicle) {
    	tracker = GoogleAnalyticsTracker.getInstance();
        // The tracker is assigned before anything else because onResume and onPause call it
        // without a null check.
        tracker.startNewSession(getString(R.string.analytics_cd), this);
        
        super.onCreate(icicle);
        
        //xmlの内容を設定する。
        addPreferencesFromResource(R.xml.sms_preferences);

        //サマリの現在値をリスト名の横に表示できるようにする
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // getAll returns only keys that already have a stored value, so a list preference that was
        // never saved gets no summary here.
        Map<String, ?> prefs = sp.getAll();

        Iterator keys = prefs.keySet().iterator();
        while(keys.hasNext()) {
        	// findPreference returns null for stored keys that are not on this screen, and the
        	// instanceof check then skips them.
        	Preference preference = findPreference((String) keys.next());

        	if (preference instanceof ListPreference) {
        		ListPreference listPreference = (ListPreference) preference;
        		listPreference.setSummary(listPreference.getEntry());
        	}

        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
        DecoMessageApplication mApplication = (DecoMessageApplication)this.getApplication();
        // Runs when the user leaves the screen, for example by pressing Home, but not when another
        // activity takes over.
        mApplication.clearInstallCheckedFlgIfBackGround();
    }

    @Override
    protected void onResume() 
    {
        tracker.trackPageView("onResume_" + getClass().getCanonicalName());

    	super.onResume();
        
        // サービス起動
        DecoMessageApplication mApplication = (DecoMessageApplication)this.getApplication();
        // Called on every resume, not just the first time the screen opens.
        mApplication.startDcloud();

        //前画面に戻した時にここに再度設定しなおさないと発動しないので注意！
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {    
    	// Sends the events queued by onSharedPreferenceChanged before the screen goes to the
    	// background.
    	tracker.dispatch();
		super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onDestroy() { 
        tracker.stopSession();
        super.onDestroy(); 
    }
    
    /**
     * OnSharedPreferenceChangeListener#onSharedPreferenceChanged 
     * To reflect the setting chared at "PreferenceActivity".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

    	Log.i(this.getClass().getName(), String.format("onSharedPreferenceChanged sharedPreferences=%s, key=%s", sharedPreferences, key));
    	
    	//Trrack Google Analtytics
        if (getString(R.string.preferences_read_receipt_key).equals(key)){
        	tracker.trackEvent(getString(R.string.analytics_pref), getString(R.string.preferences_read_receipt_key), "", 0);
        } else if (getString(R.string.preferences_receipt_notification_key).equals(key)){
        	tracker.trackEvent(getString(R.string.analytics_pref), getString(R.string.preferences_receipt_notification_key), "", 0);
        } else if (getString(R.string.preferences_remaining_characters_displayed_key).equals(key)){
        	tracker.trackEvent(getString(R.string.analytics_pref), getString(R.string.preferences_remaining_characters_displayed_key), "", 0);
        } else if (getString(R.string.preferences_display_method_key).equals(key)){
        	// If the key has no value, this returns "No Data", which matches none of "0", "1" or
        	// "2", so no event is sent.
        	String strKey = sharedPreferences.getString(key, "No Data");
        	if (strKey.equals("0")){
        		tracker.trackEvent(getString(R.string.analytics_pref), "preferences_display", "", 0);
        	} else if (strKey.equals("1")){
        		tracker.trackEvent(getString(R.string.analytics_pref), "preferences_display_img", "", 0);
        	} else if (strKey.equals("2")){
        		tracker.trackEvent(getString(R.string.analytics_pref), "preferences_display_img_thread", "", 0);
        	}
        }
	    
        Intent data = new Intent();
        // Set on every change, whichever key it was, so the caller gets RESULT_OK once any setting
        // has been edited.
        setResult(Activity.RESULT_OK, data);
        
        //更新された情報を表示
        Preference preference = findPreference(key);
        if(preference instanceof ListPreference){
            ListPreference listPreference = (ListPreference) preference;
            // getEntry already reflects the new value, so the summary shows the new choice
            // straight away.
            listPreference.setSummary(listPreference.getEntry()); 
        }
    }
}
