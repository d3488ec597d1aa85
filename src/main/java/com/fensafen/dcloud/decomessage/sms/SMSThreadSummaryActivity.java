/*
 * Shows the user's SMS conversations as a list of summary rows and acts on them.
 * LoadThreadSummaryTask reads the summary provider off the UI thread and refills
 * mThreadSummaryList in place, and ThreadSummaryAdapter draws that same list. A ContentObserver on
 * the message provider starts a quiet reload whenever messages change. The title bar's search
 * button swaps in a search bar whose query runs SearchThreadTask and shows matches in a dialog.
 * Long-pressing a row opens delete, reply, quote, dial or add-contact actions. Child screens use
 * request codes 1, 2 and 3, and onActivityResult reloads the list only for 3.
 */
package com.fensafen.dcloud.decomessage.sms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.fensafen.dcloud.decomessage.DecoMessageApplication;
import com.fensafen.dcloud.decomessage.DecoMessageBaseActivity;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.sms.provider.SummaryShortMessage;
import com.fensafen.dcloud.decomessage.sms.provider.SyncSmsDb;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.EmojiTextView;
import com.fensafen.dcloud.sdk.EmojiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * SMSスレッドサマリーActivity
 */
public class SMSThreadSummaryActivity extends DecoMessageBaseActivity {
    /**
     * Default-preferences key that records whether the first-run guide dialog has been shown.
     * onWindowFocusChanged reads it as false when missing, sets it to true, then shows the dialog.
     */
    final static private String                          
                                     PREFERENCE_KEY_INITIALIZED_SMS = "preference_key_initialized_sms";
    
    /**
     * The title bar and the search bar take turns on screen: the search button hides the title bar
     * and shows the search bar, and onBackPressed reverses that.
     */
    private FrameLayout              mTitlebar                      = null; 
    private TextView                 mTvTitle                       = null;
    private ImageButton              mBtnShowSearchbar              = null;
    private ImageButton              mBtnCreate                     = null;
    private LinearLayout             mSearchber                     = null;
    private EditText                 mEtSearch                      = null;
    private ImageButton              mBtnSearch                     = null;
    private ListView                 mLvThreadSummary               = null;
    /**
     * Progress dialog for the list load only. LoadThreadSummaryTask creates it once and reuses it,
     * and onDestroy dismisses it if it is still showing. The delete and search tasks declare their
     * own field with this name, so their dialogs never touch this one.
     */
    private ProgressDialog           mProgressDialog                = null;
    
    /**
     * This exact list instance is handed to ThreadSummaryAdapter. Reloads must clear and refill it
     * rather than assign a new list, or the adapter would keep drawing the old one.
     */
    List<SummaryShortMessage>        mThreadSummaryList             = null;
    ThreadSummaryAdapter             mThreadSummaryAdapter          = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads stop once the activity is
     * destroyed.
     */
    ContentObserver                  mContentObserver               = null;
    
    // ------------------------------------------------------------------------------------------------------------?
    // Override
    // ------------------------------------------------------------------------------------------------------------?
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getName(), String.format("onCreate savedInstanceState=%s", savedInstanceState));
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens, even though the layout holds a
        // search EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // 各種部品作成
        setContentView(R.layout.sms_thread_summary);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The title bar and search bar are inflated separately and added to the window's content
        // view in addition to the main layout. The findViewById calls below can only find their
        // widgets after both of these addContentView calls.
        addContentView(inflater.inflate(R.layout.sms_titlebar, null), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(inflater.inflate(R.layout.sms_searchbar, null), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitlebar               = (FrameLayout)this.findViewById(R.id.sms_titlebar);
        mTvTitle                = (TextView)this.findViewById(R.id.sms_titlebar_text_view);
        mBtnShowSearchbar       = (ImageButton)this.findViewById(R.id.sms_titlebar_image_button_left);
        mBtnCreate              = (ImageButton)this.findViewById(R.id.sms_titlebar_image_button_right);
        mSearchber              = (LinearLayout)this.findViewById(R.id.sms_searchbar);
        mEtSearch               = (EditText)this.findViewById(R.id.sms_searchbar_edit_text);
        mBtnSearch              = (ImageButton)this.findViewById(R.id.sms_searchbar_image_button);
        mLvThreadSummary        = (ListView)this.findViewById(R.id.sms_thread_summary_list_view);

        // 各種部品を設定
        mTitlebar.setVisibility(View.VISIBLE);
        Resources resources = this.getResources();
        // The title text is a single space whose one character is covered by an ImageSpan of the
        // logo. setBounds is needed because a Drawable's bounds start empty, and an ImageSpan with
        // empty bounds would draw nothing.
        SpannableStringBuilder title = new SpannableStringBuilder(" ");
        Drawable titleDrawable = resources.getDrawable(R.drawable.header_logo);
        titleDrawable.setBounds(0, 0, titleDrawable.getIntrinsicWidth(), titleDrawable.getIntrinsicHeight());
        title.setSpan(new ImageSpan(titleDrawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvTitle.setText(title);
        mBtnCreate.setImageResource(R.drawable.icn_header_creating);
        // Opens the new-message screen with request code 1. On return, onActivityResult only
        // refreshes the font scale for that code, so any new message reaches the list through the
        // content observer.
        mBtnCreate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                
                // [ANALYTICS]
                tracker.trackEvent(getString(R.string.analytics_header), "header_create", "", 0);

                Intent intent = new Intent(SMSThreadSummaryActivity.this, NewMessageActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        mBtnShowSearchbar.setImageResource(R.drawable.icn_header_search);
        // Besides switching the bars, this focuses the search field and asks for the keyboard, so
        // the user can type straight away.
        mBtnShowSearchbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                
                // [ANALYTICS]
                tracker.trackEvent(getString(R.string.analytics_header), "header_search", "", 0);
                
                // タイトルバーを非表示＆サーチバーを表示に変更し、入力イベントを発生させる
                mTitlebar.setVisibility(View.GONE);
                mSearchber.setVisibility(View.VISIBLE);
                mEtSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager)SMSThreadSummaryActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        mSearchber.setVisibility(View.GONE);
        // The keyboard's search action is routed through mBtnSearch.performClick(), so both ways
        // of searching share the empty-word check. Any other action returns false and is left to
        // default handling.
        mEtSearch.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(getClass().getName(), String.format("onEditorAction v=%s, actionId=%d, event=%s", v, actionId, event));
                boolean result = false;
                switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH: // 検索ボタン押下
                    
                    // 検索イベントを発生させる
                    mBtnSearch.performClick();
                    result = true;
                    break;
                }
                return result;
            }
        });
        mBtnSearch.setImageResource(R.drawable.icn_header_search);
        mBtnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                // An empty query only shows a toast. Otherwise the word goes to the task twice:
                // the constructor copy is used for the progress and result dialog texts, and the
                // execute argument is used for the provider query.
                String word = mEtSearch.getText().toString();
                if (TextUtils.isEmpty(word)) {
                    Log.w(getClass().getName(), "Search word is null.");
                    Toast.makeText(getApplicationContext(), R.string.sms_thread_summary_search_edit_text_empty, Toast.LENGTH_LONG).show();
                } else {
                    SearchThreadTask task = new SearchThreadTask(word);
                    task.execute(word);
                }
            }
        });

        // 画像リサイズ（Divider用）
        Bitmap bitmap = Utils.resizeBitmap(this, R.drawable.line);
        Log.d(getClass().getName(), String.format("Divider bitmap width=%d,height=%d", bitmap.getWidth(), bitmap.getHeight()));
        mLvThreadSummary.setDivider(new BitmapDrawable(bitmap));
        mLvThreadSummary.setDividerHeight(bitmap.getHeight());

        // 新規メッセージ作成部品を追加
        LinearLayout threadSummaryHeader = (LinearLayout)inflater.inflate(R.layout.sms_thread_summary_header, null);
        mLvThreadSummary.addHeaderView(threadSummaryHeader);
        threadSummaryHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                
                // [ANALYTICS]
                tracker.trackEvent(getString(R.string.analytics_list), "list_create", "", 0);
                
                // 新規メッセージ画面を表示
                Intent intent = new Intent(SMSThreadSummaryActivity.this , NewMessageActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        
        // サマリー情報表示準備
        mThreadSummaryList = new ArrayList<SummaryShortMessage>();
        mThreadSummaryAdapter = new ThreadSummaryAdapter(mThreadSummaryList);
        mLvThreadSummary.setAdapter(mThreadSummaryAdapter);

        // メッセージList変更通知受け取り準備
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.i(getClass().getName(), String.format("onChange selfChange=%s", selfChange));
                super.onChange(selfChange);
              
                // リストを更新
                LoadThreadSummaryTask task = new LoadThreadSummaryTask(false);
                task.execute();
            }
        };
        // With notifyForDescendants true, changes reported on URIs below ShortMessage.CONTENT_URI,
        // such as single-message URIs, also trigger a reload.
        getContentResolver().registerContentObserver(ShortMessage.CONTENT_URI, true, mContentObserver);

        // サマリデータ読み出し
        LoadThreadSummaryTask task = new LoadThreadSummaryTask(true);
        task.execute();
        
        // 背景設定
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        final int dispW = display.getWidth();
        final int dispH = display.getHeight();
        final Bitmap bgBitmap = Utils.cutOutBitmap(this, dispW, dispH, 0, R.drawable.background_02);
        Drawable bgDrawable = new BitmapDrawable(bgBitmap) {
           @Override
           public void draw(Canvas canvas) {
                final Rect src = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
                final Rect dest = new Rect(0, 0, dispW, dispH);
                canvas.drawBitmap(bgBitmap, src, dest, null);
            }
        };
        LinearLayout llTop = (LinearLayout)this.findViewById(R.id.sms_thread_summary);
        llTop.setBackgroundDrawable(bgDrawable);
    }
    
    @Override
    protected void onResume() {
        // When EmojiUtil reports the companion app as not installed, the install dialog is shown,
        // and a flag on the application object is set. Later resumes skip the dialog for as long
        // as isInstallCheckShowed returns true.
        Log.i(getClass().getName(), "onResume");
        super.onResume();

        // デコメアプリチェック
        if (false == EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
            DecoMessageApplication app = (DecoMessageApplication)getApplication();
            if (false == app.isInstallCheckShowed()) {
                showInstallDialog(this);
                app.setInstallCheckedFlg();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Closes the load dialog so it does not outlive its window, and unregisters the observer
        // so no reload tasks start after destruction.
        Log.i(getClass().getName(), "onDestroy");
        super.onDestroy();
        
        // プログレス表示（読み込み中）が出ていたら閉じる
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        
        // メッセージList変更通知解除
        if (null != mContentObserver) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        
        cleanupView(findViewById(R.id.sms_thread_summary));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 3 comes from the long-press "add to contacts" action. The list is reloaded so
      // rows are rebuilt and can show a name added there. Every other code, including 1 and 2,
      // only re-reads the font scale. resultCode and data are not used.
      Log.i(getClass().getName(), String.format("onActivityResult requestCode=%d, resultCode=%d, data=%s", 
              requestCode, resultCode, data));
        switch (requestCode) {
        case 3:
            // リスト更新
            LoadThreadSummaryTask task = new LoadThreadSummaryTask(false);
            task.execute();
            break;
            
        default:
            // フォントサイズ設定を取得
            SMSSettings smsSetting = new SMSSettings();
            // The new scale is stored in the adapter for rows bound later. Rows already on screen
            // are updated directly in the loop below, because notifyDataSetChanged is not called
            // on this path.
            float scale = Utils.getDisplayScale(this, smsSetting);
            mThreadSummaryAdapter.setDisplayScale(scale);
            
            // リスト内を再描画
            int count = mLvThreadSummary.getChildCount();
            // getChildCount covers only the views currently attached, including the header. Rows
            // scrolled off screen pick up the scale when getView next binds them.
            for (int i = 0; i < count; i++) {
                EmojiTextView etv = (EmojiTextView)((LinearLayout)mLvThreadSummary.getChildAt(i)).findViewById(R.id.sms_thread_summray_message);
                if (null != etv) {
                    etv.setScale(scale);
                }
            }
            break;
        }
    }    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The guide dialog appears the first time the window gains focus while the preference is
        // false. The flag is committed before the dialog is shown, so it is not shown again even
        // if the dialog is closed without OK.
        Log.i(getClass().getName(), String.format("onWindowFocusChanged hasFocus=%s", hasFocus));
        super.onWindowFocusChanged(hasFocus);
        
        // 案内メッセージ表示
        if (hasFocus) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean initializedSMS = preferences.getBoolean(PREFERENCE_KEY_INITIALIZED_SMS, false);
            if (false == initializedSMS) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(PREFERENCE_KEY_INITIALIZED_SMS, true);
                editor.commit();
                
                AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
                dlg.setTitle(R.string.sms_thread_summary_initialized_dialog_title);
                dlg.setMessage(R.string.sms_thread_summary_initialized_dialog_message);
                dlg.setPositiveButton(R.string.common_message_ok, null);
                dlg.show();
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        Log.i(getClass().getName(), "onBackPressed");
        // While the search bar is visible, Back restores the title bar and clears the query
        // instead of leaving the screen.
        if (View.VISIBLE == mSearchber.getVisibility()) {
            mTitlebar.setVisibility(View.VISIBLE);
            mSearchber.setVisibility(View.GONE);
            mEtSearch.setText("");
        } else {
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // メニューリスナ
    // ------------------------------------------------------------------------------------------------------------?
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(getClass().getName(), String.format("onPrepareOptionsMenu menu=%s", menu));
        // Delete is disabled every time the menu opens. The menu must contain menu_delete, because
        // findItem's result is used without a check.
        menu.findItem(R.id.menu_delete).setEnabled(false);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Create and search reuse the title-bar buttons through performClick. performClick returns
        // true when an OnClickListener ran, and both buttons have one, so those two items report
        // the event as handled.
        Log.i(getClass().getName(), String.format("onOptionsItemSelected item=%s", item));
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_create:
            // [ANALYTICS]
            tracker.trackEvent(getString(R.string.analytics_pref), "preferences_create", "", 0);

            // 新規作成画面を表示
            result = mBtnCreate.performClick();
            break;
        
        case R.id.menu_search:
            // [ANALYTICS]
            tracker.trackEvent(getString(R.string.analytics_pref), "preferences_search", "", 0);

            result = mBtnShowSearchbar.performClick();
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        Log.i(getClass().getName(), String.format("onOptionsItemSelected result=%s", result));
        return result;
    }
    
    // ------------------------------------------------------------------------------------------------------------?
    // 下書き削除タスク
    // ------------------------------------------------------------------------------------------------------------?
    class DeleteDraftTask extends AsyncTask<Long, Void, Integer> {
        /**
         * This field hides the activity's field of the same name, so this spinner is separate from
         * the list-load dialog.
         */
        private ProgressDialog mProgressDialog = null;
        private int strOkId = R.string.sms_thread_delete_message_success;
        private int strNgId = R.string.sms_thread_delete_message_failure;

        DeleteDraftTask(int messageOk, int messageNg){
            this.strOkId = messageOk;
            this.strNgId = messageNg;
        }

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadSummaryActivity.this);
            mProgressDialog.setMessage(getString(R.string.sms_thread_summary_delete_draft_executing_dialog_message));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        
        @Override
        protected Integer doInBackground(Long... arg0) {
            Log.i(getClass().getName(), String.format("doInBackground arg0[0]=%d", arg0[0]));
            // Only the first id passed to execute is used. It is appended to the message provider
            // URI to address a single row.
            Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, arg0[0]);
            int deleteRows = getContentResolver().delete(uri, null, null);
            Log.i(getClass().getName(), String.format("doInBackground deleteRows=%d", deleteRows));
            return deleteRows;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%d", result));
            mProgressDialog.dismiss();
            // Any positive row count counts as success, and zero as failure. Nothing here reloads
            // the list; only the content observer from onCreate or a later activity result does.
            if (result > 0) {
                Toast.makeText(SMSThreadSummaryActivity.this, strOkId, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SMSThreadSummaryActivity.this, strNgId, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // スレッド削除タスク
    // ------------------------------------------------------------------------------------------------------------?
    class DeleteThreadTask extends AsyncTask<String, Void, Integer> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadSummaryActivity.this);
            mProgressDialog.setMessage(getString(R.string.delete_thread_executing_dialog_message));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
        
        @Override
        protected Integer doInBackground(String... params) {
          // Holds the sync lock, so the sync that the phone-store delete sets off cannot mirror
          // the deletion first and leave this delete no rows to remove.
          synchronized (SyncSmsDb.mLock) {
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
            // ベースDB（システムSMSDB）側のメッセージも合わせて削除する
            
            // スレッド中のベースIDを取得
            Uri delThread = Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(params[0]));
            // The cursor is read with moveToFirst followed by exactly getCount steps. Base ids of
            // zero or less are left out of the IN list, so those rows are deleted only from this
            // app's provider.
            Cursor cursor = getContentResolver().query(delThread, new String[] { "base_id" }, null, null, null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            // For base ids 12 and 15 the builder grows to "_id IN(12,15,". The block below then
            // removes the last comma and adds ")", giving "_id IN(12,15)".
            StringBuilder where = new StringBuilder("_id IN(");
            for (int i = 0; i < count; i++) {
                int baseId = cursor.getInt(0);
                if (baseId > 0) {
                    where.append(baseId).append(",");
                }
                cursor.moveToNext();
            } 
            cursor.close();
            
            // ベースIDを削除
            if (where.length() > "_id IN(".length()) {
                int tail = where.length();
                where.delete(tail -1, tail);
                where.append(")");
                getContentResolver().delete(SyncSmsDb.SMS_URI,
                        where.toString(), null);
            }
            
            // VirtualDBを削除
            int deleteRows = getContentResolver().delete(
                    Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(params[0])), null, null);
            Log.i(getClass().getName(), String.format("doInBackground deleteRows=%d", deleteRows));
            
            return deleteRows;
          }
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%d", result));
            mProgressDialog.dismiss();
            if (result > 0) {
                Toast.makeText(SMSThreadSummaryActivity.this, R.string.delete_thread_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SMSThreadSummaryActivity.this, R.string.delete_thread_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // 表示Name読み出しタスク
    // ------------------------------------------------------------------------------------------------------------?
    class LoadDisplayNameTask extends AsyncTask<String, Void, String> {
        private ShortMessage    mShortMessage = null;
        private TextView        mDisplayName  = null;
        private String          mTag          = null;
        
        /**
         * The view's tag is captured now. getView sets the tag to the row's destination just
         * before creating this task, and onPostExecute compares against this copy.
         */
        public LoadDisplayNameTask(ShortMessage shortMessage, TextView displayName) {
            mShortMessage   = shortMessage;
            mDisplayName    = displayName;
            mTag = (String)mDisplayName.getTag();
        }

        @Override
        protected String doInBackground(String... params) {
          // Locking the activity makes lookups run one at a time against each other and against
          // anything else that synchronizes on this activity.
          synchronized (SMSThreadSummaryActivity.this) {
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));            
            
            // 変数準備
            String displayName = null;
            
            // チェック＆連絡先DB読み出し
            if (TextUtils.isEmpty(params[0])) {
                Log.w(getClass().getName(), "doInBackground Parameter is empty.");
            } else {
                String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(params[0]));
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (null != cursor) {
                    // When several contacts match the number, only the first row's name is used.
                    if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0);
                    } else {
                        Log.w(getClass().getName(), "Is not in your address book.");
                    }
                    cursor.close();
                }
                Log.i(getClass().getName(), String.format("doInBackground displayName=%s", displayName));
            }
            
            return displayName;
          }
        }
        
        @Override
        protected void onPostExecute(String result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            if (TextUtils.isEmpty(result)) {
                Log.w(getClass().getName(), "Result is null.");
            } else {
                // The name is cached on the item even if the row has since been rebound. The text
                // is set only if the TextView still carries the same destination tag, so a
                // recycled row never shows another conversation's name.
                mShortMessage.displayName = result;
                if (mTag.equals((String)mDisplayName.getTag())) {
                    mDisplayName.setText(result);
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // スレッドSummary読込タスク
    // ------------------------------------------------------------------------------------------------------------?
    class LoadThreadSummaryTask extends AsyncTask<Void, Void, List<SummaryShortMessage>> {
        private boolean mShowProgressDialog = false;
        
        protected LoadThreadSummaryTask(boolean showProgressDialog) {
            mShowProgressDialog = showProgressDialog;
        }
        
        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            if (mShowProgressDialog) {
                // The activity-level dialog is created once and reused. If another load's dialog
                // is already showing, it is not shown a second time.
                if (null == mProgressDialog) {
                    mProgressDialog = new ProgressDialog(SMSThreadSummaryActivity.this);
                }
                mProgressDialog.setMessage(getResources().getString(R.string.sms_thread_summary_loading_message));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                if (false == mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }
        
        @Override
        protected List<SummaryShortMessage> doInBackground(Void... params) {
            Log.i(getClass().getName(), "doInBackground");
            List<SummaryShortMessage> threadSummary = new ArrayList<SummaryShortMessage>();
            Cursor cursor = getContentResolver().query(SummaryShortMessage.CONTENT_URI,
                    SummaryShortMessage.Columns.PROJECTION, null, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    SummaryShortMessage summary = new SummaryShortMessage(cursor);
                    // For a row still flagged for conversion, splitDcloudMessage fills the two
                    // builders. Only when it succeeds is the summary text replaced with the body
                    // part and a retry broadcast sent with the row id. Every load that still sees
                    // the flag sends that broadcast again.
                    if (summary.isMsgConvert) { // 変換指示が残っていたら
                        StringBuilder msgBody = new StringBuilder();
                        StringBuilder msgUrl = new StringBuilder();
                        if (EmojiUtil.splitDcloudMessage(summary.message, msgBody, msgUrl)) {
                            summary.setMessage(msgBody.toString());
                            // リトライ指示
                            Intent intent = new Intent("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_RETRY_DECOMESSAGE");
                            intent.putExtra("id", summary.id);
                            sendBroadcast(intent);
                        }
                    }
                    threadSummary.add(summary);
                    Log.d(getClass().getName(), String.format("doInBackground %s", summary));
                }
                cursor.close();
            }
            Log.i(getClass().getName(), String.format("doInBackground threadSummary=%s", threadSummary));
            return threadSummary;
        }

        @Override
        protected void onPostExecute(List<SummaryShortMessage> result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            // Only a task that raised the dialog dismisses it, so a quiet observer reload leaves
            // alone a dialog shown by the initial load.
            if (mShowProgressDialog) {
                mProgressDialog.dismiss();
            }
            // doInBackground always returns a list, which is empty if the query gives no cursor.
            // The shared list is refilled in place and the adapter is then told to redraw.
            mThreadSummaryList.clear();
            mThreadSummaryList.addAll(result);
            mThreadSummaryAdapter.notifyDataSetChanged();
        }
    }
    
    // ------------------------------------------------------------------------------------------------------------?
    // SMS検索タスク
    // ------------------------------------------------------------------------------------------------------------?
    class SearchThreadTask extends AsyncTask<String, Void, List<ShortMessage>> {
        private ProgressDialog  mProgressDialog = null;
        private String          mKeyword        = null;
        
        protected SearchThreadTask(String keyword) {
            mKeyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadSummaryActivity.this);
            String message = getString(R.string.sms_thread_summary_searching_message);
            // The keyword fills the placeholder in the "searching" string resource, if it has one.
            // It is only shown to the user; the query uses the execute argument.
            mProgressDialog.setMessage(String.format(message, mKeyword));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected List<ShortMessage> doInBackground(String... params) {
          Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
          List<ShortMessage> threadSummary = new ArrayList<ShortMessage>();
          // The keyword is URI-encoded and appended as the last path segment of the filter URI, so
          // spaces and symbols in the query do not break the URI.
          Uri uri = Uri.withAppendedPath(SummaryShortMessage.CONTENT_FILTER_URI,
                  Uri.encode(params[0]));
          Cursor cursor = getContentResolver().query(uri, SummaryShortMessage.Columns.PROJECTION,
                  null, null, null);
          if (null != cursor) {
              while (cursor.moveToNext()) {
                  SummaryShortMessage summary = new SummaryShortMessage(cursor);
                  // 下書き(メッセージ種別3)は除外
                  if (summary.messageType != 3) {
                      threadSummary.add(summary);
                      Log.d(getClass().getName(), String.format("doInBackground %s", summary));
                  }
              }
              cursor.close();
          }
            Log.i(getClass().getName(), String.format("doInBackground threadSummary=%s", threadSummary));
            return threadSummary;
        }

        @Override
        protected void onPostExecute(List<ShortMessage> result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            mProgressDialog.dismiss();
            
            // 検索結果一覧表示
            ThreadSearchAdapter adapter = new ThreadSearchAdapter(result, mKeyword);
            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
            String title = SMSThreadSummaryActivity.this.getResources().
                    getString(R.string.sms_thread_summary_search_result_title);
            dlg.setTitle(String.format(title, mKeyword));
            if (result.size() > 0) {
                // The dialog list gets no item listener. Clicks are handled by the OnClickListener
                // that ThreadSearchAdapter sets on each row, which opens the matching
                // conversation.
                dlg.setAdapter(adapter, null);
            } else {
                // With no matches, the dialog shows a "no items" message and an OK button instead
                // of an empty list.
                dlg.setMessage(R.string.sms_thread_summary_search_result_no_item);
                dlg.setPositiveButton(R.string.common_message_ok, null);
            }
            dlg.show();
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // 一覧Adapter(内部クラス)
    // ------------------------------------------------------------------------------------------------------------?
    static class ViewHolder {
        TextView        destination;
        TextView        messageCount;
        TextView        timestamp;
        EmojiTextView   message;
    }
    
    /**
     * Draws summary rows from the activity's shared list. mDisplayScale is read from the settings
     * once at construction and afterwards changed only through setDisplayScale from
     * onActivityResult.
     */
    private class ThreadSummaryAdapter extends ArrayAdapter<SummaryShortMessage> {
        private List<SummaryShortMessage>   mItems        = null;
        private LayoutInflater              mInflater     = null;
        private float                       mDisplayScale = 1.0f;

        public ThreadSummaryAdapter(List<SummaryShortMessage> items) {
            super(SMSThreadSummaryActivity.this, 0, items);
            mItems = items;
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // フォントサイズ
            SMSSettings smsSetting = new SMSSettings();
            mDisplayScale = Utils.getDisplayScale(SMSThreadSummaryActivity.this, smsSetting);
        }
        
        public void setDisplayScale(float scale) {
            mDisplayScale = scale;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(getClass().getName(), String.format("getView position=%d, convertView=%s, parent=%s",
                    position, convertView, parent));
            // Holder pattern: a new row is inflated and its widgets cached in the tag only when
            // there is no view to recycle. Otherwise the cached holder is reused.
            ViewHolder holder = null;
            View view = null;

            // ビューをチェック
            if (null == convertView) {
                view = mInflater.inflate(R.layout.sms_thread_summary_row, null);
                holder = new ViewHolder();
                holder.destination   = (TextView)view.findViewById(R.id.sms_thread_summray_destination);
                holder.messageCount  = (TextView)view.findViewById(R.id.sms_thread_summray_message_count);
                holder.timestamp     = (TextView)view.findViewById(R.id.sms_thread_summray_timestamp);
                holder.message       = (EmojiTextView)view.findViewById(R.id.sms_thread_summray_message);
                holder.message.setEnableContentsClick(false);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }
            
            // フォントサイズ設定を適用
            holder.message.setScale(mDisplayScale);

            // データチェック＆ビュー設定
            final SummaryShortMessage item = mItems.get(position);
            Log.d(getClass().getName(), String.format("item=%s", item));
            if (null != item) {
                // A row with no cached name shows the raw number and starts a lookup. The tag is
                // set first so the lookup can tell whether the view was rebound. A number with no
                // matching contact never gets a name stored, so every bind of that row starts
                // another lookup.
                if (TextUtils.isEmpty(item.displayName)) {
                    Log.d(getClass().getName(), "DisplayName is empty.");
                    holder.destination.setTag(item.destination);
                    holder.destination.setText(item.destination);
                    LoadDisplayNameTask task = new LoadDisplayNameTask(item, holder.destination);
                    task.execute(item.destination);
                } else {
                    holder.destination.setTag(item.destination);
                    holder.destination.setText(item.displayName);
                }
                // Unread count over total count; for example, 2 unread of 10 messages shows
                // "(2/10)".
                holder.messageCount .setText(String.format("(%d/%d)", item.unreadCount, item.messageCount));
                // Draft rows show a red draft label in place of the time. The color is set on both
                // branches because recycled views keep the color from their previous row.
                if (item.isDraft) {
                    holder.timestamp.setTextColor(Color.RED);
                    holder.timestamp.setText(R.string.sms_thread_summary_list_row_draft);
                } else {
                    holder.timestamp.setTextColor(Color.BLACK);
                    holder.timestamp.setText(Utils.getTimestamp(item.timestamp));
                }
                // HTML形式に整形
                String showMsg = item.message;
                if ((null != showMsg) && (showMsg.length() > 0)) {
                    // Ampersands are escaped first so the entities added by later replaces are not
                    // escaped again, e.g. "a<b & c" becomes "a&lt;b &amp; c". CRLF is replaced
                    // before LF so it yields one <br>.
                    showMsg = showMsg.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;")
                            .replaceAll("\"", "&quot;").replaceAll("\r\n", "<br>").replaceAll("\n", "<br>");
                    // The escaped text is wrapped in a gray font tag. A null or empty message
                    // skips both steps and is passed to setHtmlText as it is.
                    showMsg = String.format("<font color=\"#6E6E6E\">%s</font>", showMsg);
                }
                holder.message.setHtmlText(showMsg);

                // ビューにイベントリスナ設定
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(getClass().getName(), String.format("onClick v=%s", v));
                        
                        // 選択されたレコードに対応した画面（新規メッセージ or スレッド）を表示
                        if (item.messageType != 3) {
                            if (TextUtils.isEmpty(item.destination)) {
                                Intent intent = new Intent(SMSThreadSummaryActivity.this, NewMessageActivity.class );
                                intent.putExtra("intent_key_draft_id", item.id);
                                startActivityForResult(intent, 1);
                            } else {
                                Intent intent = new Intent(SMSThreadSummaryActivity.this, SMSThreadActivity.class);
                                intent.putExtra("intent_key_destination", item.destination);
                                startActivityForResult(intent, 2);
                            }
                        }
                    }
                });
                
                // ビューにロングクリックリスナ設定
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.i(getClass().getName(), String.format("onLongClick v=%s", v));
                        
                        // ロングクリックされたレコードの種類をチェックし、対応するダイアログを表示
                        if (item.messageType == 3) {
                            // 下書き
                            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
                            dlg.setTitle(R.string.sms_thread_delete_message_confirmation_dialog_title);
                            dlg.setMessage(R.string.sms_thread_delete_message_confirmation_dialog_message);
                            dlg.setPositiveButton(R.string.sms_thread_summary_delete_draft_confirmation_dialog_no, null);
                            dlg.setNegativeButton(R.string.sms_thread_summary_delete_draft_confirmation_dialog_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d",
                                                    dialog, which));
                                            DeleteDraftTask task = new DeleteDraftTask(
                                                    R.string.sms_thread_delete_message_success,
                                                    R.string.sms_thread_delete_message_failure);
                                            task.execute(item.id);
                                        }
                                    });
                            dlg.show();
                        } else if (TextUtils.isEmpty(item.destination)) {
                            // 宛先未入力
                            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
                            // With no recipient to show, the title is the message text, with its
                            // special codes converted by Utils.replaceAllDcloudCode.
                            dlg.setTitle(Utils.replaceAllDcloudCode(item.message));
                            dlg.setMessage(R.string.sms_thread_summary_delete_draft_confirmation_dialog_message);
                            dlg.setPositiveButton(R.string.sms_thread_summary_delete_draft_confirmation_dialog_no, null);
                            dlg.setNegativeButton(R.string.sms_thread_summary_delete_draft_confirmation_dialog_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d",
                                                    dialog, which));
                                            DeleteDraftTask task = new DeleteDraftTask(
                                                    R.string.sms_thread_summary_delete_draft_success,
                                                    R.string.sms_thread_summary_delete_draft_failure);
                                            task.execute(item.id);
                                        }
                                    });
                            dlg.show();
                        } else {
                            // 下書き以外
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
                                    switch (which) {
                                    case 0:
                                        // 削除
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
                                        dlg.setTitle(R.string.delete_thread_confirmation_dialog_title);
                                        dlg.setMessage(R.string.delete_thread_confirmation_dialog_message);
                                        dlg.setPositiveButton(R.string.delete_thread_confirmation_dialog_no, null);
                                        dlg.setNegativeButton(R.string.delete_thread_confirmation_dialog_yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Log.i(getClass().getName(), String.format(
                                                                "onClick dialog=%s, which=%d", dialog, which));
                                                        DeleteThreadTask task = new DeleteThreadTask();
                                                        // The destination number identifies the
                                                        // conversation, so every message with this number is
                                                        // removed by DeleteThreadTask.
                                                        task.execute(item.destination);
                                                    }
                                                });
                                        dlg.show();
                                        break;
                                    case 1:
                                        // 返信
                                        Intent intent = new Intent(SMSThreadSummaryActivity.this, SMSThreadActivity.class);
                                        intent.putExtra("intent_key_destination", item.destination);
                                        // Opens the same conversation screen as a normal tap, with
                                        // an extra reply flag set to true.
                                        intent.putExtra("intent_key_reply", true);
                                        startActivityForResult(intent, 2);
                                        break;
                                    case 2:
                                        // 引用
                                        intent = new Intent(SMSThreadSummaryActivity.this, NewMessageActivity.class);
                                        // The quote is set as HTML there, so the plain text is escaped first.
                                        intent.putExtra("intent_key_quote_message", item.message == null ? null : item.message.replaceAll("&", "&amp;")
                                                .replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;").replaceAll("\r\n", "<br>").replaceAll("\n", "<br>"));
                                        startActivityForResult(intent, 1);
                                        break;
                                    case 3:
                                        // 電話
                                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", item.destination)));
                                        startActivity(intent);
                                        break;
                                    case 4:
                                        // 連絡先に登録
                                        intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI);
                                        intent.setType("vnd.android.cursor.item/contact");
                                        intent.putExtra("phone", item.destination);
                                        startActivityForResult(intent, 3);
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            };
                            
                            // 選択ダイアログを表示
                            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadSummaryActivity.this);
                            // The dialog title and menu array depend on whether a contact name is
                            // already known for the row.
                            if (TextUtils.isEmpty(item.displayName)) {
                                // 表示名なし
                                dlg.setTitle(item.destination);
                                dlg.setItems(R.array.sms_thread_summary_item_long_click_menu_1, listener);
                            } else {
                                // 表示名あり
                                dlg.setTitle(item.displayName);
                                dlg.setItems(R.array.sms_thread_summary_item_long_click_menu_2, listener);
                            }
                            dlg.show();
                        }
                        // Returning true consumes the long press, so the row's click handler does
                        // not also run.
                        return true;
                    }
                });
            }

            Log.i(getClass().getName(), String.format("getView view=%s", view));
            return view;
        }
    }

    // ------------------------------------------------------------------------------------------------------------?
    // 検索一覧Adapter(内部クラス)
    // ------------------------------------------------------------------------------------------------------------?
    private class ThreadSearchAdapter extends ArrayAdapter<ShortMessage> {
        private List<ShortMessage>  mItems      = null;
        private String              mKeyword    = null;
        private LayoutInflater      mInflater   = null;

        public ThreadSearchAdapter(List<ShortMessage> items, String keyword) {
            super(SMSThreadSummaryActivity.this, 0, items);
            mItems = items;
            mKeyword= keyword;
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(getClass().getName(), String.format("getView position=%d, convertView=%s, parent=%s",
                    position, convertView, parent));
            ViewHolder holder = null;
            View view = null;

            // ビューをチェック
            if (null == convertView) {
                view = mInflater.inflate(R.layout.sms_thread_summary_search_row, null);
                holder = new ViewHolder();
                holder.destination  = (TextView)view.findViewById(R.id.sms_thread_summray_search_destination);
                holder.message      = (EmojiTextView)view.findViewById(R.id.sms_thread_summray_search_message);
                holder.message.setEnableContentsClick(false);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            // データチェック＆ビュー設定
            final ShortMessage item = mItems.get(position);
            if (null != item) {
                Log.d(getClass().getName(), String.format("item=%s", item));
                if (TextUtils.isEmpty(item.displayName)) {
                    Log.d(getClass().getName(), "DisplayName is empty.");
                    holder.destination.setTag(item.destination);
                    holder.destination.setText(item.destination);
                    // Lookups for search rows store the name on the search result objects, not on
                    // the summary list, so summary rows are not updated by them.
                    LoadDisplayNameTask task = new LoadDisplayNameTask(item, holder.destination);
                    task.execute(item.destination);
                } else {
                    holder.destination.setTag(item.destination);
                    holder.destination.setText(item.displayName);
                }

                // HTML形式に整形
                // メッセージからエスケープ文字等の編集
                String showMsg = item.message;
                if ((null != showMsg) && (showMsg.length() > 0)) {
                    // Ampersands are escaped first, as in the summary adapter, so the entities
                    // added by the later replaces are not escaped a second time.
                    showMsg = showMsg.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;")
                            .replaceAll("\"", "&quot;");
                    showMsg = String.format("<font color=\"#6E6E6E\">%s</font>", showMsg);
                }
                holder.message.setHtmlText(showMsg);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(getClass().getName(), String.format("onClick v=%s", v));

                        if (null != item) {
                            // Besides the destination, the conversation screen receives the
                            // matched message id and the search word under the
                            // intent_key_search_id and intent_key_search_word extras. Request code
                            // 2 only refreshes the font scale on return.
                            Intent intent = new Intent(SMSThreadSummaryActivity.this, SMSThreadActivity.class);
                            intent.putExtra("intent_key_destination", item.destination);
                            intent.putExtra("intent_key_search_id", item.id);
                            intent.putExtra("intent_key_search_word", mKeyword);
                            startActivityForResult(intent, 2);
                        }
                    }
                });
            }

            Log.i(getClass().getName(), String.format("getView view=%s", view));
            return view;
        }
    }
}
