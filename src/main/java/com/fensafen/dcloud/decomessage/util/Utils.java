/*
 * Static helpers for formatting message times, reading the version name, scaling and cropping
 * bitmaps to the display, replacing codes in message text, computing scale factors from the window
 * width and a font setting, recording the app version the user agreed under, and checking for a
 * running service. The int resource and String path overloads of each bitmap helper decode first
 * and then hand off to the Bitmap overload, which returns null for a null bitmap.
 * checkAgreementVersionCode compares against the value setAgreementVersionCode stores, so it
 * returns true only after the store has run under the same version name.
 */
package com.fensafen.dcloud.decomessage.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.WindowManager;

import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.SMSSettings;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class Utils {
    public static final int CUT_OUT_POTIOSION_TOP = 0;
    /**
     * Key in the default SharedPreferences; the value is the version name at the time of
     * agreement.
     */
    private static final String AGREEMENT_VERSIONCODE_KEY = "agreement_version_code"; // 同意時のアプリバージョンを保存するキー

    /**
     * Shows only the short time when the timestamp falls on today's date in the local time zone,
     * and the medium date plus short time for any other day. The formats follow the device locale.
     */
    public static String getTimestamp(long timestampMillis) {
        Log.i("Utils", String.format("getTimestamp timestampMillis=%d", timestampMillis));
        
        // タイムスタンプの作成をする
        Time now = new Time();
        now.set(System.currentTimeMillis());
        Time time = new Time();
        time.set(timestampMillis);
        String timestamp;
        // Year, month and day are all compared, so a message from yesterday at the same hour still
        // shows its date.
        if (now.year == time.year && now.month == time.month && now.monthDay == time.monthDay) {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            Date date = new Date(timestampMillis);
            timestamp = dateFormat.format(date);
        }
        else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            Date date = new Date(timestampMillis);
            timestamp = dateFormat.format(date);
        }
        
        Log.i("Utils", String.format("getTimestamp timestamp=%s", timestamp));
        return timestamp;
    }
    
    public static String getVersionName(Context context) {
    	String ver = "";
    	try {
			// Returns "" if the package cannot be found; GET_ACTIVITIES also loads activity info,
			// which is not read here.
			ver = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	return ver;
    }
    
    /**
     * A resource that fails to decode gives null, which the Bitmap overload logs and returns.
     */
    public static final Bitmap resizeBitmap(Context context, int resourceId) {
        Log.i("Utils", String.format("resizeBitmap context=%s, resourceId=%d", context, resourceId));
        
    	/* 指定のリソースからBitmapを生成する */
    	Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
    	
    	/* リサイズする */
        Bitmap resizeBitmap = resizeBitmap(context, bitmap);
        return resizeBitmap;
    }    
    
    /**
     * A missing or unreadable file gives null from decodeFile, and that null is logged and
     * returned.
     */
    public static final Bitmap resizeBitmap(Context context, String pathName) {
        Log.i("Utils", String.format("resizeBitmap context=%s, pathName=%s", context, pathName));
        
        /* 指定のパスよりBitmapを生成する */
        Bitmap bitmap = BitmapFactory.decodeFile(pathName);
        
        /* リサイズする */
        Bitmap resizeBitmap = resizeBitmap(context, bitmap);
        return resizeBitmap;
    }
    
    /**
     * Leaves bitmaps narrower than the display as they are and scales wider ones to the display
     * width while keeping the aspect ratio. Example: 1440x960 on a 1080-pixel-wide display gives
     * scale 0.75 and a 1080x720 result.
     */
    public static final Bitmap resizeBitmap(Context context, Bitmap bitmap) {
        Log.i("Utils", String.format("resizeBitmap context=%s, bitmap=%s", context, bitmap));
        
    	Bitmap resizeBitmap;
    	if (bitmap == null) {
    	    Log.w("Utils", "Parameter is null.");
    	    resizeBitmap = null;
    	}
    	else {
        	/* 元のサイズを取得する */
        	int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Log.d("Utils", String.format("resizeBitmap Bitmap size width=%d, height=%d", bmpWidth, bmpHeight));
        	
            /*
             * 元画像が表示画像の幅よりも小さい場合はサイズを変更しない
             * それ以外はサイズを合わせる
             */
            WindowManager windowmanager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = windowmanager.getDefaultDisplay();
            int dispWidth = disp.getWidth();
            int dispHeight = disp.getHeight();
            Log.d("Utils", String.format("resizeBitmap Display size width=%d, height=%d", dispWidth, dispHeight));
            // A bitmap exactly as wide as the display takes the scaling branch with scale 1.0.
            if (bmpWidth < dispWidth) {
                resizeBitmap = bitmap;
                Log.d("Utils", String.format("resizeBitmap Resize Bitmap size width=%d, height=%d"
                                           , resizeBitmap.getWidth(), resizeBitmap.getHeight()));
            }
            else {
                // 表示するViewの横幅に合わせる
                float resizeScale = (float)dispWidth / bmpWidth;
                int resizeBitmapWidth = (int)((float)bmpWidth * resizeScale);
                int resizeBitmapHeight = (int)((float)bmpHeight * resizeScale);
                
                /* 指定BitmapからBitmapを生成させる */
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, resizeBitmapWidth, resizeBitmapHeight, true);
                
                Log.d("Utils", String.format("resizeBitmap Resize Bitmap size width=%d, height=%d, scale=%f"
                                           , resizeBitmap.getWidth(), resizeBitmap.getHeight(), resizeScale));
            }
            
            Log.i("Utils", String.format("resizeBitmap resizeBitmap=%s", resizeBitmap));
    	}
        
        return resizeBitmap;
    }
    
    public static final Bitmap cutOutBitmap(Context context, int width, int height, int cutOutPosition, int resourceId) {
        Log.i("Utils", String.format("cutOutBitmap context=%s, width=%d, height=%d, cutOutPosition=%d, resourceId=%d"
                                   , context, width, height, cutOutPosition, resourceId));
        
        /* 指定のリソースからBitmapを生成する */
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        
        /* 切り抜く */
        Bitmap cutOutBitmap = cutOutBitmap(context, width, height, cutOutPosition, bitmap);
        return cutOutBitmap;
    }
    
    public static final Bitmap cutOutBitmap(Context context, int width, int height, int cutOutPosition, String pathName) {
        Log.i("Utils", String.format("cutOutBitmap context=%s, width=%d, height=%d, cutOutPosition=%d, pathName=%s"
                                   , context, width, height, cutOutPosition, pathName));
        
        /* 指定のパスよりBitmapを生成する */
        Bitmap bitmap = BitmapFactory.decodeFile(pathName);
        
        /* 切り抜く */
        Bitmap cutOutBitmap = cutOutBitmap(context, width, height, cutOutPosition, bitmap);
        return cutOutBitmap;
    }
    
    /**
     * Crops the bitmap's top part, keeping its full width and a height that gives the requested
     * width-to-height ratio.
     */
    public static final Bitmap cutOutBitmap(Context context, int width, int height, int cutOutPosition, Bitmap bitmap) {
        Log.i("Utils", String.format("cutOutBitmap context=%s, width=%d, height=%d, cutOutPosition=%d, bitmap=%s"
                                   , context, width, height, cutOutPosition, bitmap));
        
        Bitmap cutOutBitmap;
        if (bitmap == null) {
            Log.w("Utils", "Parameter is null.");
            cutOutBitmap = null;
        }
        else  {
            /* 元のサイズを取得する */
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Log.d("Utils", String.format("cutOutBitmap Bitmap size width=%d, height=%d", bmpWidth, bmpHeight));
            
            /* 指定サイズと、上部を残して切り抜く */
            int cutOutWidth = bmpWidth;
            // Scales the requested height by bitmap width over requested width and caps it at the
            // bitmap height. Example: width 300, height 100 on a 900x1200 bitmap gives 300, so the
            // top 900x300 is kept; on a 900x200 bitmap the cap gives 200.
            int cutOutHeight = (int)((float)height * ((float)bmpWidth / (float)width));
            if (bmpHeight < cutOutHeight) {
                cutOutHeight = bmpHeight;
            }
            
            // Always starts at the top-left corner, whatever cutOutPosition holds.
            cutOutBitmap = Bitmap.createBitmap(bitmap, 0, 0, cutOutWidth, cutOutHeight);
            Log.i("Utils", String.format("cutOutBitmap cutOutBitmap=%s width=%d, height=%d"
                                       , cutOutBitmap, cutOutBitmap.getWidth(), cutOutBitmap.getHeight()));
        }
        
        return cutOutBitmap;
    }
    
    public static String replaceAllDcloudCode(String str){
        // Replaces each "[;" + 17 letters or digits + "]" with "=", so "a[;0123456789abcdefg]b"
        // becomes "a=b"; a shorter or longer code is left unchanged.
        return str.replaceAll("\\[;[0-9a-zA-Z]{17}\\]", "=");
    }
    
    public static float getDensity(Context context) {
        Resources res = context.getResources();
        float baseWidth = res.getDimension(R.dimen.base_window_width);
        float windowWidth = res.getDisplayMetrics().widthPixels;
        // Both values are in pixels, so a 1080-pixel window against a 360-pixel base dimension
        // gives 3.0.
        float density = windowWidth / baseWidth;
        return density;
    }
    
    /**
     * Font setting 0, 1 or 2 maps to 200, 150 or 128 percent, with any other value treated as 150;
     * that percentage times the window-to-base width ratio, divided by 100, is the scale. Example:
     * setting 2 with a ratio of 1.5 gives 128 × 1.5 / 100 = 1.92.
     */
    public static float getDisplayScale(Context context, SMSSettings settings){
        float scale;
        int textSize = settings.getTextFontSize(context);
        int density;
        switch(textSize){
            case 0:
                density = 200; // 大
                break;
            case 1:
                density = 150; // 中
                break;
            case 2:
                density = 128; // 小
                break;
            default:
                density = 150; // 中
                break;
        }
        // windowサイズに合わせた倍率計算
        Resources res = context.getResources();
        float baseWidth = res.getDimension(R.dimen.base_window_width);
        float windowWidth = res.getDisplayMetrics().widthPixels;
        float rate = windowWidth / baseWidth;
        
        scale = density * rate;
        scale /= 100;
        return scale;
    }
    
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            // Looks up by getPackageName(). If no installed package has that name, "" is
            // returned.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    /**
     * Returns true only when the stored string equals the current version name. A missing entry, a
     * changed version or any exception gives false; a null version name throws inside the
     * comparison and also ends in false.
     */
    public static boolean checkAgreementVersionCode(Context context) {
        boolean result = true;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String savedVersion = pref.getString(AGREEMENT_VERSIONCODE_KEY, "");
            String currentVersion = getAppVersion(context);
            if ((currentVersion != null || savedVersion != null)
                    && currentVersion.compareTo(savedVersion) == 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    public static void setAgreementVersionCode(Context context) {
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = pref.edit();
            String currentVersion = getAppVersion(context);
            // commit writes synchronously; any failure is only printed, so the next check returns
            // false again.
            prefsEditor.putString(AGREEMENT_VERSIONCODE_KEY, currentVersion).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Matches the fully qualified class name of each service ActivityManager reports and stops at
     * the first match; no match gives false.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        boolean result = false;
        // check service
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClassName.equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }
    
}
