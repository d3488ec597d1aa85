/*
 * Connects the app to the D-Cloud app's IDCloudService and exposes its calls as plain methods.
 * startDcloud binds the service. When the connection arrives, setUpDcloud authenticates, checks
 * the versions and reports to the listener. After that, each method reads mService once, passes
 * the call on with pkg() and mApiToken, and turns a missing service or a RemoteException into its
 * own failure value. Asynchronous answers come back through Binder callbacks, which
 * reqGetUserPaletteList reposts to a Handler. setContext or startDcloud must run before any call
 * that needs pkg() or resources.
 */
package com.fensafen.dcloud.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.fensafen.dcloud.baseapp.EmojiPaletteData;
import com.fensafen.dcloud.baseapp.ICallbackInterface;
import com.fensafen.dcloud.baseapp.ICallbackPaletteInterface;
import com.fensafen.dcloud.baseapp.ICallbackUserUploadInterface;
import com.fensafen.dcloud.baseapp.IDCloudService;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Link to the D-Cloud app: binds its IDCloudService and forwards each SDK call with this
 * application's package name and the application id given to startDcloud. Also keeps the
 * decoded-GIF cache (by content id), the download cache (by URL) and the placeholder images.
 * Calls made while the service is not bound return DCLOUD_ERROR_NOT_CONNECT_BASEAPP, false or
 * null.
 */
public class EmojiApiHelper {

    /** Extra carrying the screen (CommonDef.DCLOUD_VIEWURI_VAL_*) the D-Cloud app opens. */
    static final String EXTRA_VIEW_URI = "viewUri";
    /** Page size of a cloud tag lookup. */
    private static final int CLOUD_TAG_LIMIT = 40;

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static EmojiApiHelper sInstance;

    /**
     * The application context when one exists. pkg(), the version check and the placeholder
     * loading all read it, so it must be set before they run.
     */
    private Context mContext;
    /**
     * The context whose bindService returned true. It is non-null while a binding is held or
     * pending, and the same context is used to unbind.
     */
    private Context mBindContext;
    /**
     * Written by the connection callbacks and read from any thread. Each method copies it to a
     * local once, so the null check and the call use the same reference even if a disconnect
     * clears the field in between.
     */
    private volatile IDCloudService mService;
    /**
     * Sent with pkg() on most service calls; set by startDcloud.
     */
    private String mApiToken;
    /**
     * Receives onFinishStartDcloud after each setUpDcloud run.
     */
    private EmojiUtil.OnDcloudEventListener mEventListener;

    /**
     * Both maps are synchronized, so each single get or put is atomic across threads; this class
     * only adds entries and never removes them.
     */
    private final Map<String, byte[]> mDecodeCache = newCache();
    private final Map<String, byte[]> mDownloadCache = newCache();
    /**
     * Placeholder image bytes, read from resources on first use.
     */
    private byte[] mLoadingData;
    private byte[] mErroredData;
    /**
     * One TagSoup parser, shared by every caller of getHtmlParser.
     */
    private Parser mHtmlParser;

    private EmojiApiHelper() {
    }

    /**
     * Synchronized so that two threads calling for the first time cannot create two instances.
     */
    public static synchronized EmojiApiHelper getInstance() {
        if (sInstance == null) {
            sInstance = new EmojiApiHelper();
        }
        return sInstance;
    }

    private static Map<String, byte[]> newCache() {
        return Collections.synchronizedMap(new HashMap<String, byte[]>());
    }

    public void setContext(Context context) {
        // Keeps the application context when one is available, so the singleton does not hold on
        // to the caller's Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private String pkg() {
        return mContext.getPackageName();
    }

    // ---------------------------------------------------------------- connection

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service arrives asynchronously after bindService, so the start-up checks run
            // here rather than inside startDcloud.
            mService = IDCloudService.Stub.asInterface(binder);
            setUpDcloud();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the D-Cloud process goes away. The binding stays registered, so the
            // system may call onServiceConnected again later, and setUpDcloud then runs again.
            mService = null;
        }
    };

    /**
     * Binds the D-Cloud app's service (once) and then authenticates, checks both versions and
     * reports the login state to the listener. A call while bound repeats only the checks.
     */
    public void startDcloud(Context context, String apiToken, EmojiUtil.OnDcloudEventListener listener) {
        // Token and listener are stored first, so the setUpDcloud run below or in
        // onServiceConnected uses the new values.
        setContext(context);
        mApiToken = apiToken;
        mEventListener = listener;
        if (mService != null) {
            setUpDcloud();
            return;
        }
        // When mBindContext is already set, a bind is pending or its service has dropped, so no
        // second bind is made; the listener is called when onServiceConnected arrives.
        if (mBindContext == null) {
            // An implicit intent on the interface's class name, limited to the D-Cloud package so
            // that only that app can answer it.
            Intent intent = new Intent(IDCloudService.class.getName());
            intent.setPackage(CommonDef.DCLOUD_PACKAGE_NAME);
            // If bindService returns false, nothing is recorded and the listener is not called;
            // the next startDcloud tries again.
            if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                mBindContext = mContext;
            }
        }
    }

    private void setUpDcloud() {
        // Read once, so a concurrent disconnect cannot null the reference between the four calls.
        IDCloudService service = mService;
        if (service == null) {
            return;
        }
        // Defaults that are reported when a call fails. A RemoteException at any step keeps the
        // default for that step and every later one; for example, a failure in checkBaseAppVer
        // reports isUpdateBaseApp false and NOT_LOGIN.
        int loginState = CommonDef.DCLOUD_LOGINSTATE_NOT_LOGIN;
        boolean isUpdateLibrary = false;
        boolean isUpdateBaseApp = false;
        try {
            service.authUser(pkg(), mApiToken);
            // True only when the service answers DCLOUD_VERSION_NG for this library's major, minor
            // and revision numbers.
            isUpdateLibrary = service.checkLibVer(CommonDef.LIB_VER_MAJOR, CommonDef.LIB_VER_MINOR,
                    CommonDef.LIB_VER_REVISION, pkg(), mApiToken) == CommonDef.DCLOUD_VERSION_NG;
            isUpdateBaseApp = service.checkBaseAppVer(pkg(), mApiToken) == CommonDef.DCLOUD_VERSION_NG;
            loginState = service.getLoginState(pkg(), mApiToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The listener is called even after a RemoteException, with whatever values were reached.
        if (mEventListener != null) {
            mEventListener.onFinishStartDcloud(loginState, isUpdateLibrary, isUpdateBaseApp);
        }
    }

    public void disconnectDcloudService() {
        // Unbinds only when an earlier bind succeeded.
        if (mBindContext != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered.
                mBindContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // The binding is already gone.
            }
            mBindContext = null;
        }
        // Cleared here because onServiceDisconnected is not called for an unbind the app makes
        // itself.
        mService = null;
    }

    public boolean checkConnection() {
        return mService != null;
    }

    /**
     * Compares the installed D-Cloud app's versionName with a dotted version; true if older.
     */
    private boolean isBaseAppOlderThan(String version) {
        // Parts compare left to right as integers; the first difference decides, and missing
        // installed parts count as 0. For example, installed "2.0.9" against "2.1" compares 0 with
        // 1 and gives true. "2.1" against "2.1.0" compares 0 with 0 at the end and gives false.
        // "2.1.3" against "2.1" stops after two parts and gives false.
        String installed;
        try {
            installed = mContext.getPackageManager().getPackageInfo(CommonDef.DCLOUD_PACKAGE_NAME, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A D-Cloud app that is not installed counts as older.
            return true;
        }
        if (installed == null) {
            return true;
        }
        String[] have = installed.split("\\.");
        String[] need = version.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int h = 0;
            try {
                // A non-numeric installed part such as "3b" makes the app count as older.
                h = i < have.length ? Integer.parseInt(have[i].trim()) : 0;
            } catch (NumberFormatException e) {
                return true;
            }
            // The required version must be plain dotted digits; a non-numeric part throws
            // NumberFormatException to the caller.
            int n = Integer.parseInt(need[i]);
            if (h != n) {
                return h < n;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- account

    public int getDcloudLoginState(String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            // Returns the service's state code unchanged.
            return service.getLoginState(pkg(), mApiToken);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public boolean logoutDcloud(String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        try {
            // True only for DCLOUD_OK; any other code and a RemoteException both give false.
            return service.logoutDcloud(pkg(), mApiToken) == CommonDef.DCLOUD_OK;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Opens the D-Cloud app's screen viewUri. From an Activity the result comes back with
     * requestCode; from another context a new task is started.
     */
    public void intentToDcloud(Context context, int requestCode, int viewUri) {
        Intent intent = new Intent();
        // An explicit component, so the intent reaches the D-Cloud top screen and no other app.
        intent.setClassName(CommonDef.DCLOUD_PACKAGE_NAME, CommonDef.DCLOUD_TOP_CLASS_NAME);
        intent.putExtra(EXTRA_VIEW_URI, viewUri);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and
            // no result comes back for requestCode in that case.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // ---------------------------------------------------------------- palettes

    /**
     * Asks for the palette list; progress arrives at handler as what 0 (checking), 1 (updating),
     * 3 (first preparation), and the result as what 2 with an EmojiPaletteData. False if the
     * request was not sent.
     */
    public boolean reqGetUserPaletteList(final Handler handler, int offset, String libId, boolean forceReload) {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        // The callback runs on a Binder thread of this process, so results are handed on to
        // handler rather than acted on here.
        ICallbackInterface callback = new ICallbackInterface.Stub() {
            @Override
            public void onGetContentsData(String dcloudId, byte[] gif) {
            }

            @Override
            public void onGetPaletteListMessage(int result, int index, int count, List<String> iconNameList, List<String> iconIdList, int[] drawOrderList, int[] typeList, int iconHeight, int iconWidth) {
                // Progress codes 0, 1 and 3 go out as empty messages whose what is the code
                // itself.
                if (result != 2) {
                    handler.sendEmptyMessage(result);
                    return;
                }
                // Null lists and arrays become empty ones, so receivers of EmojiPaletteData never
                // get null fields from here.
                EmojiPaletteData data = new EmojiPaletteData();
                if (iconIdList != null) {
                    data.idList.addAll(iconIdList);
                }
                if (iconNameList != null) {
                    data.nameList.addAll(iconNameList);
                }
                data.paletteTypeList = typeList != null ? typeList : new int[0];
                // drawOrderList fills publicList and typeList fills paletteTypeList; index and
                // count become offset and size.
                data.publicList = drawOrderList != null ? drawOrderList : new int[0];
                data.offset = index;
                data.size = count;
                // obtainMessage(2, data) puts data in Message.obj.
                handler.sendMessage(handler.obtainMessage(2, data));
            }
        };
        try {
            // The returned boolean says whether the service accepted the request; the callback
            // fires later.
            return service.reqGetUserPaletteList(callback, pkg(), mApiToken, offset, forceReload);
        } catch (RemoteException e) {
            return false;
        }
    }

    public int getUserPaletteList(int offset, String libId, ArrayList<DcloudPaletteData> out) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            // out is handed straight to the service, and the return value is the service's code.
            return service.getUserPaletteList(pkg(), mApiToken, offset, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public int getDcloudTagList(int offset, String libId, ArrayList<DcloudTagData> out) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.getDcloudTagList(pkg(), mApiToken, offset, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    /**
     * Contents of a palette ("use" = use history); returns how many were put in out.
     */
    public int getDcloudIdFromPaletteId(String paletteId, ArrayList<DcloudContentData> out) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.getDcloudIdFromPaletteId(paletteId, 0, 0, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public boolean sortPalette(ArrayList<String> idOrder) {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        try {
            return service.sortPalette(idOrder);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean removeContentsFromPalette(String paletteId, ArrayList<String> dcloudIds) {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        try {
            return service.removeContentsFromPalette(paletteId, dcloudIds);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * 0 added, -1 error, -2 already a favourite, -3 favourites full.
     */
    public int addBookmark(DcloudContentData contentData) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            // Sends id, width and height as separate values rather than the Parcelable itself.
            return service.addBookmark(contentData.id, contentData.width, contentData.height);
        } catch (RemoteException e) {
            // A failed call gives -1, while a missing service gives
            // DCLOUD_ERROR_NOT_CONNECT_BASEAPP.
            return -1;
        }
    }

    public void setPaletteCallback(ICallbackPaletteInterface callback) {
        IDCloudService service = mService;
        // Without a service, the callback is not registered and the caller is not told.
        if (service == null) {
            return;
        }
        try {
            service.setPaletteCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a palette synchronisation: DCLOUD_OK when requested, -1 when refused, -2 when the
     * D-Cloud app is older than CommonDef.DCLOUD_SUPORTED_VERSION_SYNC.
     */
    public int requestPaletteSync() {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        // Checked locally from the installed versionName before any remote call is made.
        if (isBaseAppOlderThan(CommonDef.DCLOUD_SUPORTED_VERSION_SYNC)) {
            return -2;
        }
        try {
            // DCLOUD_OK when the service accepts; -1 when it refuses or the call fails.
            return service.requestPaletteSync() ? CommonDef.DCLOUD_OK : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public boolean getPaletteSyncing() {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        try {
            // False both when no sync is running and when the call fails.
            return service.getPaletteSyncing();
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean getPaletteSyncing(String paletteId) {
        IDCloudService service = mService;
        if (service == null) {
            return false;
        }
        try {
            // Same as getPaletteSyncing() but for one palette, through
            // getPaletteSyncingFromPaletteId.
            return service.getPaletteSyncingFromPaletteId(paletteId);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Has the D-Cloud app refresh its palettes from the server, without waiting for the result.
     */
    public void updatePaletteContents(String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return;
        }
        try {
            // Null callback, offset 0 and forceReload true: the reload runs, and no answer comes
            // back here.
            service.reqGetUserPaletteList(null, pkg(), mApiToken, 0, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts uploading the user's own images through the D-Cloud app; progress and outcome
     * arrive at callback. DCLOUD_OK when started, -1 failed, -2 D-Cloud app older than
     * CommonDef.DCLOUD_SUPORTED_VERSION_OPENTHEDOOR.
     */
    public int userUploadProgress(ICallbackUserUploadInterface callback) {
        IDCloudService service = mService;
        if (service == null) {
            // Unlike most methods, a missing service gives -1 rather than
            // DCLOUD_ERROR_NOT_CONNECT_BASEAPP.
            return -1;
        }
        if (isBaseAppOlderThan(CommonDef.DCLOUD_SUPORTED_VERSION_OPENTHEDOOR)) {
            return -2;
        }
        try {
            // DCLOUD_OK only means the call went through; the outcome arrives at
            // callback.onFinished.
            service.userUploadProgress(callback, pkg(), mApiToken);
            return CommonDef.DCLOUD_OK;
        } catch (RemoteException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- search

    /**
     * One page of the contents with a cloud tag; returns the total number of matches. With a
     * category other than 0 (all), the page keeps only that category and the count is the
     * page's.
     */
    public int getDcloudIdFromCloudTag(String tag, int category, int offset, ArrayList<DcloudContentData> out, String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            // Asks for one page of CLOUD_TAG_LIMIT (40) starting at offset; the service fills out.
            int total = service.getDcloudIdFromCloudtag(tag, offset, CLOUD_TAG_LIMIT, pkg(), mApiToken, out);
            // No filtering is done for the all category, for an error code, or when the page is
            // empty.
            if (category == EmojiContents.CONTENTS_CATEGORY_ALL || total < 0 || out.isEmpty()) {
                return total;
            }
            ArrayList<String> ids = new ArrayList<String>();
            for (DcloudContentData data : out) {
                ids.add(data.id);
            }
            // The category is known only from the metadata, so all ids of the page are looked up
            // in one getContentsMeta call.
            ArrayList<DcloudContentMeta> metas = new ArrayList<DcloudContentMeta>();
            service.getContentsMeta(ids, pkg(), mApiToken, metas);
            ArrayList<String> keep = new ArrayList<String>();
            for (DcloudContentMeta meta : metas) {
                if (meta.contentsCategory == category) {
                    keep.add(meta.id);
                }
            }
            // Walks backwards so that removals do not shift the indices still to be visited; ids
            // with no matching meta are dropped as well. For example, a page of 40 with 15 in the
            // category leaves 15 in out and returns 15, even when the tag total is 120.
            for (int i = out.size() - 1; i >= 0; i--) {
                if (!keep.contains(out.get(i).id)) {
                    out.remove(i);
                }
            }
            return out.size();
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    /**
     * Free-word search; returns how many were put in out.
     */
    public int getDcloudIdFromFreeWord(String word, int category, ArrayList<DcloudContentData> out, String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            // category is passed to the service, which applies it.
            return service.findDcloudId(word, category, pkg(), mApiToken, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public int getDcloudIdFromKana(String kana, int category, int sort, int offset, int size, int type, int searchCondition, ArrayList<DcloudContentData> out, String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.findDcloudIdfromKana(kana, category, sort, offset, size, type, searchCondition, pkg(), mApiToken, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public int getDcloudIdFromTitle(String title, int category, int sort, int offset, int size, int type, int searchCondition, ArrayList<DcloudContentData> out, String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.findDcloudIdfromTitle(title, category, sort, offset, size, type, searchCondition, pkg(), mApiToken, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    public List<String> getFreeWordSearchHistory() {
        IDCloudService service = mService;
        if (service == null) {
            // Null both when the service is not bound and when the call fails.
            return null;
        }
        try {
            return service.getFreewordHistory();
        } catch (RemoteException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- contents

    public int getContentsMeta(ArrayList<String> ids, String libId, ArrayList<DcloudContentMeta> out) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.getContentsMeta(ids, pkg(), mApiToken, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    /**
     * GIF data (base64) of each id, in the order of ids.
     */
    public int getContentsData(ArrayList<String> ids, String libId, ArrayList<String> out) {
        IDCloudService service = mService;
        if (service == null) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
        try {
            return service.getContentsData(ids, pkg(), mApiToken, out);
        } catch (RemoteException e) {
            return CommonDef.DCLOUD_ERROR_NOT_CONNECT_BASEAPP;
        }
    }

    /**
     * GIF data (base64) of one content, or null.
     */
    public String getContentsData(String dcloudId, String libId) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(dcloudId);
        ArrayList<String> out = new ArrayList<String>();
        // The code it returns is ignored: a missing service or a failure leaves out empty, and
        // this method then returns null.
        getContentsData(ids, libId, out);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Asks for one content's GIF; the answer arrives at callback.onGetContentsData.
     */
    public void getContentsData(ICallbackInterface callback, String dcloudId, String libId) {
        IDCloudService service = mService;
        try {
            // Without a service, the callback gets null at once on this thread, the same answer as
            // for a content that could not be read.
            if (service == null) {
                callback.onGetContentsData(dcloudId, null);
                return;
            }
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(dcloudId);
            // The single id is wrapped in a list because the service takes lists.
            service.reqGetContentsData(callback, ids, pkg(), mApiToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void incrementHistoryCount(DcloudContentData contentData) {
        IDCloudService service = mService;
        if (service == null) {
            return;
        }
        try {
            // A missing service or a failed call is dropped, apart from the stack trace.
            service.incrementHistoryCount(contentData.id, contentData.width, contentData.height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void sendUseDcloudUseHistory(ArrayList<String> ids, String libId) {
        IDCloudService service = mService;
        if (service == null) {
            return;
        }
        try {
            // Fire-and-forget: a failure is only printed.
            service.sendDcloudUseHistory(ids, pkg(), mApiToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- clipboard / HTML

    /**
     * Stores the HTML of copied text: clipHtml as the system clipboard holds it, fullHtml with
     * everything the editor had.
     */
    public void setClipBoard(String clipHtml, String fullHtml) {
        IDCloudService service = mService;
        if (service == null) {
            return;
        }
        try {
            // If the service is not bound or the call fails, nothing is stored and the caller is
            // not told.
            service.setClipBoard(clipHtml, fullHtml);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The full HTML stored for clipHtml, or null.
     */
    public String getClipBoard(String clipHtml) throws RemoteException {
        IDCloudService service = mService;
        if (service == null) {
            return null;
        }
        // Unlike the other methods, a RemoteException reaches the caller here.
        return service.getClipBoard(clipHtml);
    }

    /**
     * Synchronized so that only one parser is created; the same instance goes to every caller.
     */
    public synchronized XMLReader getHtmlParser() {
        if (mHtmlParser == null) {
            mHtmlParser = new Parser();
            try {
                // HTMLSchema makes TagSoup read its input as HTML.
                mHtmlParser.setProperty(Parser.schemaProperty, new HTMLSchema());
            } catch (org.xml.sax.SAXException e) {
                // The schema property is always recognised.
                throw new RuntimeException(e);
            }
        }
        return mHtmlParser;
    }

    // ---------------------------------------------------------------- caches and placeholders

    public boolean isChashBase64decode(String id) {
        // containsKey tells a missing id apart from one cached with a null value, which get alone
        // cannot do.
        return mDecodeCache.containsKey(id);
    }

    public byte[] chashBase64decode(String id) {
        return mDecodeCache.get(id);
    }

    public void chashBase64decode(String id, byte[] gif) {
        mDecodeCache.put(id, gif);
    }

    public boolean isChashDownloadData(String url) {
        return mDownloadCache.containsKey(url);
    }

    public byte[] chashDownloadData(String url) {
        return mDownloadCache.get(url);
    }

    public void chashDownloadData(String url, byte[] data) {
        mDownloadCache.put(url, data);
    }

    /**
     * Calling it loads the image if it is not loaded yet.
     */
    public boolean isEnabledLoadingDraw() {
        return getLoadingData() != null;
    }

    public synchronized byte[] getLoadingData() {
        // A null result is not remembered, so a missing resource is looked up again on each call,
        // and a call made before setContext can still succeed later.
        if (mLoadingData == null && mContext != null) {
            // The id comes from ExternalResourcesManager; 0 means there is no such resource and
            // gives null.
            mLoadingData = getResourceByteArray(mContext, new ExternalResourcesManager(mContext).getDrawableResourceId(ExternalResourcesManager.KEY_LOADING_ICON));
        }
        return mLoadingData;
    }

    public boolean isEnabledErroredDraw() {
        return getErroredData() != null;
    }

    public synchronized byte[] getErroredData() {
        if (mErroredData == null && mContext != null) {
            // The same lazy load as getLoadingData, for the error icon.
            mErroredData = getResourceByteArray(mContext, new ExternalResourcesManager(mContext).getDrawableResourceId(ExternalResourcesManager.KEY_ERROR_ICON));
        }
        return mErroredData;
    }

    /**
     * Raw bytes of a resource (e.g. a GIF drawable), or null when resId is 0 or unreadable.
     */
    public static byte[] getResourceByteArray(Context context, int resId) {
        // 0 is never a valid resource id.
        if (resId == 0) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in chunks of up to 4096 bytes until read returns -1; a 10,000-byte GIF takes
            // at least three reads, for example 4096, 4096 and 1808.
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            // Closed in the finally block on both success and failure; a failing close is printed
            // and does not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
