/*
 * Shows one SMS conversation, keyed by the phone number passed in INTENT_KEY_DESTINATION, and lets
 * the user write, send, search and delete messages in it. onCreate builds the views and listeners,
 * registers two broadcast receivers, and starts AsyncTasks that restore a saved draft into the
 * editor and load the thread into mSMSThreadList, the list that SMSThreadAdapter draws. Sending
 * goes through SMSSender, and SMSSentReceiver handles the result: it updates the stored row and
 * appends it to the list, while SMSThreadReceiver appends newer rows or patches a single row in
 * place. Deletions run on worker threads while holding SyncSmsDb.mLock and also remove the linked
 * base rows. Profile pictures are looked up in a soft-reference cache, then in private PNG files,
 * then in the contacts provider.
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensafen.dcloud.decomessage.DecoMessageApplication;
import com.fensafen.dcloud.decomessage.DecoMessageBaseActivity;
import com.fensafen.dcloud.decomessage.FirstDcloudLayout;
import com.fensafen.dcloud.decomessage.R;
import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.sms.provider.SyncSmsDb;
import com.fensafen.dcloud.decomessage.util.Gsm7bitUtil;
import com.fensafen.dcloud.decomessage.util.Log;
import com.fensafen.dcloud.decomessage.util.Utils;
import com.fensafen.dcloud.sdk.DcloudContentData;
import com.fensafen.dcloud.sdk.DcloudPaletteData;
import com.fensafen.dcloud.sdk.DcloudTagData;
import com.fensafen.dcloud.sdk.EmojiEditText;
import com.fensafen.dcloud.sdk.EmojiPaletteTabView;
import com.fensafen.dcloud.sdk.EmojiPaletteView;
import com.fensafen.dcloud.sdk.EmojiTextView;
import com.fensafen.dcloud.sdk.EmojiUtil;
import com.fensafen.dcloud.sdk.LinkPattern;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SMSThreadActivity extends DecoMessageBaseActivity {

    /**
     * Extra holding the conversation's phone number. It is read from the launching intent every
     * time it is needed: in onCreate, in the menu handlers, in onActivityResult, in onBackPressed
     * and in SMSThreadReceiver. The thread query, the draft lookup and the title all use it.
     */
    public static final String INTENT_KEY_DESTINATION = "intent_key_destination";
    /** Intent key of search message id */
    public static final String INTENT_KEY_SEARCH_ID = "intent_key_search_id";
    /** Intent key of query word */
    public static final String INTENT_KEY_SEARCH_WORD = "intent_key_search_word";

    /**
     * Extra read by SMSThreadReceiver for the refresh-target action. It carries the new message
     * text, which is applied only when the kind extra has the UPDATE_KIND_MESSAGE bit set.
     */
    public static final String INTENT_KEY_UPDATE_MESSAGE = "intent_key_update_message";
    /** Intent key of message delivered flag */
    public static final String INTENT_KEY_UPDATE_ISDELIVERED = "intent_key_update_isDelivered";
    /** Intent key of update kind */
    public static final String INTENT_KEY_UPDATE_KIND = "intent_key_update_kind";
    /**
     * Extra naming the _id of the row that a refresh-target broadcast patches. SMSThreadReceiver
     * reads it with a default of -1 and passes it to updateTargetMsg, which compares it against
     * each item's id.
     */
    public static final String INTENT_KEY_UPDATE_ID = "intent_key_update_id";
    /** Intent key of Reply */
    public static final String INTENT_KEY_REPLY = "intent_key_reply";

    /**
     * The two kinds are bit flags that updateTargetMsg tests with a bitwise AND, so they can be
     * combined. For example, kind 3 gives 3 & 1 == 1 and 3 & 2 == 2, so one broadcast updates both
     * the delivered flag and the text.
     */
    public static final int UPDATE_KIND_ISDELIVERED = 1;
    public static final int UPDATE_KIND_MESSAGE = 2;

    /** Request code: insert or edit contact */
    private static final int REQUEST_CODE_INSERT_OR_EDIT_CONTENT = 1;
    /** Request code: image picker */
    private static final int REQUEST_CODE_GET_CONTENT = 2;
    /** Request code: crop pick */
    private static final int REQUEST_CODE_CROP_PICK = 3;
    /** Request code: setting */
    private static final int REQUEST_CODE_SETTING = 4;

    /** Preference key : flag of initialized images */
    private static final String PREFERENCE_KEY_INITIALIZED_IMAGES = "preference_key_initialized_images";

    /**
     * The mHandler message codes. Each is removed from the queue when it is dispatched, so posting
     * one repeatedly before it runs still produces a single action.
     */
    private static final int MSG_SHOW_DCLOUD_PALETTE = 0;
    private static final int MSG_ENABLE_TEXT_EDITOR = 1;

    /**
     * Matches http, https, ftp and file URLs for tappable links in message rows. The final
     * character class leaves out punctuation such as '.', ',' and ';', so a trailing period after
     * a URL is not included in the link.
     */
    public static final Pattern PATTERN_WEB_URL = Pattern.compile("(\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])");
    /**
     * Matches e-mail addresses. The domain part requires at least one dot-separated label after
     * the first one, so "user@host" alone does not match.
     */
    public static final Pattern PATTERN_EMAIL_ADDRESS = Pattern.compile("([a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+)");
    /**
     * Matches phone-like digit runs, with an optional leading "+digits" part and an optional
     * "(digits)" group. The core needs at least three characters that start and end with a digit,
     * with digits, '-' or '.' in between.
     */
    public static final Pattern PATTERN_PHONE = Pattern.compile("(\\+[0-9]+[\\-\\.]*)?(\\([0-9]+\\)[\\-\\.]*)?([0-9][0-9\\-\\.][0-9\\-\\.]+[0-9])");
    /**
     * These indexes are the positions in LINK_PATTERN_LIST. onLinkClick receives the index of the
     * pattern that matched and switches on these values, so their order and the array order must
     * stay in step.
     */
    private static final int LINK_PHONE = 0;
    private static final int LINK_EMAIL = 1;
    private static final int LINK_WEB = 2;

    /**
     * Array order defines the link index. The phone pattern is at 0, e-mail at 1 and web at 2,
     * matching LINK_PHONE, LINK_EMAIL and LINK_WEB.
     */
    private static final LinkPattern[] LINK_PATTERN_LIST = new LinkPattern[]{
        new LinkPattern(PATTERN_PHONE),
        new LinkPattern(PATTERN_EMAIL_ADDRESS),
        new LinkPattern(PATTERN_WEB_URL)
    };

    /**
     * The title bar and the search bar take turns: every path that shows one of them hides the
     * other, and closing search also clears the search text.
     */
    private FrameLayout mTitlebar = null;
    private LinearLayout mSearchber = null;
    private EditText mEtSearch = null;
    private ImageButton mBtnSearch = null;
    private TextView mTvTitle = null;
    private ImageButton mBtnEdit = null;
    private ImageButton mBtnCall = null;
    private ListView mLvThread = null;
    private ImageButton mBtnChangeIme = null;
    private TextView mTvMessageLength = null;
    /**
     * The message editor. Its plain-text length drives the character counter, the send check and
     * the draft save on back.
     */
    private ExEmojiEditText mEtMessage = null;
    /**
     * The tab strip and the palette are shown and hidden together as the emoji input mode. While
     * they are visible, the IME button shows the keyboard icon instead of the palette icon.
     */
    private EmojiPaletteTabView mEmojiPaletteTabView = null;
    private EmojiPaletteView mEmojiPaletteView = null;
    private ImageButton mBtnSendMessage = null;
    /**
     * The composer row and the delete-confirm row are swapped when delete-selection mode starts
     * and ends. Several handlers test whether mConfirmDeleteLayout is visible to decide whether
     * the screen is in delete mode.
     */
    private LinearLayout mSMSSenderLayout = null;
    private LinearLayout mConfirmDeleteLayout = null;
    /**
     * The map is keyed by phone number and is safe to use from worker threads. It is cleared in
     * onDestroy.
     */
    private Map<String, SoftReference<Drawable>> mImageCache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    private TelephonyManager mTelephonyManager = null;
    private ProgressDialog mSendProgressDialog = null;
    /**
     * The backing list shared with mSMSThreadAdapter. Tasks and receivers change it in place and
     * then call notifyDataSetChanged, and a settings result replaces it together with a new
     * adapter.
     */
    List<ShortMessage> mSMSThreadList = null;
    SMSThreadAdapter mSMSThreadAdapter = null;
    private SMSSentReceiver mSMSSentReceiver = null;
    private SMSThreadReceiver mSMSThreadReceiver = null;
    /**
     * The rows picked for batch deletion. It is created when delete mode starts, filled by row
     * clicks, read by MultipleDeleteTask, and set back to null when delete mode ends.
     */
    private List<ShortMessage> mDeleteMessageList = null;
    /** Get contents target ( => Phone number ) */
    private String mGetContentsTarget = null;
    /**
     * Progress dialog shared with LoadThreadTask, which creates it once and reuses it. onDestroy
     * dismisses it if it is still showing.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * A single Toast for the too-long-text warning. It is cancelled before each new show, so
     * repeated overruns replace the message instead of queueing several toasts.
     */
    private Toast mLengthOverToast = null;
    /**
     * Set to true by SMSThreadAdapter.getView whenever a row is drawn, and back to false when any
     * delete task starts. onPrepareOptionsMenu uses it to enable the delete item.
     */
    private boolean deleteMenuFlg = false;

    /**
     * Listener attached to both message views of every row. It opens links and brings back the
     * editor controls when message content is tapped.
     */
    private EmojiTextView.OnEmojiTextViewActionListener mEmojiTextViewActionListener = new EmojiTextView.OnEmojiTextViewActionListener () {

        public boolean onContentsLongClick(final DcloudContentData contentData) {
            return false;
        }

        public boolean onContentsClick(final DcloudContentData contentData) {
            // While the palette is open, tapping content in a row switches the palette back to its
            // editor controls. Returning false leaves any other handling of the click to the view.
            if(mEmojiPaletteView.getVisibility() == View.VISIBLE) {
                mEmojiPaletteView.showEditorController();
            }
            return false;
        }

        // The index is the position of the matching pattern in LINK_PATTERN_LIST. Phone links use
        // ACTION_CALL, which places the call directly instead of opening the dialer, and e-mail
        // links open a mailto: compose screen.
        public boolean onLinkClick(int index, String linkString) {
            Log.i(getClass().getName(), String.format("onLinkClick index=%s, linkString=%s", index, linkString));
            switch(index) {
            case LINK_PHONE:
                Uri phoneUri = Uri.parse("tel:" + linkString);
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, phoneUri);
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(phoneIntent);
                break;
            case LINK_EMAIL:
                Uri emailUri= Uri.parse("mailto:" + linkString);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(emailIntent);
                break;
            case LINK_WEB:
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
                break;
            }
            return false;
        }

        public boolean onLinkLongClick(int index, String linkString) {
            Log.i(getClass().getName(), String.format("onLinkLongClick index=%s, linkString=%s", index, linkString));
            return false;
        }

    };

    /**
     * Reports send errors as a short toast. The toast is posted with runOnUiThread, so it is shown
     * on the UI thread whichever thread reports the error.
     */
    private SMSSender.OnSMSSenderListener mOnSMSSenderListener = new SMSSender.OnSMSSenderListener() {

        public void onError(final String errMsg) {
            runOnUiThread(new Runnable() {

                public void run() {
                    Toast.makeText(SMSThreadActivity.this
                            , errMsg
                            , Toast.LENGTH_SHORT).show();
                }

            });

        }

    };

    /**
     * Overrides dispatchMessage instead of handleMessage. The message is handled here directly,
     * and any queued messages with the same code are removed first, so a burst of posts produces
     * one action.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            int what = msg.what;
            removeMessages(what);
            switch(what) {
            // Posted by the IME button 50 ms after the keyboard hide request. It opens the emoji
            // tab strip and palette on the palette page and switches the IME button to the
            // keyboard icon.
            case MSG_SHOW_DCLOUD_PALETTE:
                mEmojiPaletteTabView.setVisibility(View.VISIBLE);
                mEmojiPaletteView.setVisibility(View.VISIBLE);
                mEmojiPaletteTabView.changePaletteType(EmojiPaletteTabView.PALETTE_TYPE_PALETTE);
                mBtnChangeIme.setImageResource(R.drawable.icn_keyboad);
                // The FirstDcloudLayout constructor is called with the palette view and the
                // resulting object is not kept.
                new FirstDcloudLayout(SMSThreadActivity.this, mEmojiPaletteView);
                break;
            // Sent from the editor's ACTION_UP handler right after text editing is turned off.
            // Since it runs from the queue, the touch that was in progress is handled while
            // editing is still off.
            case MSG_ENABLE_TEXT_EDITOR:
                mEtMessage.setIsTextEditor(true);
                break;
            }
        }

    };

    /*
     * (non-Javadoc)
     * 
     * @see com.fensafen.dcloud.decomessage.DecoMessageBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs in this order: it builds the views, wires the title bar, search bar,
        // editor and palette listeners, registers the receivers, attaches the adapter, starts the
        // draft and thread loaders, and sets the background. The receivers are registered only
        // after the adapter exists, because their handlers use it.
        Log.i(getClass().getName(), String.format("onCreate savedInstanceState=%s", savedInstanceState));

        super.onCreate(savedInstanceState);

        /*
         * Initialize contents
         */
        setContentView(R.layout.sms_thread);
        // The title bar and search bar are separate layouts added on top of sms_thread with
        // addContentView. They fill the width and are only as tall as their content.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addContentView(inflater.inflate(R.layout.sms_titlebar, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(inflater.inflate(R.layout.sms_searchbar, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitlebar = (FrameLayout)findViewById(R.id.sms_titlebar);
        mSearchber = (LinearLayout)findViewById(R.id.sms_searchbar);
        mEtSearch = (EditText)findViewById(R.id.sms_searchbar_edit_text);
        mBtnSearch = (ImageButton)findViewById(R.id.sms_searchbar_image_button);
        mTvTitle = (TextView)findViewById(R.id.sms_titlebar_text_view);
        mBtnEdit = (ImageButton) findViewById(R.id.sms_titlebar_image_button_left);
        mBtnCall = (ImageButton) findViewById(R.id.sms_titlebar_image_button_right);
        mLvThread = (ListView)findViewById(R.id.sms_thread_list_view);
        mBtnChangeIme = (ImageButton)findViewById(R.id.sms_editor_image_button_chenge_ime);
        mTvMessageLength = (TextView) findViewById(R.id.sms_editor_text_view_message_length);
        mEtMessage = (ExEmojiEditText)findViewById(R.id.sms_editor_edit_text_message);
        mEmojiPaletteTabView = (EmojiPaletteTabView)findViewById(R.id.sms_editor_emoji_palette_tab_view);
        mEmojiPaletteView = (EmojiPaletteView)findViewById(R.id.sms_editor_emoji_palette_view);
        mBtnSendMessage = (ImageButton)findViewById(R.id.sms_editor_image_button_send_message);
        mSMSSenderLayout = (LinearLayout)findViewById(R.id.sms_editor);
        mConfirmDeleteLayout = (LinearLayout)findViewById(R.id.sms_thread_confirm_delete);
        // The tab view needs the palette it controls, so they are linked before any listener runs.
        mEmojiPaletteTabView.setEmojiPaletteView(mEmojiPaletteView);
        // The screen starts in compose mode: the composer is shown and the delete-confirm row is
        // INVISIBLE, so it still keeps its place in the layout.
        mSMSSenderLayout.setVisibility(View.VISIBLE);
        mConfirmDeleteLayout.setVisibility(View.INVISIBLE);

        /*
         * Destination
         */
        final String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);

        /*
         * Title bar ( title: contact menu or dial request )
         */
        mTvTitle.setTextSize(20);

        // The raw number is shown until LoadDisplayNameTask replaces it with the contact name. The
        // click handler below uses this to tell whether the number belongs to a known contact.
        mTvTitle.setText(destination);
        mTvTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                // If the title still equals the number (ignoring case), no contact name was found,
                // so a menu offers "add to contacts" or "dial". Once a name has replaced the
                // number, a tap dials the number directly.
                if(destination.equalsIgnoreCase(mTvTitle.getText().toString())) {
                    new AlertDialog.Builder(SMSThreadActivity.this)
                    .setTitle(destination)
                    .setItems(R.array.contacts_menu, new DialogInterface.OnClickListener () {
                        public void onClick(DialogInterface dialog, int item) {
                            // Item 0 opens the insert-or-edit contact screen with the number
                            // filled in. Its result reloads the title through
                            // REQUEST_CODE_INSERT_OR_EDIT_CONTENT, so a newly saved name shows up.
                            if(item == 0) {
                                tracker.trackEvent(getString(R.string.analytics_header),  // Category
                                        "insert_phone",  // Action
                                        "",  // Label
                                        0);  // Value
                                Intent intent = new Intent(
                                        Intent.ACTION_INSERT_OR_EDIT,
                                        ContactsContract.Contacts.CONTENT_URI);
                                intent.setType(
                                        ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                intent.putExtra(
                                        ContactsContract.Intents.Insert.PHONE, destination);
                                startActivityForResult(intent, REQUEST_CODE_INSERT_OR_EDIT_CONTENT);
                            }
                            // Item 1 opens the dialer with the number filled in, without placing
                            // the call, unlike a tapped phone link, which uses ACTION_CALL.
                            if(item == 1) {
                                tracker.trackEvent(getString(R.string.analytics_header),  // Category
                                        "action_phone",  // Action
                                        "",  // Label
                                        0);  // Value
                                Intent intent = new Intent(
                                        Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", destination)));
                                startActivity(intent);
                            }
                        }
                    }).show();
                }
                else {
                    Intent intent = new Intent(
                            Intent.ACTION_DIAL
                            , Uri.parse(String.format("tel:%s", destination)));
                    startActivity(intent);
                }
            }
        });
        // The contact name is looked up in the background and set as the title when found. It runs
        // again after the contacts screen returns.
        LoadDisplayNameTask task = new LoadDisplayNameTask();
        task.execute(new String[] { destination });

        /*
         * Title bar ( left: Search correspondence )
         */
        mBtnEdit.setImageResource(R.drawable.icn_header_search);
        // The left title button opens the search bar. It closes the emoji palette first, hides the
        // title bar, focuses the search field and asks for the soft keyboard with flag 1, which is
        // InputMethodManager.SHOW_IMPLICIT.
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                    mEmojiPaletteTabView.setVisibility(View.GONE);
                    mEmojiPaletteView.setVisibility(View.GONE);
                    mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
                }
                mTitlebar.setVisibility(View.GONE);
                mSearchber.setVisibility(View.VISIBLE);
                mEtSearch.requestFocus();
                InputMethodManager imm =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtSearch, 1);
            }
        });
        // The search bar starts hidden. It is shown from this button or the search menu item, and
        // closed by back, by touching the editor, or by a search with no hits.
        mSearchber.setVisibility(View.GONE);
        // The keyboard's Search action is sent to the search button, so both paths run the same
        // code. Returning true only for IME_ACTION_SEARCH lets other actions keep their default
        // handling.
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(getClass().getName(), String.format("onEditorAction v=%s, actionId=%d, event=%s"
                        , v, actionId, event));
                boolean ret = false;
                switch(actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    mBtnSearch.performClick();
                    ret = true;
                    break;
                }
                return ret;
            }
        });

        /*
         * Search bar ( search button )
         */
        mBtnSearch.setImageResource(R.drawable.icn_header_search);
        // Searches the conversation for the typed word. An empty word only shows a toast.
        // Otherwise the keyboard is hidden, a SearchThreadTask lists the hits in a dialog, and the
        // adapter highlights rows that contain the word.
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                String word = mEtSearch.getText().toString();
                if(TextUtils.isEmpty(word)) {
                    Log.w(getClass().getName(), "Search word is null.");
                    Toast.makeText(getApplicationContext(), R.string.sms_thread_summary_search_edit_text_empty, Toast.LENGTH_LONG).show();
                }
                else {
                    /*
                     * Hide keyboard
                     */
                    InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    /*
                     * To search (asynchronous)
                     */
                    SearchThreadTask task = new SearchThreadTask(word, getIntent().getStringExtra(INTENT_KEY_DESTINATION), -1);
                    task.execute(new String[] { word });
                    // The highlight is set right away and the rows are redrawn with it. The
                    // results dialog appears later, when the task finishes, and the highlight
                    // stays set after that.
                    mSMSThreadAdapter.setSearchWord(word);
                    mLvThread.invalidateViews();
                }
            }
        });

        /*
         * Title bar ( right: Fixed form)
         */
        mBtnCall.setImageResource(R.drawable.icn_header_quick);
        // The right title button opens the fixed-form menu. The chosen item index goes to
        // insertFixedForm with the message editor.
        mBtnCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                /*
                 * To show selection dialog
                 */
                new AlertDialog.Builder(SMSThreadActivity.this)
                .setTitle(R.string.menu_fixed_form)
                .setItems(R.array.fixed_form_menu, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        /*
                         * Insert into editor fixed form
                         */
                        insertFixedForm(mEtMessage, item);
                    }
                }).show();
            }
        });

        /*
         * Editor ( left: Change IME )
         */
        mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
        // Switches between the keyboard and the emoji palette. If EmojiUtil reports that the
        // required app is missing, only the install dialog is shown. Otherwise a visible palette
        // is closed in favour of the keyboard, and a hidden palette is opened after the keyboard
        // is dismissed.
        mBtnChangeIme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                /*
                 * Check Dcloud application installing
                 */
                if(!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
                    /*
                     * To show install status dialog
                     */
                    showInstallDialog(SMSThreadActivity.this);
                }else {
                    // Palette open: ask for the keyboard on the editor, hide both palette views
                    // and restore the palette icon on the button.
                    if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                        InputMethodManager inputMethodManager =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(mEtMessage, 0);
                        mEmojiPaletteTabView.setVisibility(View.GONE);
                        mEmojiPaletteView.setVisibility(View.GONE);
                        mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
                    }
                    else {
                        /*
                         * Hide keyboard
                         */
                        InputMethodManager inputMethodManager =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        if(getCurrentFocus() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    0);
                        }
                        // The palette is not shown right away. Posting MSG_SHOW_DCLOUD_PALETTE
                        // with a 50 ms delay means it opens on a later pass of the message queue,
                        // after the hide request has been issued.
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_DCLOUD_PALETTE, 50);
                    }
                    // The editor takes focus in both branches, so input from either the keyboard
                    // or the palette goes into it.
                    mEtMessage.requestFocus();
                }
            }
        });

        /*
         * Show the remaining number of letters 
         */
        int max;
        // The starting limit depends on whether Gsm7bitUtil treats the current text as GSM 7-bit.
        // The limit is 135 if so and 45 if not, and onChangedText repeats the same choice after
        // every edit.
        boolean isGsm7bit = Gsm7bitUtil.isGsm7bitString(mEtMessage.getPlainText(false));
        if(isGsm7bit) {
            max = 135;
        }
        else {
            max = (Integer.valueOf(45));
        }
        // The counter reads "typed/limit", for example "0/135" for 7-bit text. setTextLimit passes
        // the same limit to the editor, which calls onInputSizeOver when input would go past it.
        mTvMessageLength.setText(String.format("%d/%d",
                mEtMessage.getTextCurrentInputCount(),
                max));
        mEtMessage.setTextLimit(max);
        // Whether the counter is shown comes from SMSSettings. INVISIBLE keeps its space in the
        // layout, so the editor row keeps the same width either way. The same check runs again
        // after the settings screen returns.
        SMSSettings settings = new SMSSettings();
        if(settings.getRemainingCharactersDisplayed(this)) {
            mTvMessageLength.setVisibility(View.VISIBLE);
        }
        else {
            mTvMessageLength.setVisibility(View.INVISIBLE);
        }

        // The editor's text scale comes from the same settings. The adapter reads the same scale
        // for the message rows.
        mEtMessage.setScale(Utils.getDisplayScale(this, settings));

        mEtMessage.setOnEmojiEditTextActionListener(new EmojiEditText.OnEmojiEditTextActionListener() {
            @Override
            public boolean onInputSizeOver(int inputCharType) {
                Log.i(getClass().getName(), String.format("onInputSizeOver inputCharType=%s", inputCharType));
                if(mLengthOverToast == null) {
                    mLengthOverToast = Toast.makeText(SMSThreadActivity.this, R.string.common_toast_over_text_length, Toast.LENGTH_SHORT);
                }
                else {
                    mLengthOverToast.cancel();
                }
                mLengthOverToast.show();
                return false;
            }

            @Override
            public void onChangedText(int textInputType) {
                Log.i(getClass().getName(), String.format("onChangedText textInputType=%s", textInputType));
                int length = mEtMessage.getTextCurrentInputCount();
                int max;
                boolean isGsm7bit = Gsm7bitUtil.isGsm7bitString(mEtMessage.getPlainText(false));
                if(isGsm7bit) {
                    max = (Integer.valueOf(135));
                }
                else {
                    max = (Integer.valueOf(45));
                    // Trim the text when it exceeds the non-GSM 7bit limit
                    if(max < length) {
                        // The caret position is saved before trimming because setText moves it.
                        // After the loop it is clamped to the new text length and put back.
                        int selectedEnd = mEtMessage.getSelectionEnd();
                        if(mLengthOverToast == null) {
                            mLengthOverToast = Toast.makeText(SMSThreadActivity.this, R.string.common_toast_over_text_length, Toast.LENGTH_SHORT);
                        }
                        else {
                            mLengthOverToast.cancel();
                        }
                        mLengthOverToast.show();
                        // Removes one trailing character at a time, recomputing the count and the
                        // limit after each cut, because removing the character that broke 7-bit
                        // encoding brings back the 135 limit. Example: 50 characters ending in one
                        // non-7-bit character gives max 45 and length 50; after one cut the text
                        // is 7-bit, max becomes 135 and the loop stops at 49.
                        while(max < length) {
                            Editable text = mEtMessage.getText();
                            Editable newText = (Editable)text.subSequence(0, text.length() - 1);
                            mEtMessage.setText(newText);
                            length = mEtMessage.getTextCurrentInputCount();
                            String tmp = mEtMessage.getPlainText(false);
                            boolean is7bit = Gsm7bitUtil.isGsm7bitString(tmp);
                            if(is7bit) {
                                max = (Integer.valueOf(135));
                            }
                            else {
                                max = (Integer.valueOf(45));
                            }
                        }
                        // The caret is clamped against the raw Editable length, not the input
                        // count, because setSelection takes offsets into the Editable.
                        length = mEtMessage.getText().length();
                        if(length < selectedEnd) {
                            selectedEnd = length;
                        }
                        mEtMessage.setSelection(selectedEnd);
                    }
                }
                // The limit and the counter are set on every edit, so a switch between 135 and 45
                // shows up at once, for example "49/135" after the trim above.
                mEtMessage.setTextLimit(max);
                mTvMessageLength.setText(String.format("%d/%d", length, max));
            }
        });

        // Touching the editor closes an open search bar and clears its text. While the palette is
        // open, ACTION_DOWN brings back the palette's editor controls, and ACTION_UP turns text
        // editing off until MSG_ENABLE_TEXT_EDITOR turns it back on from the handler queue.
        // Returning false lets the EditText still handle the touch itself.
        mEtMessage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(getClass().getName(), String.format("onTouch v=%s, event=%s", v, event));

                // Search Bar reset
                if (mSearchber.getVisibility() == View.VISIBLE) {
                    mTitlebar.setVisibility(View.VISIBLE);
                    mSearchber.setVisibility(View.GONE);
                    mEtSearch.setText("");
                }

                if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(mEmojiPaletteView.getVisibility() == View.VISIBLE) {
                            mEmojiPaletteView.showEditorController();
                        }
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP) {
                        mEtMessage.setIsTextEditor(false);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENABLE_TEXT_EDITOR));
                    }
                }
                return false;
            }

        });
        // While the palette is open, the long click is consumed by returning true, so the editor's
        // default long-press handling does not run. With the palette closed it runs as usual.
        mEtMessage.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Log.i(getClass().getName(), String.format("onLongClick v=%s", v));
                boolean ret = false;
                if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                    ret = true;
                }
                return ret;
            }
        });

        mBtnSendMessage.setImageResource(R.drawable.icn_send);
        // Sends the message only when the plain text is at least one character long and no send
        // dialog is currently showing, so a second tap during a send does nothing. The keyboard
        // and the palette are closed before the blocking dialog appears.
        mBtnSendMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                if(mEtMessage.getPlainText(false).length() >= 1) {
                    if(mSendProgressDialog == null || mSendProgressDialog.isShowing() == false) {
                        /*
                         * Hide keyboard
                         */
                        InputMethodManager inputMethodManager =
                            (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                        inputMethodManager.hideSoftInputFromWindow(mEtMessage.getWindowToken(), 0);

                        mEmojiPaletteTabView.setVisibility(View.GONE);
                        mEmojiPaletteView.setVisibility(View.GONE);

                        // A new non-cancelable spinner is shown for each send, and the same dialog
                        // is passed to SMSSender. SMSSentReceiver dismisses it when the sent
                        // broadcast arrives.
                        mSendProgressDialog = new ProgressDialog(SMSThreadActivity.this);
                        mSendProgressDialog.setMessage(getResources().getString(R.string.sms_thread_sending_message));
                        mSendProgressDialog.setIndeterminate(false);
                        mSendProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mSendProgressDialog.setCancelable(false);
                        mSendProgressDialog.show();

                        SMSSender sender = new SMSSender();
                        // The text that is sent comes from getPlainText(true). Every length and
                        // emptiness check in this class uses getPlainText(false).
                        String message = mEtMessage.getPlainText(true);
                        // Errors reported through mOnSMSSenderListener become toasts. The editor
                        // is cleared only by SMSSentReceiver, on RESULT_OK.
                        sender.sendShortMessage(SMSThreadActivity.this,
                                mSendProgressDialog,
                                destination,
                                message,
                                mOnSMSSenderListener);
                    }
                }
            }
        });

        // Palette tab listener. Button types 0 to 3 all hide the keyboard and show the palette,
        // other types do nothing, and every callback returns false.
        mEmojiPaletteTabView.setOnEmojiPaletteTabViewActionListener(new EmojiPaletteTabView.OnEmojiPaletteTabViewActionListener() {
            public boolean onButtonLongClick(int buttonType) {
                Log.i(getClass().getName(), String.format("onButtonLongPress buttonType=%d", buttonType));
                return false;
            }
            public boolean onButtonClick(int buttonType) {
                Log.i(getClass().getName(), String.format("onButtonClick buttonType=%d", buttonType));
                boolean ret = false;
                switch(buttonType) {
                case 0:
                case 2:
                case 1:
                case 3:
                    InputMethodManager inputMethodManager =
                        (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    if(getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    mEmojiPaletteView.setVisibility(View.VISIBLE);
                    break;
                }
                return ret;
            }
            public boolean onPaletteTypeChange(int paletteType) {
                Log.i(getClass().getName(), String.format("onPaletteTypeChange paletteType=%d", paletteType));
                return false;
            }

            @Override
            public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode) {
                Log.i(getClass().getName(), "onIntentDcloudApp");
                return false;
            }
        });

        // Palette listener. Only onContentsClick acts: it inserts the picked content into the
        // message editor at the editor's own insertion point. The other callbacks only log and
        // return false.
        mEmojiPaletteView.setOnEmojiPaletteViewActionListener(new EmojiPaletteView.OnEmojiPaletteViewActionListener() {
            public boolean onTagChange(DcloudTagData tadData) {
                Log.i(getClass().getName(), String.format("onTagChange tagId=%s, tagName=%s", tadData.id, tadData.name));
                return false;
            }
            public boolean onPaletteChange(DcloudPaletteData paletteData) {
                Log.i(getClass().getName(), String.format("onPaletteChange paletteId=%s, paletteName=%s", paletteData.id, paletteData.name));
                return false;
            }
            public boolean onContentsLongClick(DcloudContentData contentData) {
                Log.i(getClass().getName(), String.format("onContentsLongClick contentsId=%s, width=%d, height=%d", contentData.id, contentData.width, contentData.height));
                return false;
            }
            public boolean onContentsClick(DcloudContentData contentData) {
                Log.i(getClass().getName(), String.format("onContentsClick contentsId=%s, width=%d, height=%d", contentData.id, contentData.width, contentData.height));
                mEtMessage.insertDContents(contentData);
                return false;
            }
            @Override
            public boolean onIntentDcloudApp(Activity[] activity, Integer[] requestCode) {
                Log.i(getClass().getName(), "onIntentDcloudApp");
                return false;
            }
        });
        // Links the palette to the editor it inserts into and controls.
        mEmojiPaletteView.setEditor(mEtMessage);

        /*
         * Delete selected item alert allotting
         */
        mConfirmDeleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(getClass().getName(), String.format("onClick v=%s", v));
                AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadActivity.this);
                dlg.setTitle(R.string.sms_thread_delete_message_confirmation_dialog_title);
                dlg.setMessage(R.string.sms_thread_delete_message_confirmation_dialog_message);
                dlg.setPositiveButton(R.string.sms_thread_delete_message_confirmation_dialog_no, null);
                dlg.setNegativeButton(R.string.sms_thread_delete_message_confirmation_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
                        /*
                         * Batch delete (asynchronous) 
                         */
                        MultipleDeleteTask task = new MultipleDeleteTask();
                        task.execute();
                    }
                });
                dlg.show();
            }
        });

        // Unless the activity was opened as a reply, the soft keyboard is kept hidden when the
        // window first shows. A restored draft still gets focus, but no keyboard.
        if(getIntent().getBooleanExtra(INTENT_KEY_REPLY, false) == false) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Both receivers are registered here and unregistered in onDestroy. They must stay paired,
        // or the activity would still receive broadcasts after it is gone.
        mSMSSentReceiver = new SMSSentReceiver();
        registerReceiver(mSMSSentReceiver, new IntentFilter("com.fensafen.dcloud.decomessage.sms.SMS_SENT_ACTION"));

        mSMSThreadReceiver = new SMSThreadReceiver();
        registerReceiver(mSMSThreadReceiver, new IntentFilter("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_SCREEN"));
        // One receiver instance is registered for two actions. Its onReceive branches on the
        // action string.
        registerReceiver(mSMSThreadReceiver, new IntentFilter("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_TARGET_MSG"));

        // The header row consumes all touches by returning true, and it restores the palette's
        // editor controls. Because it is a list header, every list position is shifted by
        // getHeaderViewsCount when a message row is selected.
        LinearLayout threadHeader = (LinearLayout)inflater.inflate(R.layout.sms_thread_header, null);
        threadHeader.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(mEmojiPaletteView.getVisibility() == View.VISIBLE) {
                    mEmojiPaletteView.showEditorController();
                }
                return true;
            }
        });
        mLvThread.addHeaderView(threadHeader);
        // The adapter gets the same list object that mSMSThreadList refers to, so changes made
        // through the field show up in the list after notifyDataSetChanged.
        mSMSThreadList = new ArrayList<ShortMessage>();
        mSMSThreadAdapter = new SMSThreadAdapter(mSMSThreadList);
        mLvThread.setAdapter(mSMSThreadAdapter);

        // The saved draft for this number is loaded into the editor and deleted from the store.
        // onBackPressed writes a new draft if text is left when the user leaves.
        SetDraftTask setDraftTask = new SetDraftTask();
        setDraftTask.execute(new String[] { destination });

        // sinceId -1 asks for a full load with a progress dialog. After the load the list jumps to
        // the last row, or to the message named by INTENT_KEY_SEARCH_ID.
        LoadThreadTask loadThreadtask = new LoadThreadTask(destination, -1, true);
        loadThreadtask.execute();

        // The display size is read once and captured for the background drawable below, so the
        // background is drawn at the size of the display.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        final int dispW = disp.getWidth();
        final int dispH = disp.getHeight();
        // Background
        final Bitmap bgBitmap = Utils.cutOutBitmap(this, dispW, dispH, 0,
                R.drawable.background_01);

        // The draw override ignores the drawable's bounds and always stretches the whole bitmap
        // into the rectangle from (0,0) to the display width and height.
        Drawable bgDrawable = new BitmapDrawable(bgBitmap) {
            @Override
            public void draw(Canvas canvas) {
                Rect srcRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
                Rect dstRect = new Rect(0, 0, dispW, dispH);
                canvas.drawBitmap(bgBitmap, srcRect, dstRect, null);
            }
        };
        ((FrameLayout) findViewById(R.id.sms_thread)).setBackgroundDrawable(bgDrawable);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // The TelephonyManager is fetched on every resume. SMSThreadAdapter.getView calls
        // getLine1Number on it for sent rows.
        Log.i(getClass().getName(), "onResume");
        super.onResume();

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The palette is always closed on resume, and the IME button goes back to the palette
        // icon.
        mEmojiPaletteTabView.setVisibility(View.GONE);
        mEmojiPaletteView.setVisibility(View.GONE);
        mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);

        // Rows are redrawn on resume, so rows come back with the current cached pictures and
        // settings.
        mSMSThreadAdapter.notifyDataSetChanged();
        mLvThread.invalidateViews();

        // The editor's animation is started here and stopped in onPause, so it only runs while the
        // activity is in the foreground.
        mEtMessage.startAnimation();
        mEtMessage.invalidate();

        // When the app checked by EmojiUtil is missing, the install dialog is shown at most once
        // per application object. DecoMessageApplication records that it has been shown.
        if(!EmojiUtil.isInstalledDcloudApp(getApplicationContext())) {
            if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                InputMethodManager inputMethodManager =
                    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mEtMessage, 0);
                mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
            }
            DecoMessageApplication app = (DecoMessageApplication)getApplication();
            if(app.isInstallCheckShowed() == false) {
                /*
                 * To show install status dialog
                 */
                showInstallDialog(SMSThreadActivity.this);
                app.setInstallCheckedFlg();
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Stops the editor animation started in onResume.
        Log.i(getClass().getName(), "onPause");
        super.onPause();
        mEtMessage.stopAnimation();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Tears down in this order: the shared progress dialog, both receivers, the image cache,
        // then the view tree through cleanupView.
        Log.i(getClass().getName(), "onDestroy");
        super.onDestroy();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mSMSSentReceiver != null) {
            unregisterReceiver(mSMSSentReceiver);
        }

        if (mSMSThreadReceiver != null) {
            unregisterReceiver(mSMSThreadReceiver);
        }

        if (mImageCache != null) {
            mImageCache.clear();
        }
        cleanupView(findViewById(R.id.sms_thread));

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: first the search bar, then the emoji palette, then
        // delete mode. Only when none is open does it save a draft and leave.
        Log.i(getClass().getName(), "onBackPressed");
        if(mSearchber.getVisibility() == View.VISIBLE) {
            mTitlebar.setVisibility(View.VISIBLE);
            mSearchber.setVisibility(View.GONE);
            mEtSearch.setText("");
        }
        else if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
            mEmojiPaletteTabView.setVisibility(View.GONE);
            mEmojiPaletteView.setVisibility(View.GONE);
            mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
        }
        else if(mConfirmDeleteLayout.getVisibility() == View.VISIBLE) {
            // Leaving delete mode throws away the selection and redraws, so the delete highlight
            // is removed from the rows.
            mSMSSenderLayout.setVisibility(View.VISIBLE);
            mConfirmDeleteLayout.setVisibility(View.INVISIBLE);
            mDeleteMessageList = null;
            mSMSThreadAdapter.notifyDataSetChanged();
        }
        else {
            String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);
            String message = mEtMessage.getPlainText(false);
            int length = mEtMessage.getTextCurrentInputCount();
            // A draft is stored only when the editor has input. It is saved as a send-type row
            // with draft 1 and unread 0, which LoadThreadTask's draft = 0 filter leaves out and
            // SetDraftTask loads on the next visit.
            if(length > 0) {
                // Save the unsent text as a draft
                destination = PhoneNumberUtils.stripSeparators(destination);
                ContentValues values = new ContentValues();
                values.put("message_type", ShortMessage.MESSAGE_TYPE_SEND);
                values.put("destination", destination);
                values.put("timestamp", System.currentTimeMillis());
                values.put("message", message);
                values.put("delivered", 0);
                values.put("draft", 1);
                values.put("unread", 0);
                values.put("protection", 0);
                values.put("registered_date", System.currentTimeMillis());
                values.put("last_updated", System.currentTimeMillis());
                values.put("msg_convert", 0);
                getContentResolver().insert(ShortMessage.CONTENT_URI, values);
                Toast.makeText(this, R.string.sms_thread_toast_saved_to_draft, Toast.LENGTH_LONG).show();
                Intent data = new Intent();
                // RESULT_OK is set only when a draft was saved, so the caller can tell that the
                // store changed.
                setResult(RESULT_OK, data);
            }
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles four results. A contact edit reloads the title. An image pick starts a square
        // crop. A crop result stores the picture. A settings result rebuilds the adapter and
        // reloads the thread.
        Log.i(getClass().getName(), String.format(
                "onActivityResult requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data));

        final String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);

        switch(requestCode) {
        case REQUEST_CODE_INSERT_OR_EDIT_CONTENT:
            // The title is reloaded whatever the result code is, because a contact name may have
            // been added or changed.
            LoadDisplayNameTask task = new LoadDisplayNameTask();
            task.execute(new String[] { destination });
            break;
        case REQUEST_CODE_GET_CONTENT:
            switch(resultCode) {
            case RESULT_OK:
                Uri uri = data.getData();
                // Asks the crop activity for a size x size square with a 1:1 aspect ratio, scaled.
                // "return-data" makes the bitmap come back in the result extras instead of as a
                // file.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setData(uri);
                int size = getResources().getDimensionPixelSize(R.dimen.sms_thread_image_size);
                intent.putExtra("outputX", size);
                intent.putExtra("outputY", size);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, REQUEST_CODE_CROP_PICK);
                break;
            default:
                break;
            }
            break;
        case REQUEST_CODE_CROP_PICK:
            switch(resultCode) {
            case RESULT_OK:
                Bundle extras = data.getExtras();
                // The cropped bitmap is read from the "data" extra of the result.
                Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                Log.d(getClass().getName(), String.format(
                        "onActivityResult bitmap=%s, width=%d, height=%d",
                        bitmap, bitmap.getWidth(), bitmap.getHeight()));
                // The picture is saved under mGetContentsTarget, the number chosen in
                // selectPicture. It goes into the memory cache and into the private file
                // "<number>.png", the same name LoadContactsImageTask and selectPicture read, so
                // it lasts after the cache is cleared.
                putImageCache(mGetContentsTarget, new BitmapDrawable(bitmap));
                FileOutputStream output = null;
                try {
                    output = openFileOutput(String.format("%s.png", mGetContentsTarget), MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Rows are redrawn so getView picks up the new cache entry.
                mSMSThreadAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
            break;
        case REQUEST_CODE_SETTING:
            switch (resultCode) {
            case RESULT_OK:
                // After settings change, the counter visibility and the editor scale are applied
                // again.
                SMSSettings settings = new SMSSettings();
                if(settings.getRemainingCharactersDisplayed(this)) {
                    mTvMessageLength.setVisibility(View.VISIBLE);
                }
                else {
                    mTvMessageLength.setVisibility(View.INVISIBLE);
                }

                mEtMessage.setScale(Utils.getDisplayScale(this, settings));

                // A new adapter is made because SMSThreadAdapter reads the display method and
                // scale only in its constructor. The list is then fully reloaded into the new
                // backing list.
                mSMSThreadList = new ArrayList<ShortMessage>();
                mSMSThreadAdapter = new SMSThreadAdapter(mSMSThreadList);
                mLvThread.setAdapter(mSMSThreadAdapter);
                LoadThreadTask loadThreadtask = new LoadThreadTask(destination, -1, true);
                loadThreadtask.execute();
                break;
            default:
                break;
            }
            break;

        default :
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Shows the image warning dialog once, the first time the window gets focus while the
        // display method is not balloon. The preference flag is committed before the dialog is
        // shown, so it is never shown again, even if the dialog is not dismissed.
        Log.i(getClass().getName(), String.format("onWindowFocusChanged hasFocus=%s", hasFocus));

        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            SMSSettings settings = new SMSSettings();
            int displayMethod = settings.getDisplayMethod(this);
            if (displayMethod != SMSSettings.SMS_DISPLAY_METHOD_BALLOON) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean initializedImages = preferences.getBoolean(PREFERENCE_KEY_INITIALIZED_IMAGES, false);
                if (initializedImages == false) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(PREFERENCE_KEY_INITIALIZED_IMAGES, true);
                    editor.commit();

                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setTitle(R.string.sms_thread_image_warning_title);
                    dlg.setMessage(R.string.sms_thread_image_warning_messege);
                    dlg.setPositiveButton(R.string.common_message_ok, null);
                    dlg.show();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In delete mode it returns false, so the menu does not open. Otherwise "create" is always
        // disabled and "delete" is enabled only when deleteMenuFlg is set.
        Log.i(getClass().getName(), String.format("onPrepareOptionsMenu menu=%s", menu));
        boolean ret = false;
        if(mConfirmDeleteLayout.getVisibility() != View.VISIBLE) {
            menu.findItem(R.id.menu_create).setEnabled(false);
            if(!deleteMenuFlg) {
                menu.findItem(R.id.menu_delete).setEnabled(false);
            }
            else {
                menu.findItem(R.id.menu_delete).setEnabled(true);
            }
            ret = true;
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fensafen.dcloud.decomessage.DecoMessageBaseActivity#onOptionsItemSelected
     * (android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles three items: search, delete the whole thread, and start per-message selection.
        // Other items go to the base class.
        Log.i(getClass().getName(), String.format("onOptionsItemSelected item=%s", item));
        boolean result;
        final String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);
        switch (item.getItemId()) {
        case R.id.menu_search:
        {
            // Same path as the left title button: close the palette, swap the title bar for the
            // search bar, focus the field and show the keyboard.
            if(mEmojiPaletteTabView.getVisibility() == View.VISIBLE) {
                mEmojiPaletteTabView.setVisibility(View.GONE);
                mEmojiPaletteView.setVisibility(View.GONE);
                mBtnChangeIme.setImageResource(R.drawable.icn_dcloud);
            }
            mTitlebar.setVisibility(View.GONE);
            mSearchber.setVisibility(View.VISIBLE);
            mEtSearch.requestFocus();
            InputMethodManager imm =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtSearch, 1);
            result = true;
            break;
        }
        case R.id.menu_delete_thread:
        {
            tracker.trackEvent(getString(R.string.analytics_pref),  // Category
                    "delete_thread",  // Action
                    "",  // Label
                    0);  // Value
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.delete_thread_confirmation_dialog_title);
            dlg.setMessage(R.string.delete_thread_confirmation_dialog_message);
            dlg.setPositiveButton(R.string.delete_thread_confirmation_dialog_no, null);
            // The thread is deleted only from the button labelled with the "yes" string. The
            // number captured from the intent names the thread.
            dlg.setNegativeButton(R.string.delete_thread_confirmation_dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
                    DeleteThreadTask task = new DeleteThreadTask();
                    task.execute(new String[] { destination });
                }
            });
            dlg.show();
            result = true;
            break;
        }
        case R.id.menu_delete_choice:
        {
            tracker.trackEvent(getString(R.string.analytics_pref),  // Category
                    "delete_choice",  // Action
                    "",  // Label
                    0);  // Value
            // Delete-selection mode starts with an empty selection. Rows are then added or removed
            // by clicking them, and the confirm row runs the batch delete.
            mSMSSenderLayout.setVisibility(View.GONE);
            mConfirmDeleteLayout.setVisibility(View.VISIBLE);
            mDeleteMessageList = new ArrayList<ShortMessage>();
            result = true;
            break;
        }
        default:
            result = super.onOptionsItemSelected(item);
        }

        Log.i(getClass().getName(), String.format("onOptionsItemSelected result=%s", result));

        return result;
    }

    /**
     * To get image cache
     * @param destination Destination ( => Phone number )
     * @return Image cache
     */
    private Drawable getImageCache(String destination) {
        // Returns null both when no entry exists and when the garbage collector has cleared the
        // soft reference. It also returns null for an entry stored with a null drawable, and
        // callers treat every null as a miss.
        Log.i(getClass().getName(), String.format("getImageCache destination=%s",
                destination));
        Drawable drawable = null;
        if(mImageCache != null) {
            SoftReference<Drawable> ref = mImageCache.get(destination);
            if(ref != null) {
                drawable = ref.get();
            }
        }
        Log.i(getClass().getName(), String.format("getImageCache drawable=%s",
                drawable));
        return drawable;
    }

    /**
     * To register image cache
     * @param destination Destination ( => Phone number )
     * @param drawable Image cache
     */
    private void putImageCache(String destination, Drawable drawable) {
        // Overwrites any entry for the number. Passing null stores a reference to null, which
        // makes the next lookup miss, and selectPicture uses this to force a reload.
        Log.i(getClass().getName(), String.format(
                "putImageCache destination=%s, drawable=%s",
                destination, drawable));
        mImageCache.put(destination, new SoftReference<Drawable>(drawable));
    }

    /**
     * Message deletion process task
     */
    private class DeleteTask extends AsyncTask<ShortMessage, Void, Integer> {

        /**
         * Each DeleteTask creates its own progress dialog, separate from the activity's shared
         * one.
         */
        private ProgressDialog mProgressDialog = null;
        private ShortMessage mMsg = null;

        /**
         * The message is kept so that onPostExecute can remove that object from mSMSThreadList
         * after the delete succeeds.
         */
        protected DeleteTask(ShortMessage msg) {
            super();
            mMsg = msg;
        }

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.delete_thread_executing_dialog_message));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // Once a delete starts, the menu's delete item stays disabled until a row is drawn
            // again.
            deleteMenuFlg = false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(ShortMessage... params) {
          // Holds the sync lock, as the list's delete does, so a sync cannot mirror the deletion
          // first and leave this delete no rows to remove.
          synchronized (SyncSmsDb.mLock) {
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
            // The row's "base_id" is read first. When it is positive, the row with that _id under
            // SyncSmsDb.SMS_URI is deleted as well, and only then is the row itself deleted. This
            // order matters because base_id cannot be read once the row is gone.
            Uri deleteUri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, params[0].id);

            // Delete the synced base message too
            Cursor cursor = getContentResolver().query(deleteUri, new String[] { "base_id" }, null, null, null);
            cursor.moveToFirst();
            int num = cursor.getCount();
            if(num > 0) {
                int baseId = cursor.getInt(0);
                if(baseId > 0) {
                    StringBuilder where = new StringBuilder("_id IN(");
                    where.append(baseId).append(")");
                    getContentResolver().delete(SyncSmsDb.SMS_URI, where.toString(), null);
                }
            }
            cursor.close();

            // Delete
            int ret = getContentResolver().delete(deleteUri, null, null);
            Log.i(getClass().getName(), String.format("doInBackground deleteRows=%d", ret));

            // The count is that of the row delete only; the base delete is not included.
            // onPostExecute treats 0 as failure.
            return ret;
          }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%d", result));
            mProgressDialog.dismiss();

            if (result > 0) {
                Toast.makeText(SMSThreadActivity.this, R.string.sms_thread_delete_message_success, Toast.LENGTH_LONG).show();
                // List.remove matches by equals on the ShortMessage that was passed in, then the
                // list is redrawn.
                mSMSThreadList.remove(mMsg);
                mSMSThreadAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(SMSThreadActivity.this, R.string.sms_thread_delete_message_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Thread deleting task
     */
    private class DeleteThreadTask extends AsyncTask<String, Void, Integer> {

        /**
         * A separate spinner for the whole-thread delete. It is non-cancelable and is dismissed in
         * onPostExecute.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.delete_thread_executing_dialog_message));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            deleteMenuFlg = false;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Integer doInBackground(String... params) {
          // Holds the sync lock, as DeleteTask does.
          synchronized (SyncSmsDb.mLock) {
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
            // The thread URI is built from the encoded number, the same way LoadThreadTask builds
            // it.
            Uri delThread = Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(params[0]));

            // Delete the synced base messages too
            Cursor cursor = getContentResolver().query(delThread, new String[] { "base_id" }, null, null, null);
            cursor.moveToFirst();
            int num = cursor.getCount();
            // Builds one IN list of all positive base ids in the thread, then removes the trailing
            // comma. For example, base ids 12, 0 and 15 give "_id IN(12,15," and then "_id
            // IN(12,15)". If no id is positive, the builder is still only the prefix and the base
            // delete is skipped.
            StringBuilder where = new StringBuilder("_id IN(");
            for(int index = 0; index < num; index++) {
                int baseId = cursor.getInt(0);
                if(baseId > 0) {
                    where.append(baseId).append(",");
                }
                cursor.moveToNext();
            }
            cursor.close();
            if(where.length() > "_id IN(".length()) {
                int tail = where.length();
                where.delete(tail - 1, tail);
                where.append(")");
                getContentResolver().delete(SyncSmsDb.SMS_URI, where.toString(), null);
            }

            // Delete
            int ret = getContentResolver().delete(delThread, null, null);
            Log.i(getClass().getName(), String.format("doInBackground deleteRows=%d", ret));

            return ret;
          }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Integer result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%d", result));
            mProgressDialog.dismiss();

            if (result > 0) {
                Toast.makeText(SMSThreadActivity.this, R.string.delete_thread_success, Toast.LENGTH_LONG).show();
                // On success the activity finishes, because the thread it shows is gone. On
                // failure it stays open with an error toast.
                finish();
            } else {
                Toast.makeText(SMSThreadActivity.this, R.string.delete_thread_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Contact image loading task
     */
    private class LoadContactsImageTask extends AsyncTask<String, Void, Drawable> {

        /**
         * The number is taken from the ImageView's tag when the task is created. onPostExecute
         * compares it with the current tag, so a recycled row that now shows another number is not
         * given this picture.
         */
        private String mDestination = null;
        private ImageView mImageView = null;

        public LoadContactsImageTask(ImageView imageView) {
            mImageView = imageView;
            mDestination = (String) imageView.getTag();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Drawable doInBackground(String... params) {
            // Searching duplicate processing prevention included in synchronization block
            synchronized (SMSThreadActivity.this) {
                // Every lookup holds the activity's monitor, so only one picture or name lookup
                // runs at a time. A second task for the same number then finds the entry the first
                // one cached. The order is: memory cache, then the private "<number>.png" file,
                // then the contact photo, then no_image.
                Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
                Drawable drawable = null;
                if (TextUtils.isEmpty(params[0])) {
                    Log.w(getClass().getName(), "doInBackground Parameter is empty.");
                } else {
                    // Retrieve from memory cache
                    drawable = getImageCache(params[0]);
                    if (drawable != null) {
                        Log.i(getClass().getName(), String.format("doInBackground drawable=%s", drawable));
                    } else {
                        // Retrieve from file cache folder
                        FileInputStream input = null;
                        try {
                            // A missing file throws FileNotFoundException, which is caught and
                            // means "no file". The search then moves on to the contacts provider.
                            input = openFileInput(String.format("%s.png", params[0]));
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            if (bitmap != null) {
                                drawable = new BitmapDrawable(bitmap);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (drawable != null) {
                            // File cache hit
                            putImageCache(params[0], drawable);
                            Log.i(getClass().getName(), String.format("doInBackground drawable=%s", drawable));
                        } else {
                            // Retrieve from contact database
                            long contactId = 0;
                            Uri lookpUri = Uri.withAppendedPath(
                                    PhoneLookup.CONTENT_FILTER_URI, Uri.encode(params[0]));
                            Cursor lookupCursor = getContentResolver().query(lookpUri,
                                    new String[] { PhoneLookup._ID }, null, null, null);
                            if (lookupCursor != null) {
                                if (lookupCursor.moveToFirst()) {
                                    contactId = lookupCursor.getLong(0);
                                }
                                lookupCursor.close();
                            }

                            Uri photoUri = Uri.withAppendedPath(
                                    ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                                    Contacts.Photo.CONTENT_DIRECTORY);
                            Cursor photoCursor = getContentResolver().query(photoUri,
                                    new String[] { Contacts.Photo.PHOTO }, null, null, null);
                            if (photoCursor != null) {
                                if (photoCursor.moveToFirst()) {
                                    byte[] data = photoCursor.getBlob(0);
                                    if (data != null) {
                                        drawable = Drawable.createFromStream(new ByteArrayInputStream(data), null);
                                    }
                                }
                                photoCursor.close();
                            }

                            if (drawable != null) {
                                // Contact database hit
                                putImageCache(params[0], drawable);
                                Log.i(getClass().getName(), String.format("doInBackground drawable=%s", drawable));
                            } else {
                                // Not found any drawable
                                drawable = getResources().getDrawable(R.drawable.no_image);
                                putImageCache(params[0], drawable);
                                Log.i(getClass().getName(), String.format("doInBackground drawable=%s", drawable));
                            }
                        }
                    }
                }

                return drawable;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Drawable drawable) {
            // A null result only logs. A picture is applied only if the view's tag still equals
            // the number the task was created for.
            Log.i(getClass().getName(), String.format("onPostExecute drawable=%s", drawable));
            if (drawable == null) {
                Log.w(getClass().getName(), "Drawable is null.");
            } else {
                if (mDestination.equals((String) mImageView.getTag())) {
                    mImageView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Display name retrieving task
     */
    private class LoadDisplayNameTask extends AsyncTask<String, Void, String> {
        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... params) {
            // Search duplication prevention included in the synchronized block
            synchronized (SMSThreadActivity.this) {
                // Looks up the display name through PhoneLookup with the encoded number. It
                // returns null for an empty number, a null cursor or no match, and the title then
                // keeps the raw number.
                Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));

                String displayName = null;
                if (TextUtils.isEmpty(params[0])) {
                    Log.w(getClass().getName(), "doInBackground Parameter is empty.");
                } else {
                    Uri uri = Uri.withAppendedPath(
                            PhoneLookup.CONTENT_FILTER_URI, Uri.encode(params[0]));
                    String[] projection = {PhoneLookup.DISPLAY_NAME};
                    String selection = null;
                    String[] selectionArgs = null;

                    Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(0);
                        } else {
                            Log.w(getClass().getName(), "Is not in your address book.");
                        }
                        cursor.close();
                    }

                    Log.i(getClass().getName(), String.format("doInBackground displayName=%s",
                            displayName));
                }

                return displayName;
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            if(TextUtils.isEmpty(result)) {
                Log.w(getClass().getName(), "Result is null.");
            } else {
                // An empty result leaves the title unchanged, so the title click handler keeps
                // offering the add-contact menu.
                mTvTitle.setText(result);
            }
        }
    }

    /**
     * Send reception message retrieving task
     */
    private class LoadThreadTask extends AsyncTask<Void, Void, List<ShortMessage>> {

        /**
         * -1 is the sinceId that means "load the whole thread". onPostExecute checks for it to
         * choose between replacing the list and appending to it.
         */
        private static final int ALL_THREAD_MESSAGE = -1;

        /**
         * Only the first full load shows the spinner. Loads triggered by broadcasts pass false.
         */
        private boolean mShowProgressDialog = false;
        /** Destination ( => Phone number ) */
        private String mDestination = null;
        /** Id of the last message */
        private long mSinceId = 0;

        /**
         * Constructor
         * @param destination Destination ( => Phone number ) 
         * @param sinceId Id of the last message
         * @param showProgressDialog Whether to display progress dialog
         */
        protected LoadThreadTask(String destination, long sinceId, boolean showProgressDialog) {
            super();
            mDestination = destination;
            mSinceId = sinceId;
            mShowProgressDialog = showProgressDialog;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            if (mShowProgressDialog) {
                // The activity's shared dialog is created the first time and reused. It is shown
                // only if it is not already showing, so overlapping loads do not stack dialogs.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(SMSThreadActivity.this);
                }
                mProgressDialog.setMessage(getResources().getString(R.string.sms_thread_summary_loading_message));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(false);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected List<ShortMessage> doInBackground(Void... params) {
            // Load duplication prevention to be included in the synchronized block
            synchronized (this) {
                // Builds "draft = ?" with "0", then adds "AND ? < _id" when sinceId is positive.
                // For example, sinceId 42 gives args ["0","42"] and returns only rows with _id
                // above 42, ordered by timestamp and then by _id.
                synchronized (this) {
                    Log.i(getClass().getName(), "doInBackground");

                    List<ShortMessage> thread = new ArrayList<ShortMessage>();

                    // URI of thread query
                    Uri uri = Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(mDestination));

                    // Where clause
                    StringBuffer selection = new StringBuffer();
                    List<String> selectionArgs = new ArrayList<String>();
                    selection.append("draft").append(" = ? ");
                    selectionArgs.add(String.valueOf(0));
                    if (0 < mSinceId) {
                        selection.append(" AND ").append(" ? < ").append("_id");
                        selectionArgs.add(String.valueOf(mSinceId));
                    }

                    // OrderBy phrase
                    StringBuffer orderBy = new StringBuffer();
                    orderBy.append("timestamp").append(" ASC, ");
                    orderBy.append("_id").append(" ASC ");

                    // Query implementation
                    Cursor cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, selection.toString(), selectionArgs.toArray(new String[0]), orderBy.toString());
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            ShortMessage msg = new ShortMessage(cursor);
                            // For converted messages, splitDcloudMessage splits the stored text
                            // into body and URL. When it succeeds, only the body is kept for
                            // display, and a retry broadcast carrying the message id is sent.
                            if(msg.isMsgConvert) {
                                StringBuilder msgBody = new StringBuilder();
                                StringBuilder msgUrl = new StringBuilder();
                                if(EmojiUtil.splitDcloudMessage(msg.message, msgBody, msgUrl)) {
                                    msg.setMessage(msgBody.toString());
                                    Intent intent = new Intent("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_RETRY_DECOMESSAGE");
                                    intent.putExtra("id", msg.id);
                                    sendBroadcast(intent);
                                }
                            }
                            thread.add(msg);
                            Log.d(getClass().getName(), String.format("doInBackground %s", msg));
                        }
                        cursor.close();
                    }
                    Log.i(getClass().getName(), String.format("doInBackground thread=%s", thread));
                    return thread;
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(List<ShortMessage> result) {
            synchronized (this) {
                synchronized (this) {
                    Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
                    if (mShowProgressDialog) {
                        mProgressDialog.dismiss();
                    }
                    // Incremental loads drop results whose id is already in the list. The loop
                    // runs over a copy, so removing from result does not disturb it. If nothing
                    // new remains, it returns early without redrawing or scrolling.
                    if(mSinceId != -1) {
                        // Drop messages already in the list
                        for(ShortMessage msg : new ArrayList<ShortMessage>(result)) {
                            for(ShortMessage listMsg : mSMSThreadList) {
                                if(msg.id == listMsg.id) {
                                    result.remove(msg);
                                }
                            }
                        }

                        if(result.size() != 0) {
                            mSMSThreadList.addAll(result);
                        }
                        else {
                            return;
                        }
                    }
                    else {
                        // A full load clears and refills the same list object, so the adapter
                        // keeps its reference to it.
                        mSMSThreadList.clear();
                        mSMSThreadList.addAll(result);
                    }
                    mSMSThreadAdapter.notifyDataSetChanged();
                    if(mSinceId == -1) {
                        // Scrolling to Integer.MAX_VALUE lands on the last row, because the list
                        // clamps the position. The jump to a search hit below then overrides it
                        // when one is found. Both are made once the list has been laid out with
                        // the restored draft in the editor, so a resize does not undo them.
                        mLvThread.post(new Runnable() {
                            public void run() {
                                mLvThread.setSelectionFromTop(Integer.MAX_VALUE, 0);
                                int index = -1;
                                long searchId = getIntent().getLongExtra(INTENT_KEY_SEARCH_ID, -1);
                                // The last match wins, and the header count is added to the index.
                                // For example, a hit at index 3 with one header selects list
                                // position 4.
                                for(int i=0; i<result.size(); i++) {
                                    ShortMessage msg = result.get(i);
                                    if(searchId == msg.id) {
                                        index = i;
                                    }
                                }
                                if(index >= 0) {
                                    mLvThread.setSelectionFromTop(index + mLvThread.getHeaderViewsCount(), 0);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Receiver class of the send completion
     */
    private class SMSSentReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs when the sent broadcast arrives. It dismisses the send spinner, loads the row
            // named by "intent_key_message_id", and updates it according to the broadcast result
            // code.
            Log.i(getClass().getName(), String.format(
                    "onReceive context=%s, intent=%s, Extras=%s", context, intent,
                    intent.getExtras()));

            // Sending finished
            if (mSendProgressDialog != null) {
                mSendProgressDialog.dismiss();
            }

            // Load the sent message
            long msgId = intent.getLongExtra("intent_key_message_id", -1);
            Log.d(getClass().getName(), String.format("onReceive msgId=%d", msgId));
            ShortMessage msg = null;
            Uri uri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msgId);
            Cursor cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    msg = new ShortMessage(cursor);
                    Log.d(getClass().getName(), String.format("onReceive %s", msg));
                }
                cursor.close();
            }

            // The result code set by whoever sent the broadcast decides the outcome. Unknown codes
            // leave the row untouched.
            switch (getResultCode()) {
            case Activity.RESULT_OK:
                Toast.makeText(SMSThreadActivity.this, R.string.sms_sender_completion, Toast.LENGTH_SHORT).show();
                // Update SMS
                if (msg != null) {
                    // On success the row gets a fresh timestamp and draft 0, so it sorts as sent
                    // and passes LoadThreadTask's filter.
                    ContentValues values = new ContentValues();
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("draft", 0);
                    values.put("last_updated", System.currentTimeMillis());
                    getContentResolver().update(uri, values, null, null);
                }
                // Add item
                cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        msg = new ShortMessage(cursor);
                    }
                    cursor.close();
                }
                mSMSThreadList.add(msg);
                mSMSThreadAdapter.notifyDataSetChanged();
                mLvThread.smoothScrollToPosition(Integer.MAX_VALUE);
                // The editor is cleared only after a successful send. On any failure the typed
                // text stays in the editor.
                mEtMessage.setText("");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Toast.makeText(SMSThreadActivity.this, R.string.sms_sender_radio_off, Toast.LENGTH_SHORT).show();
                if (msg != null) {
                    ContentValues values = new ContentValues();
                    values.put("timestamp",
                            System.currentTimeMillis());
                    // A failed send marks the row draft 1, with a fresh timestamp. LoadThreadTask
                    // leaves it out, and SetDraftTask looks for such rows when the conversation is
                    // opened.
                    values.put("draft", 1);
                    values.put("last_updated", System.currentTimeMillis());
                    getContentResolver().update(uri, values, null, null);
                }

                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(SMSThreadActivity.this, R.string.sms_sender_no_service, Toast.LENGTH_SHORT).show();
                if (msg != null) {
                    ContentValues values = new ContentValues();
                    values.put("timestamp",
                            System.currentTimeMillis());
                    values.put("draft", 1);
                    values.put("last_updated", System.currentTimeMillis());
                    getContentResolver().update(uri, values, null, null);
                }

                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Toast.makeText(SMSThreadActivity.this, R.string.sms_sender_generic_failure, Toast.LENGTH_SHORT).show();
                if (msg != null) {
                    ContentValues values = new ContentValues();
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("draft", 1);
                    values.put("last_updated", System.currentTimeMillis());
                    getContentResolver().update(uri, values, null, null);
                }

                break;
            default :
                break;
            }

        }

    }

    /**
     * Send reception message display adapter class
     */
    private class SMSThreadAdapter extends ArrayAdapter<ShortMessage> {

        /**
         * The same list as mSMSThreadList, passed in by the caller. updateTargetMsg and getView
         * read and change it directly.
         */
        private List<ShortMessage> mItems = null;
        private LayoutInflater mInflater = null;
        private String mSearchWord = null;
        private int mDisplayMethod = 0;
        private float mDisplayScale = 1.0f;

        /**
         * Constructor
         * 
         * @param items Sending and receiving message list
         */
        public SMSThreadAdapter(List<ShortMessage> items) {
            super(SMSThreadActivity.this, 0, items);

            mItems = items;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The first highlight word comes from the launching intent. setSearchWord replaces it
            // after an in-screen search.
            mSearchWord = getIntent().getStringExtra(INTENT_KEY_SEARCH_WORD);
            SMSSettings settings = new SMSSettings();
            mDisplayMethod = settings.getDisplayMethod(SMSThreadActivity.this);
            // Display methods 0 and 1 use the balloon row layout, so the list divider is removed.
            // Other methods keep the list's divider.
            switch (mDisplayMethod) {
            case 0:
            case 1:
                // Balloon rows are shown without list divider
                mLvThread.setDivider(null);
                mLvThread.setDividerHeight(0);

                break;
            default :
                break;
            }
            mDisplayScale = Utils.getDisplayScale(SMSThreadActivity.this, settings);
        }

        /**
         * Handling of pseudo refresh screen
         */
        public void updateTargetMsg(long id, int kind, final String message, boolean isDelivered) {
            // Finds the first item whose id matches and updates only the fields selected by the
            // kind bits, then stops. The caller must redraw the list, and no row changes if the id
            // is absent.
            if(mItems != null) {
                int size = mItems.size();
                for(int i = 0;i < size;i++) {
                    if(mItems.get(i).id == id) {
                        if((kind & UPDATE_KIND_ISDELIVERED) == UPDATE_KIND_ISDELIVERED) {
                            mItems.get(i).isDelivered = isDelivered;
                        }
                        if((kind & UPDATE_KIND_MESSAGE) == UPDATE_KIND_MESSAGE) {
                            mItems.get(i).message = message;
                        }
                        break;
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(getClass().getName(), String.format("getView position=%d, convertView=%s, parent=%s", position, convertView, parent));

            // Drawing any row marks the list as having rows, which enables the menu's delete item.
            // The delete tasks clear this flag again.
            deleteMenuFlg = true;
            View view = null;
            ViewHolder holder = null;

            // A layout is inflated only for a new view and is then reused. The display method is
            // fixed for the adapter's lifetime, which is why a settings change builds a new
            // adapter.
            if (convertView == null) {
                switch (mDisplayMethod) {
                case 0:
                case 1:
                    view = mInflater.inflate(R.layout.sms_thread_row_balloon, null);
                    break;
                default :
                    view = mInflater.inflate(R.layout.sms_thread_row_thread, null);
                    break;
                }
                holder = new ViewHolder();
                holder.receivedMessage = (LinearLayout) view
                        .findViewById(R.id.sms_thread_row_received_message);
                holder.receivedMessageProfileImage = (ImageView) view
                        .findViewById(R.id.sms_thread_row_received_message_profile_image);
                holder.receivedMessageTimestamp = (TextView) view
                        .findViewById(R.id.sms_thread_row_received_message_timestamp);
                holder.receivedMessageBalloon = (LinearLayout)view
                        .findViewById(R.id.sms_thread_row_received_message_balloon);
                holder.receivedMessageMessage = (EmojiTextView) view
                        .findViewById(R.id.sms_thread_row_received_message_message);
                holder.sendMessage = (LinearLayout) view
                        .findViewById(R.id.sms_thread_row_send_message);
                holder.sendMessageProfileImage = (ImageView) view
                        .findViewById(R.id.sms_thread_row_send_message_profile_image);
                holder.sendMessageTimestamp = (TextView) view
                        .findViewById(R.id.sms_thread_row_send_message_timestamp);
                holder.sendMessageBalloon = (LinearLayout)view
                        .findViewById(R.id.sms_thread_row_send_message_balloon);
                holder.sendMessageMessage = (EmojiTextView) view
                        .findViewById(R.id.sms_thread_row_send_message_message);
                holder.sendMessagedelivered = (ImageView) view
                        .findViewById(R.id.sms_thread_row_send_message_delivered);
                // These setup calls happen once per inflated view: content clicks on, the shared
                // link listener, the display scale, and LINK_PATTERN_LIST. Recycled views keep
                // them.
                holder.receivedMessageMessage.setEnableContentsClick(true);
                holder.sendMessageMessage.setEnableContentsClick(true);
                holder.receivedMessageMessage.setOnEmojiTextViewActionListener(mEmojiTextViewActionListener);
                holder.sendMessageMessage.setOnEmojiTextViewActionListener(mEmojiTextViewActionListener);
                holder.receivedMessageMessage.setScale(mDisplayScale);
                holder.sendMessageMessage.setScale(mDisplayScale);
                holder.receivedMessageMessage.setLinkPattern(LINK_PATTERN_LIST);
                holder.sendMessageMessage.setLinkPattern(LINK_PATTERN_LIST);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            final ShortMessage item = mItems.get(position);
            if (item != null) {
                Log.d(getClass().getName(), String.format("item=%s", item));
                // For coloring the clicked line
                if (mConfirmDeleteLayout.getVisibility() == View.VISIBLE) {
                    if (mDeleteMessageList.contains(item)) {
                        view.setBackgroundResource(R.drawable.list_item_delete_selector);
                    } else {
                        view.setBackgroundResource(R.drawable.list_item_selector);
                    }
                } else {
                    view.setBackgroundResource(R.drawable.list_item_selector);
                }

                if (item.messageType == ShortMessage.MESSAGE_TYPE_SEND) {
                    holder.receivedMessage.setVisibility(View.GONE);
                    // Sent rows use the device's own line number as the picture key. That number
                    // is taken from mTelephonyManager, which onResume sets.
                    final String myPhoneNumber = mTelephonyManager.getLine1Number();
                    holder.sendMessage.setVisibility(View.VISIBLE);
                    holder.sendMessageProfileImage.setTag(myPhoneNumber);
                    // The placeholder is set first, so a recycled view does not show the previous
                    // row's picture while the lookup is running.
                    holder.sendMessageProfileImage.setImageResource(R.drawable.no_image);
                    // A long press on the picture opens selectPicture for the device's own number.
                    holder.sendMessageProfileImage.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            selectPicture(myPhoneNumber);
                            return true;
                        }
                    });
                    holder.sendMessageTimestamp.setText(Utils.getTimestamp(item.timestamp));
                    String showMsg = item.message;
                    if (showMsg != null && showMsg.length() > 0) {
                        // Escaping starts with "&", so later entities keep their ampersands. For
                        // example, "x & <y>" becomes "x &amp; &lt;y&gt;".
                        showMsg = showMsg.replaceAll("&", "&amp;");
                        showMsg = showMsg.replaceAll(">", "&gt;");
                        showMsg = showMsg.replaceAll("<", "&lt;");
                        showMsg = showMsg.replaceAll("\"", "&quot;");
                        // "\r\n" is replaced before a lone "\n", so a Windows line break gives one
                        // <br> and not two. For example, "a\r\nb" becomes "a<br>b".
                        showMsg = showMsg.replaceAll("\r\n", "<br>");
                        showMsg = showMsg.replaceAll("\n", "<br>");
                        // The escaped text is wrapped in a gray font tag and drawn with
                        // setHtmlText.
                        showMsg = String.format("<font color=\"#6E6E6E\">%s</font>", showMsg);
                    }
                    Log.d("TEST", "snd:" + showMsg);

                    holder.sendMessageMessage.setHtmlText(showMsg);
                    // The delivered icon is always hidden on sent rows here, whatever
                    // item.isDelivered holds.
                    holder.sendMessagedelivered.setVisibility(View.INVISIBLE);

                    // View a hit word
                    if (!TextUtils.isEmpty(mSearchWord)) {
                        if (holder.sendMessageBalloon != null) {
                            // The search runs on the raw message, not on the escaped HTML. A word
                            // such as "&" therefore matches the text the user sees.
                            if (search(item.message, mSearchWord)) {
                                holder.sendMessageBalloon.setBackgroundResource(R.drawable.message_balloon_hit);
                            } else {
                                holder.sendMessageBalloon.setBackgroundResource(R.drawable.message_balloon);
                            }
                        } else {
                            if (search(item.message, mSearchWord)) {
                                holder.sendMessageMessage.setBackgroundResource(R.color.search_hit_background);
                            } else {
                                holder.sendMessageMessage.setBackgroundResource(R.color.transparent);
                            }
                        }
                    }

                    // To get profile image
                    Drawable drawable = SMSThreadActivity.this.getImageCache(myPhoneNumber);
                    if (drawable != null) {
                        holder.sendMessageProfileImage.setImageDrawable(drawable);
                    } else {
                        LoadContactsImageTask task =
                            new LoadContactsImageTask(holder.sendMessageProfileImage);
                        task.execute(new String[] { myPhoneNumber });
                    }

                    // Display method 0 hides the picture, and every other method shows it.
                    switch (mDisplayMethod) {
                    case 0:
                        holder.sendMessageProfileImage.setVisibility(View.GONE);
                        break;
                    default :
                        holder.sendMessageProfileImage.setVisibility(View.VISIBLE);
                        break;
                    }
                } else if (item.messageType == ShortMessage.MESSAGE_TYPE_RECEIVED) {
                    holder.sendMessage.setVisibility(View.GONE);
                    holder.receivedMessage.setVisibility(View.VISIBLE);
                    // Received rows use the conversation number as the picture key, and they
                    // mirror the sent-row steps with the other balloon drawables.
                    holder.receivedMessageProfileImage.setTag(item.destination);
                    holder.receivedMessageProfileImage.setImageResource(R.drawable.no_image);
                    holder.receivedMessageProfileImage.setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            selectPicture(item.destination);
                            return true;
                        }
                    });
                    holder.receivedMessageTimestamp.setText(Utils.getTimestamp(item.timestamp));
                    String showMsg = item.message;
                    if (showMsg != null && showMsg.length() > 0) {
                        showMsg = showMsg.replaceAll("&", "&amp;");
                        showMsg = showMsg.replaceAll(">", "&gt;");
                        showMsg = showMsg.replaceAll("<", "&lt;");
                        showMsg = showMsg.replaceAll("\"", "&quot;");
                        showMsg = showMsg.replaceAll("\r\n", "<br>");
                        showMsg = showMsg.replaceAll("\n", "<br>");
                        showMsg = String.format("<font color=\"#6E6E6E\">%s</font>", showMsg);
                    }
                    Log.d("TEST", "rcv:" + showMsg);

                    holder.receivedMessageMessage.setHtmlText(showMsg);

                    // View a hit word
                    if (!TextUtils.isEmpty(mSearchWord)) {
                        if(holder.receivedMessageBalloon != null) {
                            if (search(item.message, mSearchWord)) {
                                holder.receivedMessageBalloon.setBackgroundResource(R.drawable.message_balloon2_hit);
                            } else {
                                holder.receivedMessageBalloon.setBackgroundResource(R.drawable.message_balloon2);
                            }
                        } else {
                            if(search(item.message, mSearchWord)) {
                                holder.receivedMessageMessage.setBackgroundResource(R.color.search_hit_background);
                            } else {
                                holder.receivedMessageMessage.setBackgroundResource(R.color.transparent);
                            }
                        }
                    }
                    // To get profile image
                    Drawable drawable = SMSThreadActivity.this.getImageCache(item.destination);
                    if (drawable != null) {
                        holder.receivedMessageProfileImage.setImageDrawable(drawable);
                    } else {
                        LoadContactsImageTask task =
                            new LoadContactsImageTask(holder.receivedMessageProfileImage);
                        task.execute(new String[] { item.destination });
                    }

                    switch (mDisplayMethod) {
                    case 0:
                        holder.receivedMessageProfileImage.setVisibility(View.GONE);
                        break;
                    default :
                        holder.receivedMessageProfileImage.setVisibility(View.VISIBLE);
                        break;
                    }
                } else {
                    holder.receivedMessage.setVisibility(View.GONE);
                    holder.sendMessage.setVisibility(View.GONE);
                }

                // Clicking a row restores the palette's editor controls. In delete mode it also
                // toggles the row in mDeleteMessageList and redraws, so the highlight follows the
                // selection.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.i(getClass().getName(), String.format("onClick v=%s", v));
                        if(mEmojiPaletteView.getVisibility() == View.VISIBLE) {
                            mEmojiPaletteView.showEditorController();
                        }
                        if (mConfirmDeleteLayout.getVisibility() == View.VISIBLE) {
                            // Created on demand, so a click after the selection was cleared still
                            // has a list to add to.
                            if (mDeleteMessageList == null) {
                                mDeleteMessageList = new ArrayList<ShortMessage>();
                            }
                            if (mDeleteMessageList.contains(item)) {
                                mDeleteMessageList.remove(item);
                            } else {
                                mDeleteMessageList.add(item);
                            }
                            mSMSThreadAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Outside delete mode, a long press opens a menu. Item 0 copies the raw text, 1
                // quotes it into a new message, 2 shows details and 3 deletes this message. In
                // delete mode the long press is not consumed.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Log.i(getClass().getName(), String.format("onLongClick v=%s", v));
                        boolean ret = false;
                        if (mConfirmDeleteLayout.getVisibility() != View.VISIBLE) {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadActivity.this);
                            // The title shows the message with the codes replaced by
                            // Utils.replaceAllDcloudCode.
                            dlg.setTitle(Utils.replaceAllDcloudCode(item.message));
                            dlg.setItems(R.array.sms_thread_item_long_click_menu, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
                                    switch (which) {
                                    case 0:
                                        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                                        cm.setText(item.message);
                                        break;
                                    case 1:
                                        Intent intent = new Intent(SMSThreadActivity.this, NewMessageActivity.class);
                                        // The quote is set as HTML there, so the plain text is escaped first.
                                        intent.putExtra("intent_key_quote_message", item.message.replaceAll("&", "&amp;").replaceAll(">", "&gt;")
                                                .replaceAll("<", "&lt;").replaceAll("\"", "&quot;").replaceAll("\r\n", "<br>").replaceAll("\n", "<br>"));
                                        startActivity(intent);
                                        break;
                                    case 2:
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadActivity.this);
                                        dlg.setTitle(R.string.sms_thread_detail_dialog_title);
                                        String messageFormat = getResources().getString(R.string.sms_thread_detail_dialog_message);
                                        String messageType = getResources().getString(R.string.sms_thread_detail_dialog_message_type);

                                        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                                        Date date = new Date(item.timestamp);
                                        String timestamp = dateFormat.format(date);
                                        // The same formatted timestamp fills both timestamp slots
                                        // of the detail format string.
                                        dlg.setMessage(String.format(messageFormat, messageType, item.destination, timestamp, timestamp));
                                        dlg.show();
                                        break;
                                    case 3:
                                        AlertDialog.Builder dlg1 = new AlertDialog.Builder(SMSThreadActivity.this);
                                        dlg1.setTitle(R.string.sms_thread_delete_message_confirmation_dialog_title);
                                        dlg1.setMessage(R.string.sms_thread_delete_message_confirmation_dialog_message);
                                        dlg1.setPositiveButton(R.string.sms_thread_delete_message_confirmation_dialog_no, null);
                                        dlg1.setNegativeButton(R.string.sms_thread_delete_message_confirmation_dialog_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Log.i(getClass().getName(), String.format("onClick dialog=%s, which=%d", dialog, which));
                                                // The item is given to DeleteTask twice: the
                                                // constructor keeps it for removal from the list,
                                                // and the execute argument is the row that is
                                                // deleted.
                                                DeleteTask task = new DeleteTask(item);
                                                task.execute(item);
                                            }
                                        });
                                        dlg1.show();
                                        break;
                                    default :
                                        break;
                                    }
                                }
                            });
                            dlg.show();
                            ret = true;
                        }
                        return ret;
                    }
                });
            }
            Log.i(getClass().getName(), String.format("getView view=%s", view));
            return view;
        }

        /**
         * Checks whether a readable "<number>.png" exists and picks the matching menu array
         * (change_image_items_1 if it does, change_image_items_2 if not). Choice 0 remembers the
         * number in mGetContentsTarget and opens an image picker. Choice 1 deletes the file and
         * clears the cache entry.
         */
        private void selectPicture(final String destination) {
            // It is determined whether the profile image is registered
            Drawable drawable = null;
            FileInputStream input = null;
            try {
                input = openFileInput(String.format("%s.png", destination));
                Bitmap bitmap = BitmapFactory.decodeStream(input);

                if (bitmap != null) {
                    drawable = new BitmapDrawable(bitmap);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            String[] items = null;
            if (drawable != null) {
                items = getResources().getStringArray(R.array.change_image_items_1);
            } else {
                items = getResources().getStringArray(R.array.change_image_items_2);
            }
            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadActivity.this);
            dlg.setTitle(R.string.sms_thread_change_image_dialog_title);
            dlg.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        // The target number must be stored before the picker starts, because the
                        // crop result in onActivityResult uses it as the file and cache key.
                        mGetContentsTarget = destination;
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, REQUEST_CODE_GET_CONTENT);
                        break;
                    case 1:
                        // File deleting process
                        deleteFile(String.format("%s.png", destination));
                        // Cache deleting process
                        putImageCache(destination, null);
                        mSMSThreadAdapter.notifyDataSetChanged();
                        break;
                    default :
                        break;
                    }
                }
            });
            dlg.show();
        }

        /**
         * Query
         */
        private boolean search(String target, String keyword) {
            // A plain case-sensitive substring test on the raw text. An empty keyword always gives
            // false.
            Log.i(getClass().getName(), String.format("search target=%s, keyword=%s", target, keyword));
            boolean ret = false;
            if (TextUtils.isEmpty(keyword)) {
                ret = false;
            } else {
                if (target.indexOf(keyword) == -1) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
            Log.i(getClass().getName(), String.format("search return=%s", ret));
            return ret;
        }

        /**
         * Set query word
         */
        public void setSearchWord(String word) {
            // The highlight word is replaced here. Callers must redraw the list afterwards, as the
            // search button does with invalidateViews.
            mSearchWord = word;
        }
    }

    /**
     * Handles both refresh actions under the receiver's own monitor. Refresh-screen loads only
     * rows newer than the last listed id. Refresh-target patches one row in place.
     */
    private class SMSThreadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(getClass().getName(), String.format(
                    "onReceive context=%s, intent=%s, Extras=%s",
                    context, intent, intent.getExtras()));
            synchronized(this) {
                if("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_SCREEN".equals(intent.getAction())) {
                    Log.d(getClass().getName(), "REFRESH_SCREEN");
                    String destination = getIntent().getStringExtra(INTENT_KEY_DESTINATION);
                    // sinceId is the id of the last list item, so only rows with a greater _id are
                    // loaded. For example, if the last id is 57, rows 58 and up are fetched. With
                    // an empty list it stays -1, which gives a full reload.
                    long sinceId = -1;
                    if(mSMSThreadList.size() > 0) {
                        int index = mSMSThreadList.size() - 1;
                        ShortMessage msg = mSMSThreadList.get(index);
                        sinceId = msg.id;
                    }
                    LoadThreadTask loadThreadtask = new LoadThreadTask(destination, sinceId, false);
                    loadThreadtask.execute();
                }
                if("com.fensafen.dcloud.decomessage.sms.SMSReceiver.ACTION_REFRESH_TARGET_MSG".equals(intent.getAction())) {
                    Log.d(getClass().getName(), "REFRESH_TARGET_MSG");
                    // The kind defaults to 0, which selects no bits, so a broadcast without the
                    // extra changes nothing. The list is then redrawn with invalidateViews.
                    long id = intent.getLongExtra(INTENT_KEY_UPDATE_ID, -1);
                    Log.d("TEST", "id:" + id);
                    int kind = intent.getIntExtra(INTENT_KEY_UPDATE_KIND, 0);
                    boolean isDelivered = intent.getBooleanExtra(INTENT_KEY_UPDATE_ISDELIVERED, false);
                    String message = intent.getStringExtra(INTENT_KEY_UPDATE_MESSAGE);

                    mSMSThreadAdapter.updateTargetMsg(id, kind, message, isDelivered);

                    mLvThread.invalidateViews();
                }
            }
        }

    }

    /**
     * View search word task in the thread
     */
    class SearchThreadTask extends AsyncTask<String, Void, List<ShortMessage>> {

        /**
         * This task's own dialog, separate from the shared one. It shows the keyword and is
         * dismissed when the results arrive.
         */
        private ProgressDialog mProgressDialog = null;

        /** Query word */
        private String mKeyword = null;
        /** Destination ( => Phone number ) */
        private String mDestination = null;
        /** Id of the last message */
        private long mSinceId = 0;

        /**
         * Constructor
         * @param keyword Query word
         * @param destination Destination ( => Phone number )
         * @param sinceId Id of the last message
         */
        protected SearchThreadTask(String keyword, String destination, long sinceId) {
            mKeyword = keyword;
            mDestination = destination;
            mSinceId = sinceId;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadActivity.this);
            String message = getString(R.string.sms_thread_summary_searching_message);
            mProgressDialog.setMessage(String.format(message, mKeyword));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected List<ShortMessage> doInBackground(String... params) {
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));

            List<ShortMessage> threadSummary = new ArrayList<ShortMessage>();

            // URI of thread query
            Uri uri = Uri.withAppendedPath(ShortMessage.CONTENT_THREAD_URI, Uri.encode(mDestination));

            // Where clause
            StringBuffer selection = new StringBuffer();
            List<String> selectionArgs = new ArrayList<String>();
            selection.append("draft").append(" = ? ");
            selectionArgs.add(String.valueOf(0));
            if (0 < mSinceId) {
                selection.append(" AND ").append(" ? < ").append("_id");
                selectionArgs.add(String.valueOf(mSinceId));
            }
            // The keyword is wrapped as "%word%" for LIKE. For example, "lunch" matches any
            // message containing "lunch", combined with the draft and sinceId filters built the
            // same way as in LoadThreadTask.
            selection.append(" AND ").append("message")
                .append(" LIKE ? ");
            selectionArgs.add("%" + mKeyword + "%");

            // OrderBy phrase
            StringBuffer orderBy = new StringBuffer();
            orderBy.append("timestamp").append(" ASC, ");
            orderBy.append("_id").append(" ASC ");

            // Query implementation
            Cursor cursor = getContentResolver().query(uri, ShortMessage.Columns.PROJECTION, selection.toString(), selectionArgs.toArray(new String[0]), orderBy.toString());
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    ShortMessage summary = new ShortMessage(cursor);
                    // Sample-type rows are left out of the results even if they match.
                    if(summary.messageType != ShortMessage.MESSAGE_TYPE_SAMPLE) {
                        threadSummary.add(summary);
                        Log.d(getClass().getName(), String.format("doInBackground %s", summary));
                    }
                }
                cursor.close();
            }

            Log.i(getClass().getName(), String.format("doInBackground threadSummary=%s", threadSummary));
            return threadSummary;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(List<ShortMessage> result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            mProgressDialog.dismiss();
            // The results go into a dialog list. Picking one scrolls the thread to the same id,
            // adding the header count, and the last match wins, as after a full load.
            final ThreadSearchAdapter adapter = new ThreadSearchAdapter(result, mKeyword);
            AlertDialog.Builder dlg = new AlertDialog.Builder(SMSThreadActivity.this);
            String title = getResources().getString(R.string.sms_thread_summary_search_result_title);
            dlg.setTitle(String.format(title, mKeyword));
            if (result.size() > 0) {
                dlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ShortMessage item = adapter.getItem(which);
                        if (item != null) {
                            int index = -1;
                            long searchId = item.getId();
                            for(int i=0; i<mSMSThreadList.size(); i++) {
                                ShortMessage msg = mSMSThreadList.get(i);
                                if(searchId == msg.id) {
                                    index = i;
                                }
                            }
                            if(index >= 0) {
                                mLvThread.setSelectionFromTop(index + mLvThread.getHeaderViewsCount(), 0);
                            }
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // With no hits, a message dialog is shown and the search bar is closed, bringing
                // the title bar back with an empty search field.
                dlg.setMessage(R.string.sms_thread_summary_search_result_no_item);
                dlg.setPositiveButton(R.string.common_message_ok, null);
                mTitlebar.setVisibility(View.VISIBLE);
                mSearchber.setVisibility(View.GONE);
                mEtSearch.setText("");
            }
            dlg.show();
        }

    }

    /**
     * Draft getting processing task ( uncompleted sms )
     */
    private class SetDraftTask extends AsyncTask<String, Void, ShortMessage> {

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected ShortMessage doInBackground(String... params) {
            // Finds the first row for this destination with draft 1 and deletes it before
            // returning it. The draft then exists only in the editor until onBackPressed saves it
            // again.
            Log.i(getClass().getName(), String.format("doInBackground params[0]=%s", params[0]));
            ShortMessage msg = null;
            StringBuffer selection = new StringBuffer();
            List<String> selectionArgs = new ArrayList<String>();
            selection.append("destination").append(" = ? ");
            selectionArgs.add(params[0]);
            selection.append(" AND ").append("draft").append(" = ? ");
            selectionArgs.add(String.valueOf(1));
            Cursor cursor = getContentResolver().query(ShortMessage.CONTENT_URI, ShortMessage.Columns.PROJECTION, selection.toString(), selectionArgs.toArray(new String[0]), null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    msg = new ShortMessage(cursor);
                }
                cursor.close();
            }
            if(msg != null) {
                Uri deleteUri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msg.id);
                getContentResolver().delete(deleteUri, null, null);
            }
            Log.i(getClass().getName(), String.format("doInBackground return=%s", msg));
            return msg;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(ShortMessage result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%s", result));
            if(result != null) {
                if(result.message != null && result.message.length() > 0) {
                    // The draft text is escaped before setHtmlText so that it is shown literally.
                    // "&" is replaced first so that the entities added after it are not escaped
                    // again. For example, "a<b" becomes "a&lt;b", and a newline becomes "<br>".
                    result.message = result.message.replaceAll("&", "&amp;");
                    result.message = result.message.replaceAll(">", "&gt;");
                    result.message = result.message.replaceAll("<", "&lt;");
                    result.message = result.message.replaceAll("\"", "&quot;");
                    result.message = result.message.replaceAll("\r\n", "<br>");
                    result.message = result.message.replaceAll("\n", "<br>");
                }
                // The text is set as HTML, the caret goes to the end and the editor takes focus.
                // With the keyboard state set in onCreate, the keyboard stays hidden unless the
                // activity was opened as a reply.
                mEtMessage.setHtmlText(result.message);
                mEtMessage.setSelection(mEtMessage.getText().length());
                mEtMessage.requestFocus();
            }
        }

    }

    /**
     * Batch delete processing task
     */
    private class MultipleDeleteTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The batch delete's own spinner, non-cancelable and dismissed in onPostExecute.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            Log.i(getClass().getName(), "onPreExecute");
            mProgressDialog = new ProgressDialog(SMSThreadActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.delete_thread_executing_dialog_message));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            deleteMenuFlg = false;
        }

        @Override
        protected Integer doInBackground(Void... params) {
          // Holds the sync lock, as DeleteTask does.
          synchronized (SyncSmsDb.mLock) {
            Log.i(getClass().getName(), "doInBackground");

            int ret = 0;
            // Delete
            for (ShortMessage msg : mDeleteMessageList) {
                Uri deleteUri = ContentUris.withAppendedId(ShortMessage.CONTENT_URI, msg.id);

                // Delete the synced base message too
                Cursor cursor = getContentResolver().query(deleteUri, new String[] { "base_id" }, null, null, null);
                cursor.moveToFirst();
                int num = cursor.getCount();
                if(num > 0) {
                    int baseId = cursor.getInt(0);
                    if(baseId > 0) {
                        StringBuilder where = new StringBuilder("_id IN(");
                        where.append(baseId).append(")");
                        getContentResolver().delete(SyncSmsDb.SMS_URI, where.toString(), null);
                    }
                }
                cursor.close();

                // Delete
                ret += getContentResolver().delete(deleteUri, null, null);
            }

            Log.i(getClass().getName(), String.format("doInBackground deleteRows=%d", ret));
            return ret;
          }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(getClass().getName(), String.format("onPostExecute result=%d", result));
            mProgressDialog.dismiss();

            // When at least one row was deleted, delete mode ends and the selected items are
            // removed from the list. When none was, delete mode and the selection stay for another
            // try.
            if (result > 0) {
                Toast.makeText(SMSThreadActivity.this, R.string.sms_thread_delete_message_success, Toast.LENGTH_LONG).show();
                mSMSSenderLayout.setVisibility(View.VISIBLE);
                mConfirmDeleteLayout.setVisibility(View.INVISIBLE);

                for (ShortMessage msg : mDeleteMessageList) {
                    mSMSThreadList.remove(msg);
                }
                mSMSThreadAdapter.notifyDataSetChanged();
                mDeleteMessageList = null;
            } else {
                Toast.makeText(SMSThreadActivity.this, R.string.sms_thread_delete_message_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Search result display adapter class
     */
    private class ThreadSearchAdapter extends ArrayAdapter<ShortMessage> {

        /**
         * Adapter for the search-results dialog. It holds the task's result list and shows each
         * message as escaped gray HTML.
         */
        private List<ShortMessage> mItems = null;
        private LayoutInflater mInflater = null;

        /**
         * Constructor
         * @param items Message list
         * @param keyword Query word
         */
        public ThreadSearchAdapter(List<ShortMessage> items, String keyword) {
            super(SMSThreadActivity.this, 0, items);

            mItems = items;
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(getClass().getName(), String.format("getView position=%d, convertView=%s, parent=%s", position, convertView, parent));

            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                // Each result row is one EmojiTextView with content clicks turned off, so a tap
                // goes to the dialog's item listener.
                view = mInflater.inflate(R.layout.sms_thread_summary_search_row, null);
                holder = new ViewHolder();
                holder.message = (EmojiTextView) view.findViewById(R.id.sms_thread_summray_search_message);
                holder.message.setEnableContentsClick(false);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ShortMessage item = mItems.get(position);
            if (item != null) {
                Log.d(getClass().getName(), String.format("item=%s", item));

                String showMsg = item.message;
                // The same escaping as the thread rows, but line breaks are not converted, so a
                // multi-line hit is not split into HTML lines.
                if (showMsg != null && showMsg.length() > 0) {
                    showMsg = showMsg.replaceAll("&", "&amp;");
                    showMsg = showMsg.replaceAll(">", "&gt;");
                    showMsg = showMsg.replaceAll("<", "&lt;");
                    showMsg = showMsg.replaceAll("\"", "&quot;");
                    showMsg = String.format("<font color=\"#6E6E6E\">%s</font>", showMsg);
                }
                holder.message.setHtmlText(showMsg);
            }
            Log.i(getClass().getName(), String.format("getView view=%s", view));
            return view;
        }
        /**
         * Inside ThreadSearchAdapter this nested ViewHolder hides the outer one, so getView's
         * holder has only the message view.
         */
        class ViewHolder {
            EmojiTextView message;
        }
    }

    /**
     * View holder class of list row
     */
    private static class ViewHolder {
        /**
         * Views of one thread row, filled once per inflated layout. The balloon fields may be null
         * in layouts that lack them, and getView checks for that before highlighting.
         */
        LinearLayout receivedMessage = null;
        ImageView receivedMessageProfileImage = null;
        TextView receivedMessageTimestamp = null;
        LinearLayout receivedMessageBalloon = null;
        EmojiTextView receivedMessageMessage = null;
        LinearLayout sendMessage = null;
        ImageView sendMessageProfileImage = null;
        TextView sendMessageTimestamp = null;
        LinearLayout sendMessageBalloon = null;
        EmojiTextView sendMessageMessage = null;
        ImageView sendMessagedelivered = null;
    }
}
