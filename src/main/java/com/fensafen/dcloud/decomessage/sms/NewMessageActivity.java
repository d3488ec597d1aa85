/*
 * Runs the screen for writing and sending a new SMS. It has a destination field checked against
 * contacts, a message editor that can hold emoji content, a palette that takes turns with the soft
 * keyboard, and a send button. onCreate wires every listener, loads a quoted message or a stored
 * draft, and registers a receiver for the sent-result broadcast. Sending shows a progress dialog
 * that the user cannot cancel and passes the number and body to SMSSender. The receiver then
 * dismisses the dialog, marks the stored row sent or draft, opens the thread screen and finishes.
 * Pressing back while text is present stores a new draft row.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensafen.dcloud.decomessage.DecoMessageBaseActivity;
import com.fensafen.dcloud.decomessage.FirstDcloudLayout;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Gsm7bitUtil;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.DcloudContentData;
import com.fensafen.dcloud.sdk.DcloudPaletteData;
import com.fensafen.dcloud.sdk.DcloudTagData;
import com.fensafen.dcloud.sdk.EmojiEditText;
import com.fensafen.dcloud.sdk.EmojiPaletteTabView;
import com.fensafen.dcloud.sdk.EmojiPaletteView;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.ArrayList;
import java.util.List;

public class NewMessageActivity extends DecoMessageBaseActivity {

	/**
	 * Intent extra with quoted text that onCreate sets into the editor as HTML; unlike a loaded
	 * draft, this text is not escaped first.
	 */
	public static final String INTENT_KEY_QUOTE_MESSAGE = "intent_key_quote_message";
	/**
	 * Intent extra with the row id of a stored draft; only values above zero start SetDraftTask,
	 * and the default of -1 loads nothing.
	 */
	public static final String INTENT_KEY_DRAFT_ID = "intent_key_draft_id";

	/**
	 * Request code for the contacts picker; onActivityResult matches on it to read the chosen
	 * contact's phone numbers.
	 */
	private static final int REQUEST_CODE_PICK_CONTACTS_CONTRACT = 1;

	/**
	 * Handler message that opens the palette; it is posted 50 ms after the soft keyboard is
	 * hidden.
	 */
	private static final int MSG_SHOW_DCLOUD_PALETTE = 0;
	/**
	 * Handler message that turns text editing back on after a touch-up in the editor briefly
	 * turned it off.
	 */
	private static final int MSG_ENABLE_TEXT_EDITOR = 1;

	private EditText mEtDestination = null;
	private ImageButton mBtnDestination = null;
	private ImageButton mBtnQuick = null;
	private ImageButton mBtnChangeIme = null;
	private TextView mTvMessageLength = null;
	/**
	 * Message editor; its plain-text count and GSM 7-bit check set the length limit and the
	 * counter text.
	 */
	private ExEmojiEditText mEtMessage = null;
	private EmojiPaletteTabView mEmojiPaletteTabView = null;
	private EmojiPaletteView mEmojiPaletteView = null;
	private ImageButton mBtnSendMessage = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so send results are handled for the
	 * whole life of the activity, paused or not.
	 */
	private SMSSentReceiver mSMSSentReceiver = null;
	/**
	 * A new dialog is made for each send; while it is showing, further taps on send are ignored,
	 * and SMSSentReceiver dismisses it.
	 */
	private ProgressDialog mSendProgressDialog = null;
	/**
	 * One toast is kept and reused; cancelling it before showing it again stops repeated overflow
	 * warnings from queuing up one after another.
	 */
	private Toast mLengthOverToast = null;

	/**
	 * Errors from SMSSender become a short toast; runOnUiThread makes sure the toast is shown on
	 * the UI thread whatever thread reports the error.
	 */
	private SMSSender.OnSMSSenderListener mOnSMSSenderListener = new SMSSender.OnSMSSenderListener() {
		@Override
		public void onError(final String errMsg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(NewMessageActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	};

	/**
	 * Handler built with the default constructor while the activity is created, so it runs on the
	 * main thread's looper and can touch views directly.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			int msgType = msg.what;
			// Drops any other queued message with the same code, so several quick requests to open
			// the palette lead to a single run.
			removeMessages(msgType);
			switch (msgType) {
			case MSG_SHOW_DCLOUD_PALETTE:
				// Shows the tab strip and the palette together and selects the palette tab; the
				// toggle button switches to the keyboard icon so the next tap returns to the
				// keyboard.
				mEmojiPaletteTabView.setVisibility(View.VISIBLE);
				mEmojiPaletteView.setVisibility(View.VISIBLE);
				mEmojiPaletteTabView.changePaletteType(EmojiPaletteTabView.PALETTE_TYPE_PALETTE);
				mBtnChangeIme.setImageResource(R.drawable.icn_keyboad);
				// ////////////////////////////////////////////////////////////////
				// [DCloud SDK] 初回のDCloudパレット表示用のUIを表示する
				// ////////////////////////////////////////////////////////////////
				new FirstDcloudLayout(NewMessageActivity.this, mEmojiPaletteView);
				break;
			case MSG_ENABLE_TEXT_EDITOR:
				// Pairs with the setIsTextEditor(false) made on ACTION_UP in the editor's touch
				// listener; coming through the handler, it runs after that touch has been handled.
				mEtMessage.setIsTextEditor(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ライフサイクル：生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getName(), String.format("onCreate savedInstanceState=%s", savedInstanceState));
		super.onCreate(savedInstanceState);

		// The screen opens with the soft keyboard hidden, so the first tap on the toggle button
		// starts from a known state.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.new_sms_message);

		// Widget系取得
		mEtDestination = (EditText) findViewById(R.id.new_sms_message_edit_text_destination);
		mBtnDestination = (ImageButton) findViewById(R.id.new_sms_message_image_button_destination);
		mBtnChangeIme = (ImageButton) findViewById(R.id.sms_editor_image_button_chenge_ime);
		mBtnQuick = (ImageButton) findViewById(R.id.new_sms_message_image_button_quick);
		mTvMessageLength = (TextView) findViewById(R.id.sms_editor_text_view_message_length);
		mEtMessage = (ExEmojiEditText) findViewById(R.id.sms_editor_edit_text_message);
		mEmojiPaletteTabView = (EmojiPaletteTabView) findViewById(R.id.sms_editor_emoji_palette_tab_view);
		mEmojiPaletteView = (EmojiPaletteView) findViewById(R.id.sms_editor_emoji_palette_view);
		mBtnSendMessage = (ImageButton) findViewById(R.id.sms_editor_image_button_send_message);

		// Links the tab strip to the palette view it controls; this must happen before either is
		// shown.
		mEmojiPaletteTabView.setEmojiPaletteView(mEmojiPaletteView);

		///////////////////////////////////////////////////////////////////////////
		// リソースのセット
		///////////////////////////////////////////////////////////////////////////
		mBtnDestination.setImageResource(R.drawable.icn_header_address);

		///////////////////////////////////////////////////////////////////////////
		// リスナーの設置
		///////////////////////////////////////////////////////////////////////////
		// [:宛先：]
		mBtnDestination.setOnClickListener(new View.OnClickListener() {
			// Opens the system contacts picker; the chosen contact comes back in onActivityResult
			// under REQUEST_CODE_PICK_CONTACTS_CONTRACT.
			@Override
			public void onClick(View v) {
				Log.i(getClass().getName(), String.format("onClick v=%s", v));
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS_CONTRACT);
				mEtDestination.requestFocus();
			}
		});
		// The tag stores the raw number while the text can show a display form. On focus the raw
		// number from the tag is restored for editing. On blur the text is saved to the tag and,
		// if a contact matches, shown as "name <number>". For example, "0123" matching a contact
		// named Sam becomes "Sam <0123>" with the tag still "0123".
		mEtDestination.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(getClass().getName(), String.format("onFocusChange v=%s, hasFocus=%s", v, hasFocus));
				if (hasFocus) {
					// Before the field has ever lost focus the tag is null, and TextView shows
					// null text as empty.
					mEtDestination.setText((String) mEtDestination.getTag());
					if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
						// //////////////////////////////////////////////////////////////
						// [DCloud SDK] DCloudパレットを閉じる
						// //////////////////////////////////////////////////////////////
						mEmojiPaletteTabView.setVisibility(View.GONE);
						mEmojiPaletteView.setVisibility(View.GONE);
						mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
					}
				} else {
					String number = mEtDestination.getText().toString();
					mEtDestination.setTag(number);
					// An empty field is not looked up; with no match, or with a null cursor, the
					// typed number stays as it is. Only the first matching contact's name is used.
					if (0 < mEtDestination.length()) {
						Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
						Cursor cursor = getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String name = cursor.getString(0);
								mEtDestination.setText(String.format("%s <%s>", name, number));
							}
							cursor.close();
						}
					}
				}
			}
		});
		// [:定例:]
		mBtnQuick.setOnClickListener(new View.OnClickListener() {
			// Offers fixed phrases from R.array.fixed_form_menu; the chosen zero-based index goes
			// to insertFixedForm together with the editor.
			@Override
			public void onClick(View v) {
				Log.i(getClass().getName(), String.format("onClick v=%s", v));
				new AlertDialog.Builder(NewMessageActivity.this).setTitle(R.string.menu_fixed_form)
						.setItems(R.array.fixed_form_menu, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								insertFixedForm(mEtMessage, item);
							}
						}).show();
			}
		});
		// [:ｷｰﾎﾞｰﾄﾞ切り替え：]
		mBtnChangeIme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(getClass().getName(), String.format("onClick v=%s", v));
				// Without the DCloud app installed, only the install dialog is shown and the
				// palette stays as it is. With the app installed, each tap swaps between the
				// keyboard and the palette, and the visibility of the tab strip decides which way.
				if (!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
					// //////////////////////////////////////////////////////////////
					// [DCloud SDK] ダイアログを表示する
					// //////////////////////////////////////////////////////////////
					showInstallDialog(NewMessageActivity.this);
				} else {
					// DCloudパレット表示中の場合
					if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
						// Analyticsトラッキング
						tracker.trackEvent(getString(R.string.analytics_sms), "message_keyboard", "", 0);
						// //////////////////////////////////////////////////////////////
						// DCloudパレットをキーボードに切り替える
						// //////////////////////////////////////////////////////////////
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Opens the keyboard for the editor before hiding the palette, so the
						// input area never shows neither.
						inputMethodManager.showSoftInput(mEtMessage, 0);

						mEmojiPaletteTabView.setVisibility(View.GONE);
						mEmojiPaletteView.setVisibility(View.GONE);
						// ////////////////////////////////////////////////////////////////
						// [DCloud SDK] DCloudアイコンを配置する
						// ////////////////////////////////////////////////////////////////
						mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
					}
					// DCloudパレット非表示の場合
					else {
						// Analyticsトラッキング
						tracker.trackEvent(getString(R.string.analytics_sms), "message_decome", "", 0);
						// //////////////////////////////////////////////////////////////
						// キーボードをDCloudパレットに切り替える 
						// //////////////////////////////////////////////////////////////
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// hideSoftInputFromWindow needs a window token, taken from the focused
						// view, so it is skipped when nothing has focus.
						if (getCurrentFocus() != null) {
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						}
						// The palette is shown through the handler 50 ms later, not at once,
						// giving the keyboard time to close before the palette takes its place.
						mHandler.sendEmptyMessageDelayed(MSG_SHOW_DCLOUD_PALETTE, 50);
					}

					// ////////////////////////////////////////////////////////////////
					// [DCloud SDK] テキスト入力可能にする
					// ////////////////////////////////////////////////////////////////
					if (!mEtMessage.isFocused()) {
						mEtMessage.requestFocus();
						mEtMessage.setSelection(mEtMessage.getText().length());
					}
				}
			}
		});

		// [:本文[テキスト入力]:]
		// メッセージの最大文字数と入力可能文字数の設定
		boolean isGsm7bit = Gsm7bitUtil.isGsm7bitString(mEtMessage.getPlainText(false));
		// The limit is 135 when the whole plain text passes the GSM 7-bit check and 45 otherwise;
		// the counter reads "count/limit", for example "12/135".
		int limitCount = isGsm7bit ? 135 : 45;
		mTvMessageLength.setText(String.format("%d/%d", mEtMessage.getTextCurrentInputCount(), limitCount));
		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudパレット上の最大入力文字数を設定する
		// ////////////////////////////////////////////////////////////////
		mEtMessage.setTextLimit(limitCount);

		// 文字数カウント表示のON/OFF設定
		SMSSettings smsSettings = new SMSSettings();
		// INVISIBLE, not GONE, keeps the counter's space in the layout, so the editor row does not
		// shift when the setting changes.
		if (smsSettings.getRemainingCharactersDisplayed(this)) {
			mTvMessageLength.setVisibility(View.VISIBLE);
		} else {
			mTvMessageLength.setVisibility(View.INVISIBLE);
		}

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンのサイズをセットする
		// ////////////////////////////////////////////////////////////////
		mEtMessage.setScale(Utils.getDisplayScale(this, smsSettings));

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudパレット制御用イベントリスナー
		// ////////////////////////////////////////////////////////////////
		mEtMessage.setOnEmojiEditTextActionListener(new EmojiEditText.OnEmojiEditTextActionListener() {
			// Called by the editor when input would go past its limit; it shows the shared
			// overflow toast and returns false.
			@Override
			public boolean onInputSizeOver(int inputCharType) {
				Log.i(getClass().getName(), String.format("onInputSizeOver inputCharType=%s", inputCharType));
				if (mLengthOverToast == null) {
					mLengthOverToast = Toast.makeText(NewMessageActivity.this, R.string.common_toast_over_text_length,
							Toast.LENGTH_SHORT);
				} else {
					mLengthOverToast.cancel();
				}
				mLengthOverToast.show();
				return false;
			}

			// Recomputes the count and limit on every change, so adding one non-GSM character
			// lowers the limit from 135 to 45. Only non-GSM text over the limit is trimmed here;
			// GSM 7-bit text over 135 is left alone by this method.
			@Override
			public void onChangedText(int textInputType) {
				Log.i(getClass().getName(), String.format("onChangedText textInputType=%s", textInputType));
				int textLength = mEtMessage.getTextCurrentInputCount();
				// メッセージの最大文字数と入力可能文字数の設定
				boolean isGsm7bit = Gsm7bitUtil.isGsm7bitString(mEtMessage.getPlainText(false));
				int limitCount = isGsm7bit ? 135 : 45;

				// GSM 7bit以外で最大文字数を超える場合、文字数を調整する
				if (!isGsm7bit && limitCount < textLength) {
					// カーソルの位置を取得
					int selectionCursor = mEtMessage.getSelectionEnd();
					// setText replaces the content, so the cursor position is saved before the
					// loop and restored after it.
					if (mLengthOverToast == null) {
						mLengthOverToast = Toast.makeText(NewMessageActivity.this, R.string.common_toast_over_text_length,
								Toast.LENGTH_SHORT);
					} else {
						mLengthOverToast.cancel();
					}
					mLengthOverToast.show();

					// Removes one character at a time from the end of the text, wherever the
					// cursor is. The GSM check is repeated on each pass because removing a non-GSM
					// character can raise the limit again. For example, 46 characters whose only
					// non-GSM character is the last one become 45 GSM characters, the limit goes
					// to 135 and the loop stops.
					while (limitCount < textLength) {
						Editable editable = mEtMessage.getText();
						CharSequence newCs = editable.subSequence(0, editable.length() - 1);
						mEtMessage.setText(newCs);
						// 再カウント
						textLength = mEtMessage.getTextCurrentInputCount();
						// limitCount調整
						isGsm7bit = Gsm7bitUtil.isGsm7bitString(mEtMessage.getPlainText(false));
						limitCount = isGsm7bit ? 135 : 45;
					}
					// カーソルの位置を修正
					textLength = mEtMessage.getText().length();
					// Clamps the saved cursor to the shorter text; for example, a cursor at 47 in
					// text trimmed to 45 characters is placed at 45.
					if (textLength < selectionCursor) {
						selectionCursor = textLength;
					}
					mEtMessage.setSelection(selectionCursor);
				}
				// ////////////////////////////////////////////////////////////////
				// [DCloud SDK] DCloudパレット上の最大入力文字数を再設定する
				// ////////////////////////////////////////////////////////////////
				mEtMessage.setTextLimit(limitCount);

				// メッセージ文字数カウントを変更
				mTvMessageLength.setText(String.format("%d/%d", textLength, limitCount));
			}
		});

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudパレット制御用OnTouchListener
		// ////////////////////////////////////////////////////////////////
		mEtMessage.setOnTouchListener(new View.OnTouchListener() {
			// Acts only while the palette tab strip is visible. ACTION_DOWN shows the palette's
			// editor controller; ACTION_UP turns text editing off and queues
			// MSG_ENABLE_TEXT_EDITOR to turn it back on. Returning false lets the EditText still
			// handle the touch, for example to place the cursor.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(getClass().getName(), String.format("onTouch v=%s, event=%s", v, event));
				if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mEmojiPaletteView.getVisibility() == View.VISIBLE) {
							// ////////////////////////////////////////////////////////////////
							// [DCloud SDK] DCloudパレット エディターのコントローラーを表示
							// ////////////////////////////////////////////////////////////////
							mEmojiPaletteView.showEditorController();
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// ////////////////////////////////////////////////////////////////
						// [DCloud SDK] テキストエディターを一旦無効にする
						// ////////////////////////////////////////////////////////////////
						mEtMessage.setIsTextEditor(false);
						// ////////////////////////////////////////////////////////////////
						// [DCloud SDK] ハンドラー経由でテキスト入力可能に戻す
						// ////////////////////////////////////////////////////////////////
						mHandler.sendMessage(mHandler.obtainMessage(MSG_ENABLE_TEXT_EDITOR));
					}
				}
				return false;
			}
		});

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンの長押しを許可しない場合
		// ////////////////////////////////////////////////////////////////
		mEtMessage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(getClass().getName(), String.format("onLongClick v=%s", v));
				boolean ret = false;
				// Returning true uses up the long press, so while the palette is open the
				// EditText's own long-press selection does not start.
				if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
					ret = true; // DCloudパレット使用時はテキストエディターのロングクリックは無効とする
				}
				return ret;
			}
		});

		// Touches on the scroll view also bring up the editor controller while the palette is
		// visible; returning false lets scrolling go on as usual.
		findViewById(R.id.new_sms_message_scrollview).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEmojiPaletteView.getVisibility() == View.VISIBLE) {
					// ////////////////////////////////////////////////////////////////
					// [DCloud SDK] DCloudパレット エディターのコントローラーを表示（DCloudパレット使用時）
					// ////////////////////////////////////////////////////////////////
					mEmojiPaletteView.showEditorController();
				}
				return false;
			}
		});

		// [:送信:]
		mBtnSendMessage.setOnClickListener(new View.OnClickListener() {
			// Checks the destination first and then the body. An empty destination shows a toast;
			// an empty body does nothing. A send starts only when no progress dialog is showing,
			// which blocks double taps.
			@Override
			public void onClick(View v) {
				Log.i(getClass().getName(), String.format("onClick v=%s", v));
				// Analyticsトラッキング
				tracker.trackEvent(getString(R.string.analytics_sms), "message", "", 0);
				//// 宛先
				// While the field has focus it shows the raw number being edited; the tag is older.
				String number = mEtDestination.hasFocus() ? null : (String) mEtDestination.getTag();
				// Uses the visible text when the tag is empty or the field has focus. Picking a
				// contact sets only the text, then moves focus to the editor; the field's blur
				// handler then copies the picked number into the tag.
				if (TextUtils.isEmpty(number)) {
					number = mEtDestination.getText().toString();
				}
				//// 送信本文
				String contentsMessage = mEtMessage.getPlainText(false);

				// The body read above without image conversion is used only for this emptiness
				// check; the text actually sent is read again below with conversion on.
				if (TextUtils.isEmpty(number)) {
					// 無効な宛先か空文字
					Toast.makeText(NewMessageActivity.this, R.string.new_sms_message_destination_is_empty, Toast.LENGTH_SHORT).show();
				} else if (1 <= contentsMessage.length()) {
					// プログレスダイアログ非表示時のみ実行
					if (mSendProgressDialog == null || !mSendProgressDialog.isShowing()) {
						// ////////////////////////////////////////////////////////////////
						// [DCloud SDK] 送信時のプログレスダイアログの表示
						// ////////////////////////////////////////////////////////////////
						mSendProgressDialog = new ProgressDialog(NewMessageActivity.this);
						mSendProgressDialog.setMessage(getResources().getString(R.string.new_sms_message_sending_message));
						mSendProgressDialog.setIndeterminate(false);
						mSendProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mSendProgressDialog.setCancelable(false);
						mSendProgressDialog.show();

						// 送信文字列の取得（img変換）
						contentsMessage = mEtMessage.getPlainText(true);
						
						// SMS送信
						SMSSender smsSender = new SMSSender();
						// A new sender is made for each send; errors come back through
						// mOnSMSSenderListener, and the delivery result comes back through the
						// registered SMSSentReceiver broadcast.
						smsSender.sendShortMessage(NewMessageActivity.this, mSendProgressDialog, number, contentsMessage,
								mOnSMSSenderListener);
					}
				}
			}
		});

		// 絵文字パレットコントロール用設定
		mEmojiPaletteTabView.setOnEmojiPaletteTabViewActionListener(new EmojiPaletteTabView.OnEmojiPaletteTabViewActionListener() {
			// Every callback returns false. Only onButtonClick has an effect: for button types 0
			// to 3 it hides the soft keyboard and shows the palette view, and other types are only
			// logged.
			@Override
			public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode) {
				Log.i(getClass().getName(), "onIntentDcloudApp");
				return false;
			}

			@Override
			public boolean onPaletteTypeChange(int paletteType) {
				Log.i(getClass().getName(), String.format("onPaletteTypeChange paletteType=%d", paletteType));
				return false;
			}

			@Override
			public boolean onButtonLongClick(int buttonType) {
				Log.i(getClass().getName(), String.format("onButtonLongPress buttonType=%d", buttonType));
				return false;
			}

			@Override
			public boolean onButtonClick(int buttonType) {
				Log.i(getClass().getName(), String.format("onButtonClick buttonType=%d", buttonType));
				if (buttonType == 0 || buttonType == 2 || buttonType == 1 || buttonType == 3) {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
					mEmojiPaletteView.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンパレット制御用設定
		// ////////////////////////////////////////////////////////////////
		mEmojiPaletteView.setOnEmojiPaletteViewActionListener(new EmojiPaletteView.OnEmojiPaletteViewActionListener() {
			// Every callback returns false; only a content click changes anything, handing that
			// content to the message editor.
			@Override
			public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode) {
				Log.i(getClass().getName(), "onIntentDcloudApp");
				return false;
			}

			@Override
			public boolean onTagChange(DcloudTagData tadData) {
				Log.i(getClass().getName(), String.format("onTagChange tagId=%s, tagName=%s", tadData.id, tadData.name));
				return false;
			}

			@Override
			public boolean onPaletteChange(DcloudPaletteData paletteData) {
				Log.i(getClass().getName(), String.format("onPaletteChange paletteId=%s, paletteName=%s", paletteData.id, paletteData.name));
				return false;
			}

			@Override
			public boolean onContentsLongClick(DcloudContentData contentData) {
				Log.i(getClass().getName(),
						String.format("onContentsLongClick contentsId=%s, width=%d, height=%d", contentData.id, contentData.width, contentData.height));
				return false;
			}

			@Override
			public boolean onContentsClick(DcloudContentData contentData) {
				Log.i(getClass().getName(),
						String.format("onContentsClick contentsId=%s, width=%d, height=%d", contentData.id, contentData.width, contentData.height));
				// The editor's change listener then runs for the inserted content, so the counter
				// and limit update.
				mEtMessage.insertDContents(contentData);
				return false;
			}
		});
		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudパレットコントローラテキスト取得用設定
		// ////////////////////////////////////////////////////////////////
		mEmojiPaletteView.setEditor(mEtMessage);

		///////////////////////////////////////////////////////////////////////////
		// 引用 / ドラフトのデータがある場合はセット
		///////////////////////////////////////////////////////////////////////////
		String quoteMessage = getIntent().getStringExtra(INTENT_KEY_QUOTE_MESSAGE);
		// The quote is applied first, and the draft task runs after it. When both are present, the
		// draft's body replaces the quoted text once the task finishes.
		if (!TextUtils.isEmpty(quoteMessage)) {
			mEtMessage.setHtmlText(quoteMessage);
			mEtMessage.requestFocus();
		}
		long draftMsgId = getIntent().getLongExtra(INTENT_KEY_DRAFT_ID, -1);
		// Loading a draft deletes its stored row, so a draft is used up once opened; leaving again
		// with text stores a fresh row through onBackPressed.
		if (0 < draftMsgId) {
			SetDraftTask setDraftTask = new SetDraftTask();
			setDraftTask.execute(draftMsgId);
			mEtMessage.requestFocus();
		}

		///////////////////////////////////////////////////////////////////////////
		// 送信結果の受信
		///////////////////////////////////////////////////////////////////////////
		// 受信設定
		mSMSSentReceiver = new SMSSentReceiver();
		// Registered in onCreate and kept until onDestroy, so a result that arrives while the
		// screen is paused is still handled.
		registerReceiver(mSMSSentReceiver, new IntentFilter("com.fensafen.dcloud.decomessage.sms.SMS_SENT_ACTION"));

		///////////////////////////////////////////////////////////////////////////
		// 背景画像の描画
		///////////////////////////////////////////////////////////////////////////
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The background bitmap is cut to the display size, and the overriding draw always
		// stretches it over the rectangle from (0,0) to the display width and height, ignoring the
		// drawable's own bounds.
		final int dispW = display.getWidth();
		final int dispH = display.getHeight();
		final Bitmap bgBitmap = Utils.cutOutBitmap(this, dispW, dispH, 0, R.drawable.background_01);
		final Drawable bgDrawable = new BitmapDrawable(bgBitmap) {
			@Override
			public void draw(Canvas canvas) {
				Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
				Rect dest = new Rect(0, 0, dispW, dispH);
				canvas.drawBitmap(bgBitmap, src, dest, null);
			}
		};
		LinearLayout layout = (LinearLayout) findViewById(R.id.new_sms_message);
		layout.setBackgroundDrawable(bgDrawable);
	}

	/**
	 * ライフサイクル：再開
	 */
	@Override
	public void onResume() {
		// Each resume starts in keyboard mode, with the palette hidden and the DCloud icon on the
		// toggle button; icon animation runs only between onResume and onPause.
		Log.i(getClass().getName(), "onResume");
		super.onResume();
		// 絵文字パレット非表示
		mEmojiPaletteTabView.setVisibility(View.GONE);
		mEmojiPaletteView.setVisibility(View.GONE);
		mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンの動的表示を開始（onPauseで停止する）
		// ////////////////////////////////////////////////////////////////
		mEtMessage.startAnimation();

		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンパレットがインストールされていない場合にキーボードへ切り替える
		// ////////////////////////////////////////////////////////////////
		if (!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
			if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(mEtMessage, 0);

				mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
			}
		}
	}

	/**
	 * ライフサイクル：一時停止
	 */
	@Override
	public void onPause() {
		// Stops the editor animation started in onResume, so it runs only while the screen is in
		// the foreground.
		Log.i(getClass().getName(), "onPause");
		super.onPause();
		// ////////////////////////////////////////////////////////////////
		// [DCloud SDK] DCloudアイコンの動的表示を停止
		// ////////////////////////////////////////////////////////////////
		mEtMessage.stopAnimation();
	}

	/**
	 * ライフサイクル：破棄
	 */
	@Override
	public void onDestroy() {
		Log.i(getClass().getName(), "onDestroy");
		super.onDestroy();

		// 受信解除
		if (mSMSSentReceiver != null) {
			// The null check keeps unregisterReceiver from being called with no receiver if
			// onCreate stopped before registering it.
			unregisterReceiver(mSMSSentReceiver);
		}

		// IMEを破棄
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides any soft keyboard still tied to this window before the views are torn down.
		if (getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		cleanupView(findViewById(R.id.new_sms_message));
	}

	/**
	 * 戻るボタン有効時、戻るボタン押下時
	 */
	@Override
	public void onBackPressed() {
		Log.i(getClass().getName(), "onBackPressed");
		// The first back press closes an open palette and stays on the screen; only with the
		// palette closed does back store a draft and leave.
		if (mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
			// キーボードモードに変更
			mEmojiPaletteTabView.setVisibility(View.GONE);
			mEmojiPaletteView.setVisibility(View.GONE);
			mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
		} else {
			//// 宛先
			String number = mEtDestination.hasFocus() ? null : (String) mEtDestination.getTag();
			if (TextUtils.isEmpty(number)) {
				number = mEtDestination.getText().toString();
			}
			//// 送信本文
			String contentsMessage = mEtMessage.getPlainText(false);

			// 文字が入力されている場合のみ保存させる
			if (0 < mEtMessage.getTextCurrentInputCount()) {
				// A draft is stored whenever the message count is above zero, even with an empty
				// destination. Separators are removed, so "012-345" is stored as "012345".
				String destination = PhoneNumberUtils.stripSeparators(number);
				ContentValues initialValues = new ContentValues();
				// Stored as an outgoing message marked draft, read and undelivered; timestamp,
				// registered_date and last_updated each take their own current time.
				initialValues.put("message_type", ShortMessage.MESSAGE_TYPE_SEND);
				initialValues.put("destination", destination);
				initialValues.put("timestamp", System.currentTimeMillis());
				initialValues.put("message", contentsMessage);
				initialValues.put("delivered", 0);
				initialValues.put("draft", 1);
				initialValues.put("unread", 0);
				initialValues.put("protection", 0);
				initialValues.put("registered_date", System.currentTimeMillis());
				initialValues.put("last_updated", System.currentTimeMillis());
				initialValues.put("msg_convert", 0);
				getContentResolver().insert(ShortMessage.CONTENT_URI, initialValues);

				Toast.makeText(this, R.string.new_sms_message_toast_saved_to_draft, Toast.LENGTH_LONG).show();
				Intent data = new Intent();
				// RESULT_OK is set only when a draft was stored, so the caller sees it only in
				// that case.
				setResult(RESULT_OK, data);
			}
			super.onBackPressed();
		}
	}

	/**
	 * 遷移先アクティビティ結果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(getClass().getName(), String.format("onActivityResult requestCode=%d, resultCode=%d, intent=%s", requestCode, resultCode, intent));
		switch (requestCode) {
		case REQUEST_CODE_PICK_CONTACTS_CONTRACT:
			// Reads the picked contact's id and name from its first row, then queries every phone
			// row for that contact id using a bound parameter.
			if (resultCode == RESULT_OK) {
				String id = null;
				String name = null;
				String[] projection = { ContactsContract.Contacts._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(intent.getData(), projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						id = cursor.getString(0);
						name = cursor.getString(1);
					}
					cursor.close();
				}
				Log.d(getClass().getName(), String.format("id=%s, name=%s", id, name));

				// phone
				final List<String> phoneNumberArray = new ArrayList<String>();
				String[] phoneProjection = new String[] { ContactsContract.CommonDataKinds.Phone.DATA };
				StringBuilder selection = new StringBuilder();
				selection.append(ContactsContract.CommonDataKinds.Phone.CONTACT_ID).append(" = ? ");
				String[] selectionArgs = new String[] { id };
				cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, selection.toString(), selectionArgs, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						phoneNumberArray.add(cursor.getString(0));
						// The list is filled in cursor order starting at position 0, so the cursor
						// position indexes the number just added.
						Log.d(getClass().getName(), String.format("number=%s", phoneNumberArray.get(cursor.getPosition())));
					}
					cursor.close();
				}
				// No number shows an alert titled with the contact name. One number is placed in
				// the field directly. Several numbers open a chooser built from the same list, so
				// the index passed back maps straight to a number.
				switch (phoneNumberArray.size()) {
				case 0:
					AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					dlg.setTitle(name);
					dlg.setMessage(R.string.new_sms_message_phone_not_registered);
					dlg.setPositiveButton(R.string.common_message_ok, null);
					dlg.show();
					break;
				case 1:
					// Only the text is set here; moving focus to the editor next makes the
					// destination field lose focus, which stores this number in its tag and looks
					// up its name.
					mEtDestination.setText(phoneNumberArray.get(0));
					mEtMessage.requestFocus();
					break;
				default:
					AlertDialog.Builder dlg2 = new AlertDialog.Builder(this);
					dlg2.setTitle(name);
					dlg2.setItems(phoneNumberArray.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
							mEtDestination.setText(phoneNumberArray.get(which));
							mEtMessage.requestFocus();
						}
					});
					dlg2.show();
					break;
				}
			}
			break;
		case 4:
			// On RESULT_OK for request code 4, the counter visibility and the icon scale are read
			// again from SMSSettings.
			if (resultCode == RESULT_OK) {
				// 設定に変更があると戻ってくる

				// 文字数カウント表示のON/OFF設定
				SMSSettings smsSettings = new SMSSettings();
				if (smsSettings.getRemainingCharactersDisplayed(this)) {
					mTvMessageLength.setVisibility(View.VISIBLE);
				} else {
					mTvMessageLength.setVisibility(View.INVISIBLE);
				}

				// ////////////////////////////////////////////////////////////////
				// [DCloud SDK] DCloudアイコンのサイズを設定に合わせて変更
				// ////////////////////////////////////////////////////////////////
				mEtMessage.setScale(Utils.getDisplayScale(this, smsSettings));
				// The redraw makes icons already in the text appear at the new scale.
				mEtMessage.invalidate();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * オプションメニュー生成前イベント
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(getClass().getName(), String.format("onPrepareOptionsMenu menu=%s", menu));
		// Create, search and delete are turned off on this screen; returning true lets the menu
		// still be shown.
		menu.findItem(R.id.menu_create).setEnabled(false);
		menu.findItem(R.id.menu_search).setEnabled(false);
		menu.findItem(R.id.menu_delete).setEnabled(false);
		return true;
	}

	class SMSSentReceiver extends BroadcastReceiver {
		/**
		 * Inner class, so it can reach the activity's dialog, resolver and finish. It dismisses
		 * the dialog, looks up the row named by the intent_key_message_id extra, and sets that row
		 * sent or back to draft by the broadcast's result code. It then opens the thread screen
		 * for the row's destination and always finishes with RESULT_OK.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(getClass().getName(),
					String.format("onReceive context=%s, intent=%s, ResultCode=%d, Extras=%s", context, intent, getResultCode(), intent.getExtras()));
			// プログレスダイアログ停止
			if (mSendProgressDialog != null) {
				mSendProgressDialog.dismiss();
			}
			ShortMessage msg = null;
			// With no id extra the id is -1, which finds no row; msg stays null, so no row is
			// updated and no thread screen opens, but the activity still finishes.
			long msgId = intent.getLongExtra("intent_key_message_id", -1);
			Log.d(getClass().getName(), String.format("onReceive msgId=%d", msgId));
			Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msgId);
			Cursor cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = new ShortMessage(cursor);
				}
				cursor.close();
			}
			Log.d(getClass().getName(), String.format("onReceive msg=%s", msg));
			// getResultCode is the code set on the broadcast that was sent. RESULT_OK clears the
			// draft flag, and each listed SmsManager error sets it back to 1. Any other code shows
			// nothing and leaves the row unchanged.
			switch (getResultCode()) {
			// 成功
			case Activity.RESULT_OK:
				Toast.makeText(NewMessageActivity.this, R.string.sms_sender_completion, Toast.LENGTH_SHORT).show();
				if (null != msg) {
					// メッセージをドラフトからsentへ更新
					ContentValues sent = new ContentValues();
					sent.put("timestamp", System.currentTimeMillis());
					sent.put("draft", 0);
					sent.put("last_updated", System.currentTimeMillis());
					getContentResolver().update(uri, sent, null, null);
				}
				break;
			// 失敗
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			// A null PDU is treated like a generic failure: same toast, and the row is turned back
			// into a draft.
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(NewMessageActivity.this, R.string.sms_sender_generic_failure, Toast.LENGTH_LONG).show();
				// ============================================================
				// メッセージ復元
				// ============================================================
				if (null != msg) {
					// メッセージをドラフトに戻す
					ContentValues draft = new ContentValues();
					draft.put("timestamp", System.currentTimeMillis());
					draft.put("draft", 1);
					draft.put("last_updated", System.currentTimeMillis());
					getContentResolver().update(uri, draft, null, null);
				}
				break;
			// radio off
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(NewMessageActivity.this, R.string.sms_sender_radio_off, Toast.LENGTH_LONG).show();
				// ============================================================
				// メッセージ復元
				// ============================================================
				if (null != msg) {
					// メッセージをドラフトに戻す
					ContentValues draft = new ContentValues();
					draft.put("timestamp", System.currentTimeMillis());
					draft.put("draft", 1);
					draft.put("last_updated", System.currentTimeMillis());
					getContentResolver().update(uri, draft, null, null);
				}
				break;
			// no service
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(NewMessageActivity.this, R.string.sms_sender_no_service, Toast.LENGTH_LONG).show();
				// ============================================================
				// メッセージ復元
				// ============================================================
				if (null != msg) {
					// メッセージをドラフトに戻す
					ContentValues draft = new ContentValues();
					draft.put("timestamp", System.currentTimeMillis());
					draft.put("draft", 1);
					draft.put("last_updated", System.currentTimeMillis());
					getContentResolver().update(uri, draft, null, null);
				}
				break;
			// その他エラー
			default:
				break;
			}
			// Opens the conversation for the stored destination only when the row was found,
			// whatever the send result was.
			if (msg != null) {
				Intent i = new Intent(NewMessageActivity.this, SMSThreadActivity.class);
				i.putExtra("intent_key_destination", msg.destination);
				startActivity(i);
			}
			Intent data = new Intent();
			NewMessageActivity.this.setResult(RESULT_OK, data);
			// The screen closes after every sent-result broadcast, success or failure.
			finish();
		}
	}

	/**
	 * 既にDBに登録済みのメッセージドラフトをセット
	 */
	private class SetDraftTask extends AsyncTask<Long, Void, ShortMessage> {
		/**
		 * Runs off the UI thread: it reads the draft row by id and, if the row exists, deletes it,
		 * then returns the message; it returns null when no row matches.
		 */
		@Override
		protected ShortMessage doInBackground(Long... arg0) {
			Log.i(getClass().getName(), String.format("doInBackground arg0[0]=%d", arg0[0]));
			ShortMessage msg = null;
			Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, arg0[0]);
			Cursor cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = new ShortMessage(cursor);
				}
				cursor.close();
			}
			if (msg != null) {
				// DBからドラフトの削除
				Uri deleteUri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msg.id);
				getContentResolver().delete(deleteUri, null, null);
			}
			Log.i(getClass().getName(), String.format("doInBackground return=%s", msg));
			return msg;
		}

		@Override
		protected void onPostExecute(ShortMessage result) {
			Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
			// onPostExecute runs on the UI thread, so the views can be set directly; a null result
			// leaves the screen unchanged.
			if (result != null) {
				// == 宛先
				mEtDestination.setText(result.destination);
				// Setting the tag as well lets a send or back press use this number without the
				// field ever gaining focus.
				mEtDestination.setTag(result.destination);
				// メッセージ本文
				if (result.message != null && 0 < result.message.length()) {
					// エスケープ
					result.message = result.message.replaceAll("&", "&amp;");
					// Ampersands are escaped first, so the ampersand inside each new entity is not
					// escaped again; for example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
					result.message = result.message.replaceAll(">", "&gt;");
					result.message = result.message.replaceAll("<", "&lt;");
					result.message = result.message.replaceAll("\"", "&quot;");
					// 改行
					result.message = result.message.replaceAll("\r\n", "<br>");
					// CRLF pairs are replaced before single newlines, so "x\r\ny" becomes "x<br>y"
					// with one break and no stray carriage return.
					result.message = result.message.replaceAll("\n", "<br>");
				}
				// ////////////////////////////////////////////////////////////////
				// [DCloud SDK] エスケープ済みのテキストをHTMLとしてセットする
				// ////////////////////////////////////////////////////////////////
				mEtMessage.setHtmlText(result.message);
				// カーソル位置を末尾に設定
				mEtMessage.setSelection(mEtMessage.getText().length());
				mEtMessage.requestFocus();
				Intent data = new Intent();
				// RESULT_OK marks that a draft was loaded, and so deleted from storage, even if
				// the user then leaves without sending.
				setResult(RESULT_OK, data);
			}
		}
	}
}
