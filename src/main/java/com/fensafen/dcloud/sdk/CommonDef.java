/*
 * Package-private constants shared by the SDK: its own version, the minimum base-app versions, the
 * format of a ;D content ID, base-app package and activity names, login states, result and error
 * codes, view selectors, and a few device and text settings. All fields are static final, so any
 * value is fixed once the class loads.
 */
package com.fensafen.dcloud.sdk;

import android.os.Build;

import java.util.ArrayList;

class CommonDef {
	
    // DcloudSDK自体のバージョン
    public static final String LIB_VER_MAJOR = "1";
    public static final String LIB_VER_MINOR = "1";
    public static final String LIB_VER_REVISION = "1";
    
    // DcloudSDKが正常に動作するベースアプリのバージョン
    public static final String DCLOUD_SUPORTED_VERSION_OPENTHEDOOR = "1.1.1";
    public static final String DCLOUD_SUPORTED_VERSION_SYNC = "1.1.0";
    
	public static final String DCLOUD_BUNDLE_KEY = "allowDcloud";
	/**
	 * Matches an ID written as "[;D" followed by exactly 16 ASCII letters or digits and a closing
	 * "]"; group 1 captures only the 16 characters, so "[;D0123456789abcdef]" yields
	 * "0123456789abcdef".
	 */
	public static final String DCLOUD_ID_PATTERN = "\\[;D([0-9a-zA-Z]{16})\\]";
	/**
	 * Length of one full bracketed ID matched by DCLOUD_ID_PATTERN: 3 characters for "[;D", 16 for
	 * the body and 1 for "]", giving 20.
	 */
	public static final int DCLOUD_ID_FULL_LENGTH = 20;
	
	public static final String DCLOUD_TOP_CLASS_NAME = "com.fensafen.dcloud.baseapp.SplashActivity";
	public static final String DCLOUD_LOGIN_CLASS_NAME = "com.fensafen.dcloud.baseapp.LoginActivity";
	public static final String DCLOUD_PACKAGE_NAME = "com.fensafen.dcloud.baseapp";

    public static final int USER_PALETTE_NAME_LEN = 12;
    
    //ログインチェック時に帰るログインステータス
    public static final int DCLOUD_LOGINSTATE_NOT_LOGIN = 0;
    public static final int DCLOUD_LOGINSTATE_PAID = 1;
    public static final int DCLOUD_LOGINSTATE_FREE = 2;
    
    public static final int DCLOUD_OK = 1;
    
    //API実行のためのバージョンチェック結果
    public static final int DCLOUD_VERSION_OK = 1;
    public static final int DCLOUD_VERSION_NG = 2;
    
    //ApiError
    public static final int DCLOUD_ERROR_INVALID_TOKEN = -7;
    public static final int DCLOUD_ERROR_SYSTEM_MAINTENANCE = -5;
    public static final int DCLOUD_ERROR_API_AUTH_ERROR = -8;
    public static final int DCLOUD_ERROR_SERVER_ERROR = -9;
    
    //クライアントエラー
    public static final int DCLOUD_ERROR_NOT_CONNECT_BASEAPP = -100;
    public static final int DCLOUD_ERROR_PARAM_ERROR = -101;
    public static final int DCLOUD_ERROR_NOT_AUTH = -102;
    
    //ViewerActivityに渡すViewUriの値
    public static final int DCLOUD_VIEWURI_VAL_TOP = 2;
    public static final int DCLOUD_VIEWURI_VAL_PALETT = 3;
    public static final int DCLOUD_VIEWURI_VAL_REGISTER = 8;
    public static final int DCLOUD_VIEWURI_VAL_REGISTERINPUT = 9;
    public static final int DCLOUD_VIEWURI_VAL_LOGIN = 10;

	// ローカルキャッシュを有効にするパッケージ
	public static final ArrayList<String> ENABLE_LOCAL_CACHE_LIST = new ArrayList<String>() {
		{
			// The only package name placed in the local-cache list when the class loads.
			add("com.fensafen.dcloud.sdk.emojipalette");
		}
	};

	// AsyncTaskをシリアル実行するかどうか（SDKバージョンが12より大きい場合）
	public static final boolean ASYNC_TASK_EXEC_SERIAL = Integer.decode(
			Build.VERSION.SDK).intValue() > 12;

	// フォントサイズの倍率
	public static final float FONT_SCALE = 1f;

	// 無効文字（0xFFFC）
    public static final char SPACING_INVISIBLE_CHAR = 65532;
    /**
     * The same character as SPACING_INVISIBLE_CHAR (65532 is 0xFFFC), held as a one-character
     * String for string operations.
     */
    public static final String SPACING_INVISIBLE_TEXT = "\uFFFC";
}
