package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 絵文字パレットのタブ表示用View
 */

public class EmojiPaletteTabView extends LinearLayout {
    /** 自前パレットを示す */
    public static final int PALETTE_TYPE_PALETTE = 0;
    /** ダークラウドパレットを示す */
    public static final int PALETTE_TYPE_DCLOUD = 1;
    
    /** パレットボタン */
    public static final int BUTTON_TYPE_PALETTE = 0;
    /** ダークラウド未ログインボタン */
    public static final int BUTTON_TYPE_DCLOUD_NOT_LOGIN = 1;
    /** ダークラウド無料パレット */
    public static final int BUTTON_TYPE_DCLOUD_FREE = 2;
    /** ダークラウド有料パレット */
    public static final int BUTTON_TYPE_DCLOUD_PAID = 3;

    /**
     * OnEmojiPaletteTabViewActionListener
     * <p>
     * ボタン・タブの操作をActivity 等に通知するListenerインターフェース
     */
    public interface OnEmojiPaletteTabViewActionListener {
        /**
         * ボタンクリックのリスナー
         * @param buttonType ボタン種別(EmojiPaletteTabView#BUTTON_TYPE_XXXで定義)<br>
         */
        public boolean onButtonClick(int buttonType);
        /**
         * ボタン長押しのリスナー
         * @param buttonType ボタン種別(EmojiPaletteTabView#BUTTON_TYPE_XXXで定義)<br>
         */
        public boolean onButtonLongClick(int buttonType);
        /**
         * ダークラウドアプリ起動のリスナー
         * @param startActivityForResult 起動するActivity<br>
         * @param requestCodes 起動時のRequestCode<br>
         */
        public boolean onIntentDcloudApp(Activity[] startActivityForResult, Integer[] requestCodes);
        /**
         * タブのパレットタイプの変更を通知するリスナー
         * @param paletteType 変更後パレットタイプ(EmojiPaletteTabView#PALETTE_TYPE_XXXで定義)<br>
         */
        public boolean onPaletteTypeChange(int paletteType);
    }

    /**
     * コンストラクタ
     * <p>
     * @param context Context
     * @param defaultButtonHeight デフォルトボタンサイズ
     * @param buttonPadding 画像カスタマイズ用クラス
     */
    public EmojiPaletteTabView(Context context, int defaultButtonHeight, EmojiPalettePadding buttonPadding){
        // Only context is passed on. Layout params are not set here, unlike the Context-only
        // constructor.
        super(context);
    }

    public EmojiPaletteTabView(Context context){
        super(context);
        
	      // Zero width and height, so the view takes no space in a LinearLayout parent.
	      this.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }

    /**
     * AttributeSetコンストラクタ
     * @param context Context
     * @param attrs AttributeSet
     * 
     */
    public EmojiPaletteTabView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    /**
     * パレットタイプ変更
     * <p>
     * @param paletteType 変更するパレットタイプ(EmojiPaletteTabView#PALETTE_TYPE_XXXで定義)<br>
     */

    public void changePaletteType(int paletteType){
    }

    /**
     * Starts as PALETTE_TYPE_PALETTE. The field is public, so callers can read or assign it
     * directly.
     */
    public int mPaletteType = PALETTE_TYPE_PALETTE;
    
    /**
     * EmojiPaletteViewセット
     * <p>
     * @param emojiPalletteViews タブに結びつけるEmojiPaletteView<br>
     */
    public void setEmojiPaletteView(EmojiPaletteView emojiPalletteViews){
    } 
    
    /**
     * ＧＵＩリスナーセット
     * <p>
     * @see OnEmojiPaletteTabViewActionListener
     * @param listener OnEmojiPaletteTabViewActionListener
     */
    public void setOnEmojiPaletteTabViewActionListener(OnEmojiPaletteTabViewActionListener listener){
    }
    
    /**
     * ボタンイメージのセット
     * <p>
     * @param buttonType ボタン種別(EmojiPaletteTabView#BUTTON_TYPE_XXXで定義)<br>
     * @param resid リソースID<br>
     */
    public void setButtonImage(int buttonType, int resid){
    }
 
    /**
     * 破棄
     */
    public void destroy(){
    	
    }

    // 常に非表示として通知する
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The real visibility is discarded: super is always told GONE, whatever value was passed
        // in.
        super.onVisibilityChanged(changedView, android.view.View.GONE);
    }

}
