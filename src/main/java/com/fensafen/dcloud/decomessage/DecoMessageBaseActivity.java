/*
 * Base activity for the messaging screens. It keeps an analytics tracker session across the
 * lifecycle, asks the application to start the Dcloud SDK on each resume, and lets the application
 * reset its state when the user leaves. It also provides the options menu (settings and an
 * "others" dialog), fixed-phrase insertion into an EmojiEditText from three resource arrays, an
 * install prompt for the Dcloud app, and a recursive helper that releases drawables and emoji
 * views from a view tree. insertFixedForm, showInstallDialog and cleanupView are the entry points
 * for subclasses; of the request codes, only REQUEST_CODE_SETTING is used here.
 */
package com.fensafen.dcloud.decomessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.fensafen.dcloud.decomessage.sms.NewMessageActivity;
import com.fensafen.dcloud.decomessage.sms.SMSSettingsActivity;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.DcloudContentData;
import com.fensafen.dcloud.sdk.EmojiEditText;
import com.fensafen.dcloud.sdk.EmojiTextView;

import java.util.Arrays;
import java.util.List;

public class DecoMessageBaseActivity extends Activity {
	/** 遷移元の画面からの戻り値の値（新しい&履歴変更からの遷移） */
	protected static final int REQUEST_CODE_NEW_MESSAGE = 1;
	/** 遷移元の画面からの戻り値の値（トーク履歴からの遷移） */
	protected static final int REQUEST_CODE_MESSAGE_THREAD = 2;
	/** 遷移元の画面からの戻り値の値（Intentで、ACTION_INSERTかACTION_EDITを呼ばれた場合）*/
	protected static final int REQUEST_CODE_INSERT_OR_EDIT_CONTENT = 3;
	/** 遷移元の画面からの戻り値の値（設定画面からの戻り） */
	protected static final int REQUEST_CODE_SETTING = 4;
	
	// Google Analytics
	public GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Google Analytics(トラッカーを開始)
		tracker = GoogleAnalyticsTracker.getInstance();
		// tracker is assigned here, and onResume, onPause, onDestroy and every analytics event
		// below dereference it.
		tracker.startNewSession(getString(R.string.analytics_cd), this);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * オプションメニューの処理
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("onCreateOptionsMenu menu=%s", menu));
		
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("onPrepareOptionsMenu menu=%s", menu));
		// Returning false keeps the options menu from being displayed, even though
		// onCreateOptionsMenu inflated it.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("onOptionsItemSelected item=%s", item));
		
		// result stays true for the two items handled here; any other item defers to the
		// superclass.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_seting:
			{
				// 設定画面を表示
				final Intent intent = new Intent(this, SMSSettingsActivity.class);
				// Started for a result, so onActivityResult receives the settings screen's return
				// under code 4.
				startActivityForResult(intent, REQUEST_CODE_SETTING);
				break;
			}
			case R.id.menu_other:
				// その他
				showOthersDialog();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("onOptionsItemSelected result=%s", result));
		return result;
	}
	
	
	@Override
	protected void onResume() {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				"onUserLeaveHint");
		// Google Analytics(画面遷移を記録)
		tracker.trackPageView("onResume_" + getClass().getCanonicalName());
		
		super.onResume();
		
		// DcloudSDKを起動する
		final DecoMessageApplication application = (DecoMessageApplication) getApplication();
		// Called on every resume. The application ignores the call while its SDK marker is set or
		// while the Dcloud app is not installed.
		application.startDcloud();
		
	}
	
	@Override
	protected void onPause() {
		// トラッキングデータを送信する
		tracker.dispatch();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// トラッカーを停止する
		tracker.stopSession();
		super.onDestroy();
	}


	
	/**
	 * ホームキーや他アプリ遷移により本アプリがバックグランドに回った際に呼ばれる
	 */
	@Override
	protected void onUserLeaveHint() {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				"onUserLeaveHint");
		super.onUserLeaveHint();
		
		final DecoMessageApplication application = (DecoMessageApplication) getApplication();
		// The application checks the running task list itself and resets the install-check and
		// update flags, and stops the SDK, only when another package is on top.
		application.clearInstallCheckedFlgIfBackGround();
	}
	

	/**
	 * 定型文挿入のボタンが押された場合の処理
	 * @param menuId 定型文挿入のボタン
	 */
	protected void insertFixedForm(final EmojiEditText emojiEditText, final int menuId) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("insertFixedForm emojiEditText=%s, menuId=%d", emojiEditText, menuId));
		
		// menuId 0 opens the decome list, 1 the kaomoji list and 2 the text list. Any other value
		// does nothing.
		switch(menuId) {
			case 0:
				_insertFixedFormDecome(emojiEditText);
				break;
			case 1:
				_insertFixedFormKaomoji(emojiEditText);
				break;
			case 2:
				_insertFixedFormText(emojiEditText);
				break;
			default:
				break;
		}
	}
	
	/**
	 * デコメ定型文挿入処理
	 */
	private void _insertFixedFormDecome(final EmojiEditText emojiEditText) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("_insertFixedFormDecome emojiEditText=%s", emojiEditText));
		// Google Analytics
		tracker.trackEvent(getString(R.string.analytics_header), "phrase_decome", "", 0);
		
		// リスト選択にAlertDialogを使う
		final String title = getResources().getString(R.string.menu_fixed_form_decome);
		final String[] fixedFormArrays = getResources().getStringArray(R.array.fixed_form_decome);
		final List<String> items = Arrays.asList(fixedFormArrays);
		
		final DecomeAdapter adapter = new DecomeAdapter(this, emojiEditText, items);
		
		// AlertDialog 表示
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		// No click listener is passed here. Each row sets its own handler in
		// DecomeAdapter.getView, which inserts the content and dismisses the dialog.
		dlg.setAdapter(adapter, null);
		
		// The shown dialog is handed to the adapter afterwards so a row click can dismiss it;
		// mDialog is null until this call.
		adapter.setDialog(dlg.show());
	}


	
	/**
	 * 顔文字挿入処理
	 */
	private void _insertFixedFormKaomoji(final EmojiEditText emojiEditText) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("_insertFixedFormKaomoji emojiEditText=%s", emojiEditText));
		// Google Analytics
		tracker.trackEvent(getString(R.string.analytics_header), "phrase_kaomoji", "", 0);
		
		// 顔文字の表示
		final String title = getResources().getString(R.string.menu_fixed_form_kaomoji);
		final String[] fixedFormArrays = getResources().getStringArray(R.array.fixed_form_kaomoji);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setItems(fixedFormArrays, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// which is the index of the tapped entry in the same array, so the raw string is
				// inserted as plain text. A setItems list dialog closes itself after the tap.
				emojiEditText.insertPlainText(fixedFormArrays[which]);
			}
		});
		
		dlg.show();
	}
	
	/**
	 * テキスト挿入処理
	 */
	private void _insertFixedFormText(final EmojiEditText emojiEditText) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("_insertFixedFormText emojiEditText=%s", emojiEditText));
		// Google Analytics
		tracker.trackEvent(getString(R.string.analytics_header), "phrase_text", "", 0);
		
		// テキストの表示
		final String title = getResources().getString(R.string.menu_fixed_form_text);
		final String[] fixedFormArrays = getResources().getStringArray(R.array.fixed_form_text);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setItems(fixedFormArrays, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Same pattern as the kaomoji list, but entries come from R.array.fixed_form_text.
				emojiEditText.insertPlainText(fixedFormArrays[which]);
			}
		});
		
		dlg.show();
	}
	
	/**
	 * その他ダイアログを表示し、どのメニューが選択されたかで処理を分ける
	 */
	private void showOthersDialog() {
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		
		dlg.setTitle(R.string.others_dialog_title);
		// which is the position in R.array.others_dialog_items. Positions 0 to 3 are handled, and
		// any other position does nothing.
		dlg.setItems(R.array.others_dialog_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				Log.i(getClass().getName(), 
						String.format("onClick dialog=%s, which=%d", dialog, which));
				
				switch(which) {
					case 0:	{
						// Google Analytics
						tracker.trackEvent(getString(R.string.analytics_others), "other_releaseNote", "", 0);
						
						final Uri uri = Uri.parse(getResources().getString(R.string.others_dialog_link_0));
						final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						break;
					}
					case 1:	{
						// Google Analytics
						tracker.trackEvent(getString(R.string.analytics_others), "other_friendIntro", "", 0);
						
						final String message = getResources().getString(R.string.others_introduce_deco_message);
						
						final Intent intent = new Intent(DecoMessageBaseActivity.this, NewMessageActivity.class);
						// The introduction text is passed to NewMessageActivity as an extra under
						// the key intent_key_quote_message.
						intent.putExtra("intent_key_quote_message", message);
						startActivity(intent);
						break;
					}
					case 2:	{
						// Google Analytics
						tracker.trackEvent(getString(R.string.analytics_others), "other_terms", "", 0);
						
						final AlertDialog.Builder dlgTermsofUse = new AlertDialog.Builder(DecoMessageBaseActivity.this);
						dlgTermsofUse.setTitle(R.string.agreement_dialog_title);
						
						final SimpleWebView swv = 
							new SimpleWebView(DecoMessageBaseActivity.this,
								getResources().getString(R.string.agreement_rules_url), null);
						
						dlgTermsofUse.setView(swv);
						dlgTermsofUse.setPositiveButton(R.string.common_message_ok, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// The web view is destroyed on OK and on cancel, so its resources
								// are released on both of those paths.
								swv.destroy();
							}
						});
						dlgTermsofUse.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								swv.destroy();
							}
						});
						dlgTermsofUse.show();
						break;
					}
					case 3: {
						// Google Analytics
						tracker.trackEvent(getString(R.string.analytics_others), "other_version", "", 0);
						
						// This local dlg shadows the outer builder and builds a separate
						// version-info dialog.
						final AlertDialog.Builder dlg = new AlertDialog.Builder(DecoMessageBaseActivity.this);
						dlg.setTitle(R.string.others_version_info_title);
						
						final String version = getResources().getString(R.string.others_version_info_message);
						final TextView tvVersion = new TextView(DecoMessageBaseActivity.this);
						// The version message resource is a format string, and its placeholder
						// receives the version name returned by Utils.getVersionName.
						tvVersion.setText(String.format(version, 
								Utils.getVersionName(getApplicationContext())));
						tvVersion.setCompoundDrawablesWithIntrinsicBounds(0, 
								R.drawable.ver_info_logo, 0, 0);
						tvVersion.setGravity(Gravity.CENTER);
						tvVersion.setTextColor(Color.WHITE);
						tvVersion.setTextSize(18);
						dlg.setView(tvVersion);
						dlg.setPositiveButton(R.string.common_message_ok, null);
						
						dlg.show();
						break;
					}
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * View が保持するリソースを解放する
	 */
	public void cleanupView(final View view) {
		Log.i(DecoMessageBaseActivity.this.getClass().getName(), 
				String.format("cleanupView view=%s", view));
		
		// The background is cleared for every view, including groups, before any type-specific
		// release.
		view.setBackgroundDrawable(null);
		// ImageButton is tested before ImageView because it is a subclass of ImageView. Only one
		// branch runs per view, so children are visited only when the view matches none of the
		// earlier types.
		if(view instanceof ImageButton) {
			final ImageButton imageButton = (ImageButton)view;
			imageButton.setImageDrawable(null);
		} else if(view instanceof ImageView) {
			final ImageView imageView = (ImageView)view;
			imageView.setImageDrawable(null);
		} else if(view instanceof EmojiTextView) {
			final EmojiTextView emojiTextView = (EmojiTextView)view;
			emojiTextView.destroy();
		} else if (view instanceof EmojiEditText) {
			final EmojiEditText emojiEditText = (EmojiEditText)view;
			emojiEditText.destroy();
		} else if(view instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup)view;
			// Recursion walks the whole subtree. The child count is read on each pass, so the loop
			// follows the group's current children.
			for(int ii = 0; ii < viewGroup.getChildCount(); ii++) {
				cleanupView(viewGroup.getChildAt(ii));
			}
		}
	}
	
	/**
	 * Dcloudのインストールチェック用ダイアログを表示する
	 * @param context
	 */
	protected void showInstallDialog(final Context context) {
		// The dialog is created but not shown yet, so the button handler below can cancel this
		// same instance.
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		final View v = getLayoutInflater().inflate(R.layout.dcloud_install_dialog, null);

		((Button)v.findViewById(R.id.install)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Google Analytics
				tracker.trackEvent(getString(R.string.analytics_sms), "message_install", "", 0);
				final Uri uri = Uri.parse(getResources().getString(R.string.others_dialog_link_3));
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				dlg.cancel();
			}
		});

		dlg.setTitle(getResources().getString(R.string.installcheck_title));
		dlg.setView(v);
		// The dialog is not cancelable, so back cannot dismiss it. The only control wired here is
		// the install button, which opens the others_dialog_link_3 URL and then cancels the
		// dialog.
		dlg.setCancelable(false);
		dlg.show();
	}
	
	
	/**
	 * デコメ定型文表示用のアダプタ
	 */
	class DecomeAdapter extends ArrayAdapter<String> {
		/**
		 * The editor that receives content when a row is tapped.
		 */
		private EmojiEditText mEditText = null;
		private List<String> mItems = null;
		private LayoutInflater mInflater = null;
		/**
		 * Set by setDialog after the dialog is shown. While it is null, a row click still inserts
		 * content but has nothing to dismiss.
		 */
		private Dialog mDialog = null;
		
		/**
		 *　コンストラクタ
		 * @param context
		 * @param editText
		 * @param items 表示データ
		 */
		public DecomeAdapter(final Context context, final EmojiEditText editText, final List<String> items) {
			// Resource id 0 is passed because getView inflates decome_adapter_row itself and never
			// uses the superclass's row layout.
			super(context, 0, items);
			mEditText = editText;
			mItems = items;
			
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * 定型文（デコメ）の行作成
		 */
		@Override
	    public View getView(final int position, final View convertView, final ViewGroup parent) {
			Log.i(DecomeAdapter.this.getClass().getName(), 
					String.format("getView position=%d, convertView=%s, parent=%s",
							position, convertView, parent));
			
			View view = convertView;
			// Recycled rows are reused as they are. Their text and click listener are overwritten
			// below only when the new item is non-empty.
			if (view == null) {
				view = mInflater.inflate(R.layout.decome_adapter_row, null);
			}
			Log.d(DecomeAdapter.this.getClass().getName(), 
					String.format("getView view=%s", view));
			
			final String item = mItems.get(position);
			Log.d(DecomeAdapter.this.getClass().getName(), 
					String.format("getView item=%s", item));
		    
			if (!TextUtils.isEmpty(item)) {
				final EmojiTextView tv = (EmojiTextView) view.findViewById(R.id.decomo_adapter_row_text);
				// データをDcloudトークンへ構築
				tv.setHtmlText(String.format("[;D%s]", item));
				// Content clicks inside the text are turned off, and the row's own listener below
				// handles taps.
				tv.setEnableContentsClick(false);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The raw item, not the bracketed token, is used to build the
						// DcloudContentData inserted into the editor.
						final DcloudContentData contentData = new DcloudContentData(item);
						mEditText.insertDContents(contentData);
						if(mDialog != null) {
							mDialog.dismiss();
						}
					}
				});
			}
			
			Log.i(DecomeAdapter.this.getClass().getName(), 
					String.format("getView view=%s", view));
		    return view;
	    }
		
		/**
		 * 列のクリック時に表示を消すダイアログを設定する
		 * @param dialog AlertDialog
		 */
		public void setDialog(final Dialog dialog) {
			mDialog = dialog;
		}
	}
	
}
