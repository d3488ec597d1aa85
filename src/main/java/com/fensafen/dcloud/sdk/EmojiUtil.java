/*
 * Static entry points for the Dcloud features. Most methods pass their work to the EmojiApiHelper
 * singleton with ID_LIBRARY as the library identifier, or to HostingMessage to build and split
 * hosting messages. isInstalledDcloudApp asks PackageManager whether the package
 * com.fensafen.dcloud.baseapp is installed, and loginDcloud starts that package's LoginActivity
 * for a result. EmojiUtil itself keeps only constants; any state lives in the helper.
 */
package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 絵文字パレット・ダークラウド機能を使用するUtilクラス<br>
 */

public class EmojiUtil {
	/**
	 * ダークラウドのログイン状態（未ログイン状態）<br>
	 */
	public final static int DCLOUD_LOGINSTATE_NOT_LOGIN = 0;
	/**
	 * ダークラウドのログイン状態（有料の購入済み）<br>
	 */
	public final static int DCLOUD_LOGINSTATE_PAID = 1;
	/**
	 * ダークラウドのログイン状態（無料の登録済み）<br>
	 */
	public final static int DCLOUD_LOGINSTATE_FREE = 2;
    /**
     * ダークラウドセットアップ完了リスナー<br>
     */
    public static interface OnDcloudEventListener {
        /**
         * ダークラウド利用セットアップ完了リスナー<br>
         * @param loginState ログイン状態（EmojiUtil#DCLOUD_LOGINSTATE_XXXで定義）<br>
         */
        public void onFinishStartDcloud(int loginState, boolean isManual, boolean flagFinish);
    }
    
	/**
	 * キーワード Login用リザルトコード<br>
	 */
	public final static String KEY_LOGIN_RESULT = "loginResult";
	/**
	 * ダークラウドダウンロードエラー（データなし）
	 */
	public final static int DCLOUD_ERROR_HOSTING_NODATA = -2;
	/**
	 * ダークラウドダウンロードエラー（ホスティング有効期限切れ）
	 */
	public final static int DCLOUD_ERROR_HOSTING_EXPIRE_DATE = -3;
	/**
	 * ダークラウドダウンロードエラー（利用量リミット超過）
	 */
	public final static int DCLOUD_ERROR_HOSTING_OVER_LIMIT = -4;
	/**
	 * ダークラウドダウンロードエラー（システムメンテナンス）
	 */
	public final static int DCLOUD_ERROR_SYSTEM_MAINTENANCE = -5;
	/**
	 * ダークラウドＳＤＫエラー（不正なトークン）
	 */
	public final static int DCLOUD_ERROR_INVALID_TOKEN = -7;
	/**
	 * ダークラウドＳＤＫエラー（API認証エラー）
	 */
	public final static int DCLOUD_ERROR_API_AUTH_ERROR = -8;
	/**
	 * ダークラウドＳＤＫエラー（サーバーエラー）
	 */
	public final static int DCLOUD_ERROR_SERVER_ERROR = -9;
	/**
	 * ダークラウドＳＤＫエラー（ダークラウドアプリ未接続）<br>
	 */
	public final static int DCLOUD_ERROR_NOT_CONNECT_DCLOUDAPP = -100;
    /**
	 * ダークラウドＳＤＫエラー（パラメータエラー）
	 */
	public final static int DCLOUD_ERROR_PARAM_ERROR = -101;
    /**
	 * ダークラウドＳＤＫエラー（未認証状態）
	 */
	public final static int DCLOUD_ERROR_NOT_AUTH = -102;
	/**
	 * ダークラウドＳＤＫ正常結果<br>
	 */
	public final static int DCLOUD_OK = 1;
    /**
     * ライブラリ識別子
     */
    static final String ID_LIBRARY = "com.fensafen.dcloud.sdk.emojiutil";

	
	/**
	 * ダークラウドアプリがインストールされているかどうかチェックする<br>
	 * <p>
	 * @param context コンテキスト<br>
	 * @return true:インストール済み false:未インストール<br>
	 */
    public static boolean isInstalledDcloudApp(Context context) {
        // Calling this check also gives the helper singleton the context, as a side effect.
        EmojiApiHelper helper = EmojiApiHelper.getInstance();
    	helper.setContext(context);
    	PackageManager pm = context.getPackageManager();
        boolean installed = false;
        // getApplicationInfo throws NameNotFoundException when the package is absent; the catch
        // leaves installed false.
        try{
          pm.getApplicationInfo("com.fensafen.dcloud.baseapp", 0);
          installed = true;
        } catch(PackageManager.NameNotFoundException e) {}

        return installed;
    }
    /**
     * ダークラウドセットアップ<br>
     * <p>
     * @param context コンテキスト<br>
     * @param APIToken アプリケーションID文字列<br>
     * @param eventListener コールバックリスナー<br>
     * @see EmojiUtil.OnDcloudEventListener
     */
    public static void startDcloud(Context context, String APIToken, OnDcloudEventListener eventListener){

        // The helper does all of the setup work and is the one that receives the listener.
        EmojiApiHelper helper = EmojiApiHelper.getInstance();
    	helper.startDcloud(context, APIToken, eventListener);
    }
    
    /**
     * ダークラウドログイン状態を取得する<br>
     * <p>
     * @return EmojiUtil.DCLOUD_LOGINSTATE_XXXで定義<br>
     */
    public static int getDcloudLoginState(){
        // Returns one of the DCLOUD_LOGINSTATE values, as read by the helper for ID_LIBRARY.
        int dcloudLoginState = EmojiApiHelper.getInstance().getDcloudLoginState(ID_LIBRARY);
         return dcloudLoginState;
    }

	/**
	 * ダークラウドログインを起動<br>
	 * <p>
	 * @param activity 呼び出し元Activity<br>
	 * @param REQUEST_CODE_LOGIN 結果取得用RequestCode<br>
	 */
	public static void loginDcloud(Activity activity, int REQUEST_CODE_LOGIN){
		// With a null activity nothing is started and no result will come back.
		if(activity != null) {
			Intent intent = new Intent();
			// Names the target by package and class; if that app is absent, startActivityForResult
			// throws ActivityNotFoundException, so isInstalledDcloudApp can be checked first.
			intent.setClassName("com.fensafen.dcloud.baseapp", "com.fensafen.dcloud.baseapp.LoginActivity");
			activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
	}
	
	/**
	 * ダークラウドログアウト<br>
	 * <p>
	 * @return true:成功 false:失敗<br>
	 */
	public static boolean logoutDcloud() {
		// Returns the helper's own success flag unchanged.
		return EmojiApiHelper.getInstance().logoutDcloud(ID_LIBRARY);
	}
	

	/**
	 * ダークラウド連携終了<br>
	 */
	public static void stopDcloud(){
		// Ends the link by asking the helper to disconnect from the Dcloud service.
		EmojiApiHelper helper = EmojiApiHelper.getInstance();
	    helper.disconnectDcloudService();
	}
	
   	/**
   	 * アップロードメッセージ文字列を作成<br>
   	 * @param APIToken アプリケーションID文字列<br>
   	 * @param inMessage 本文文字列<br>
   	 * @param outMessage アップロード用メッセージ<br>
   	 */
	public static int setDcloudMessage(String APIToken, String inMessage, StringBuilder outMessage) {
	    // Adds ID_LIBRARY so callers pass only the token; the built text goes into the caller's
	    // outMessage and the int result comes back unchanged.
	    return HostingMessage.setDcloudMessage(APIToken, ID_LIBRARY, inMessage, outMessage);
	}
	
    /**
	 * ホスティング取得メッセージ文字列を作成<br>
	 * @param APIKey アプリケーションID文字列<br>
	 * @param timeline 入力メッセージ<br>
	 * @param outMessage ダウンロード用メッセージ<br>
	 */
    public static int getDcloudMessage(String APIKey, String timeline, StringBuilder outMessage) {
	    // Works like setDcloudMessage, with timeline as the input and outMessage receiving the
	    // download message.
	    return HostingMessage.getDcloudMessage(APIKey, ID_LIBRARY, timeline, outMessage);
    }

	/**
	 * ホスティングメッセージを分割<br>
	 * <p>
	 * @param inMessage 分割する文字列<br>
	 * @param serverCode 分割結果（メッセージ）<br>
	 * @param timeline 分割結果（URL）<br>
	 */
  public static boolean splitDcloudMessage(String inMessage, StringBuilder serverCode, StringBuilder timeline) {
    // The caller supplies both builders; the two parts are written into them and the boolean
    // result is returned unchanged.
    return HostingMessage.splitDcloudMessage(inMessage, serverCode, timeline);
  }

  /**
   * ホスティングサーバのベースURL（ホスティングURLはこれとIDの10文字）<br>
   */
  public static String getHostingBaseUrl() {
    // Returns HostingMessage's base URL as is.
    return HostingMessage.getHostingBaseUrl();
  }

  /**
     * 絵文字パレットの内容を更新する<br>
     */
	public static void updatePaletteContents(){
		
		// Asks the helper to refresh palette contents for ID_LIBRARY.
		EmojiApiHelper helper = EmojiApiHelper.getInstance();
    	helper.updatePaletteContents(ID_LIBRARY);
		
	}

	
}
