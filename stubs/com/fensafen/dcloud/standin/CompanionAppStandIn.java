package com.fensafen.dcloud.standin;

import android.os.RemoteException;
import android.util.Base64;

import com.fensafen.dcloud.baseapp.ICallbackInterface;
import com.fensafen.dcloud.baseapp.ICallbackPaletteInterface;
import com.fensafen.dcloud.baseapp.ICallbackProgressInterface;
import com.fensafen.dcloud.baseapp.ICallbackUserUploadInterface;
import com.fensafen.dcloud.baseapp.IDCloudService;
import com.fensafen.dcloud.sdk.DcloudContentData;
import com.fensafen.dcloud.sdk.DcloudContentMeta;
import com.fensafen.dcloud.sdk.DcloudPaletteData;
import com.fensafen.dcloud.sdk.DcloudTagData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the D-Cloud companion app (package com.fensafen.dcloud.baseapp): the
 * IDCloudService binder it offers to the emoji SDK. It works on state it keeps: a catalogue of
 * contents that starts with the user's contents given by the GIFs beside this class (smile.gif,
 * star.gif, picture.gif; read with {@link #gif}) and that its caller may add to
 * ({@link #register}), the user's palettes with the special
 * pages use (history), bookmark01/bookmark02 (favourite emoji/pictures) and sd (own uploads),
 * favourites, use history, free-word search history, the HTML clipboard, palette order and sync.
 * Sign-in answers "free" ({@link #loginState}); only tests may set another state. Members the SDK
 * does not call throw UnsupportedOperationException.
 */
public class CompanionAppStandIn extends IDCloudService.Stub {

    /** versionName of the stand-in's package. */
    public static final String VERSION_NAME = "1.1.1";

    public static final int LOGINSTATE_NOT_LOGIN = 0;
    public static final int LOGINSTATE_PAID = 1;
    public static final int LOGINSTATE_FREE = 2;

    public static final String PALETTE_USE = "use";
    public static final String PALETTE_BOOKMARK_EMOJI = "bookmark01";
    public static final String PALETTE_BOOKMARK_PICTURE = "bookmark02";
    public static final String PALETTE_SD = "sd";

    /** Content categories, as EmojiContents.CONTENTS_CATEGORY_*. */
    public static final int CATEGORY_EMOJI = 1;
    public static final int CATEGORY_PICTURE = 2;

    private static final int OK = 1;
    private static final int VERSION_OK = 1;
    private static final int VERSION_NG = 2;
    private static final int ERROR_API_AUTH = -8;
    private static final int ERROR_NOT_AUTH = -102;
    /** Oldest SDK version (major, minor, revision) this app serves. */
    private static final int[] MIN_LIB_VERSION = {1, 0, 0};
    private static final int HISTORY_MAX = 40;
    private static final int FREEWORD_HISTORY_MAX = 10;

    /** Sign-in state; the account is a free one. */
    public int loginState = LOGINSTATE_FREE;
    /** Favourites each favourite page holds at most. */
    public int bookmarkLimit = 100;

    private static class Content {
        String id;
        String title;
        String kana;
        int category;
        int width;
        int height;
        byte[] gif;
        List<String> tags = new ArrayList<String>();
    }

    private static class Palette {
        String id;
        String name;
        int type;
        int isPublic;
        ArrayList<String> ids = new ArrayList<String>();
    }

    private final Map<String, Content> mCatalogue = new LinkedHashMap<String, Content>();
    private final ArrayList<Palette> mPalettes = new ArrayList<Palette>();
    private final ArrayList<String> mHistory = new ArrayList<String>();
    private final Map<String, Integer> mUseCounts = new HashMap<String, Integer>();
    private final ArrayList<String> mFreewordHistory = new ArrayList<String>();
    private final ArrayList<Content> mPendingUploads = new ArrayList<Content>();
    private final Set<String> mAuthorised = new HashSet<String>();
    private String mClipPartial;
    private String mClipFull;
    private ICallbackPaletteInterface mPaletteCallback;
    private boolean mSyncing;
    private boolean mPaletteListPrepared;

    public CompanionAppStandIn() {
        addPalette(PALETTE_USE, "History");
        addPalette(PALETTE_BOOKMARK_EMOJI, "Favourite emoji");
        addPalette(PALETTE_BOOKMARK_PICTURE, "Favourite pictures");
        addPalette(PALETTE_SD, "My pictures");
        // The contents the user holds, as the companion app on a phone does.
        register("Smile00000000001", "smile", "にこにこ", CATEGORY_EMOJI, 20, 20, gif("smile.gif"), "face");
        register("Star000000000001", "star", "ほし", CATEGORY_EMOJI, 20, 20, gif("star.gif"), "sky");
        register("Sunset0000000001", "sunset", "ゆうひ", CATEGORY_PICTURE, 40, 30, gif("picture.gif"), "sky");
    }

    // ---------------------------------------------------------------- set-up by the caller

    /** Adds a content to the catalogue (GIF bytes e.g. from {@link #gif}). */
    public synchronized void register(String id, String title, String kana, int category, int width, int height, byte[] gif, String... tags) {
        Content c = new Content();
        c.id = id;
        c.title = title;
        c.kana = kana;
        c.category = category;
        c.width = width;
        c.height = height;
        c.gif = gif;
        Collections.addAll(c.tags, tags);
        mCatalogue.put(id, c);
    }

    /** Adds a user palette at the end, holding the given contents. */
    public synchronized void addPalette(String id, String name, String... dcloudIds) {
        Palette p = new Palette();
        p.id = id;
        p.name = name;
        Collections.addAll(p.ids, dcloudIds);
        mPalettes.add(p);
    }

    /** Deletes a user palette, as the user does in the app. */
    public synchronized void removePalette(String id) {
        mPalettes.remove(palette(id));
    }

    /** Queues an image of the user's that the next userUploadProgress uploads to the sd page. */
    public synchronized void addPendingUpload(String id, int width, int height, byte[] gif) {
        Content c = new Content();
        c.id = id;
        c.title = id;
        c.kana = "";
        c.category = CATEGORY_PICTURE;
        c.width = width;
        c.height = height;
        c.gif = gif;
        mPendingUploads.add(c);
    }

    /** Bytes of a class-path resource beside this class, e.g. gif("smile.gif"). */
    public static byte[] gif(String name) {
        InputStream in = CompanionAppStandIn.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private boolean authorised(String packageName) {
        return mAuthorised.contains(packageName);
    }

    private Palette palette(String id) {
        for (Palette p : mPalettes) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private DcloudContentData data(String id) {
        Content c = mCatalogue.get(id);
        return c == null ? new DcloudContentData(id) : new DcloudContentData(id, c.width, c.height);
    }

    private static void page(List<Content> matches, int offset, int limit, List<DcloudContentData> out) {
        int end = limit > 0 ? Math.min(matches.size(), offset + limit) : matches.size();
        for (int i = Math.max(offset, 0); i < end; i++) {
            Content c = matches.get(i);
            out.add(new DcloudContentData(c.id, c.width, c.height));
        }
    }

    private void recordUse(String id) {
        mHistory.remove(id);
        mHistory.add(0, id);
        while (mHistory.size() > HISTORY_MAX) {
            mHistory.remove(mHistory.size() - 1);
        }
        Integer n = mUseCounts.get(id);
        mUseCounts.put(id, n == null ? 1 : n + 1);
    }

    private int useCount(Content c) {
        Integer n = mUseCounts.get(c.id);
        return n == null ? 0 : n;
    }

    /**
     * Kana or title search: extensions 2 = equal, otherwise starts-with; pronunciation is the
     * order (EmojiContents.ORDER_*: 1/2 use count, 3/4 name, 5/6 registration; even = descending).
     */
    private int find(String word, boolean byKana, int category, int pronunciation, int offset, int limit, int extensions, List<DcloudContentData> out) {
        List<Content> matches = new ArrayList<Content>();
        for (Content c : mCatalogue.values()) {
            String s = byKana ? c.kana : c.title;
            boolean hit = extensions == 2 ? s.equals(word) : s.startsWith(word);
            if (hit && (category == 0 || category == c.category)) {
                matches.add(c);
            }
        }
        if (pronunciation == 1 || pronunciation == 2) {
            Collections.sort(matches, new Comparator<Content>() {
                public int compare(Content a, Content b) {
                    return useCount(a) - useCount(b);
                }
            });
        } else if (pronunciation == 3 || pronunciation == 4) {
            Collections.sort(matches, new Comparator<Content>() {
                public int compare(Content a, Content b) {
                    return a.kana.compareTo(b.kana);
                }
            });
        }
        if (pronunciation >= 1 && pronunciation <= 6 && pronunciation % 2 == 0) {
            Collections.reverse(matches);
        }
        page(matches, offset, limit, out);
        return out.size();
    }

    private ArrayList<String> paletteIds() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Palette p : mPalettes) {
            ids.add(p.id);
        }
        return ids;
    }

    private ArrayList<String> paletteNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (Palette p : mPalettes) {
            names.add(p.name);
        }
        return names;
    }

    private int[] paletteTypes() {
        int[] a = new int[mPalettes.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = mPalettes.get(i).type;
        }
        return a;
    }

    private int[] palettePublic() {
        int[] a = new int[mPalettes.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = mPalettes.get(i).isPublic;
        }
        return a;
    }

    // ---------------------------------------------------------------- account and versions

    @Override
    public synchronized int authUser(String packageName, String secret) {
        if (secret == null || secret.length() == 0) {
            return ERROR_API_AUTH;
        }
        mAuthorised.add(packageName);
        return OK;
    }

    @Override
    public synchronized int getLoginState(String packageName, String secret) {
        return authorised(packageName) ? loginState : ERROR_NOT_AUTH;
    }

    @Override
    public synchronized int logoutDcloud(String packageName, String secret) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        loginState = LOGINSTATE_NOT_LOGIN;
        return OK;
    }

    @Override
    public int checkLibVer(String majorVer, String minorVer, String revisionVer, String packageName, String secret) {
        int[] lib = {Integer.parseInt(majorVer), Integer.parseInt(minorVer), Integer.parseInt(revisionVer)};
        for (int i = 0; i < lib.length; i++) {
            if (lib[i] != MIN_LIB_VERSION[i]) {
                return lib[i] > MIN_LIB_VERSION[i] ? VERSION_OK : VERSION_NG;
            }
        }
        return VERSION_OK;
    }

    @Override
    public int checkBaseAppVer(String packageName, String secret) {
        // This app is the newest version.
        return VERSION_OK;
    }

    // ---------------------------------------------------------------- palettes

    @Override
    public synchronized int getUserPaletteList(String packageName, String secret, int offset, List<DcloudPaletteData> paletteDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        for (int i = Math.max(offset, 0); i < mPalettes.size(); i++) {
            paletteDataList.add(new DcloudPaletteData(mPalettes.get(i).id, mPalettes.get(i).name));
        }
        return paletteDataList.size();
    }

    @Override
    public synchronized int getDcloudTagList(String packageName, String secret, int offset, List<DcloudTagData> tagDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        Set<String> tags = new java.util.LinkedHashSet<String>();
        for (Content c : mCatalogue.values()) {
            tags.addAll(c.tags);
        }
        List<String> all = new ArrayList<String>(tags);
        for (int i = Math.max(offset, 0); i < all.size(); i++) {
            tagDataList.add(new DcloudTagData(all.get(i), all.get(i)));
        }
        return tagDataList.size();
    }

    /**
     * Reports 3 (first preparation) on the first request, else 0 and 1 (checking, updating) when
     * accessServer is set, then 2 with the palettes from offset.
     */
    @Override
    public synchronized boolean reqGetUserPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset, boolean accessServer) throws RemoteException {
        if (!authorised(packageName)) {
            return false;
        }
        boolean first = !mPaletteListPrepared;
        mPaletteListPrepared = true;
        if (mCallback == null) {
            return true;
        }
        if (first) {
            mCallback.onGetPaletteListMessage(3, 0, 0, null, null, null, null, 0, 0);
        } else if (accessServer) {
            mCallback.onGetPaletteListMessage(0, 0, 0, null, null, null, null, 0, 0);
            mCallback.onGetPaletteListMessage(1, 0, 0, null, null, null, null, 0, 0);
        }
        int from = Math.min(Math.max(offset, 0), mPalettes.size());
        List<String> ids = paletteIds().subList(from, mPalettes.size());
        List<String> names = paletteNames().subList(from, mPalettes.size());
        int[] types = java.util.Arrays.copyOfRange(paletteTypes(), from, mPalettes.size());
        int[] pub = java.util.Arrays.copyOfRange(palettePublic(), from, mPalettes.size());
        mCallback.onGetPaletteListMessage(2, from, mPalettes.size(), new ArrayList<String>(names), new ArrayList<String>(ids), pub, types, 0, 0);
        return true;
    }

    @Override
    public synchronized int getDcloudIdFromPaletteId(String paletteId, int offset, int sortType, List<DcloudContentData> contentDataList) {
        List<String> ids;
        if (PALETTE_USE.equals(paletteId)) {
            ids = mHistory;
        } else {
            Palette p = palette(paletteId);
            if (p == null) {
                return 0;
            }
            ids = p.ids;
        }
        for (int i = Math.max(offset, 0); i < ids.size(); i++) {
            contentDataList.add(data(ids.get(i)));
        }
        return contentDataList.size();
    }

    /** Favourites go to bookmark01 (emoji) or bookmark02 (pictures): 0, -1 unknown, -2 there, -3 full. */
    @Override
    public synchronized int addBookmark(String dcloudId, int width, int height) {
        Content c = mCatalogue.get(dcloudId);
        if (c == null) {
            return -1;
        }
        Palette p = palette(c.category == CATEGORY_PICTURE ? PALETTE_BOOKMARK_PICTURE : PALETTE_BOOKMARK_EMOJI);
        if (p.ids.contains(dcloudId)) {
            return -2;
        }
        if (p.ids.size() >= bookmarkLimit) {
            return -3;
        }
        p.ids.add(dcloudId);
        return 0;
    }

    @Override
    public synchronized boolean removeContentsFromPalette(String localId, List<String> dcloudIds) {
        Palette p = palette(localId);
        if (p == null) {
            return false;
        }
        p.ids.removeAll(dcloudIds);
        return true;
    }

    /** Puts the palettes in the given order; every id must name a palette. */
    @Override
    public synchronized boolean sortPalette(List<String> paletteIds) {
        ArrayList<Palette> sorted = new ArrayList<Palette>();
        for (String id : paletteIds) {
            Palette p = palette(id);
            if (p == null || sorted.contains(p)) {
                return false;
            }
            sorted.add(p);
        }
        for (Palette p : mPalettes) {
            if (!sorted.contains(p)) {
                sorted.add(p);
            }
        }
        mPalettes.clear();
        mPalettes.addAll(sorted);
        return true;
    }

    @Override
    public synchronized void setPaletteCallback(ICallbackPaletteInterface paletteCallback) {
        mPaletteCallback = paletteCallback;
    }

    /** Synchronises the palettes, reporting start and the resulting list to the palette callback. */
    @Override
    public boolean requestPaletteSync() throws RemoteException {
        ICallbackPaletteInterface callback;
        ArrayList<String> ids;
        ArrayList<String> names;
        int[] types;
        int[] pub;
        synchronized (this) {
            if (mSyncing) {
                return false;
            }
            mSyncing = true;
            callback = mPaletteCallback;
            ids = paletteIds();
            names = paletteNames();
            types = paletteTypes();
            pub = palettePublic();
        }
        try {
            if (callback != null) {
                callback.startSynchronize();
                callback.finishedSynchronize(true, ids, names, types, pub, 0, ids.size());
            }
        } finally {
            synchronized (this) {
                mSyncing = false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean getPaletteSyncing() {
        return mSyncing;
    }

    @Override
    public synchronized boolean getPaletteSyncingFromPaletteId(String localId) {
        return mSyncing && palette(localId) != null;
    }

    /** Uploads the queued images to the sd page, reporting each one and the outcome. */
    @Override
    public void userUploadProgress(ICallbackUserUploadInterface pCallback, String packageName, String secret) throws RemoteException {
        List<Content> uploads;
        synchronized (this) {
            if (!authorised(packageName)) {
                pCallback.onFinished(ERROR_NOT_AUTH, "Upload", "Not signed in.");
                return;
            }
            uploads = new ArrayList<Content>(mPendingUploads);
            mPendingUploads.clear();
        }
        if (uploads.isEmpty()) {
            pCallback.onFinished(-1, "Upload", "There are no pictures to upload.");
            return;
        }
        for (int i = 0; i < uploads.size(); i++) {
            Content c = uploads.get(i);
            synchronized (this) {
                mCatalogue.put(c.id, c);
                palette(PALETTE_SD).ids.add(c.id);
            }
            pCallback.onProgress(i + 1, uploads.size());
        }
        pCallback.onFinished(0, "Upload", uploads.size() + " picture(s) uploaded.");
    }

    // ---------------------------------------------------------------- search

    @Override
    public synchronized int getDcloudIdFromCloudtag(String cloudTag, int offset, int limit, String packageName, String secret, List<DcloudContentData> contentDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        List<Content> matches = new ArrayList<Content>();
        for (Content c : mCatalogue.values()) {
            for (String tag : c.tags) {
                if (tag.equalsIgnoreCase(cloudTag)) {
                    matches.add(c);
                    break;
                }
            }
        }
        page(matches, offset, limit, contentDataList);
        return matches.size();
    }

    /** Free-word search over titles, kana and tags; the word joins the search history. */
    @Override
    public synchronized int findDcloudId(String searchStr, int category, String packageName, String secret, List<DcloudContentData> contentDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        mFreewordHistory.remove(searchStr);
        mFreewordHistory.add(0, searchStr);
        while (mFreewordHistory.size() > FREEWORD_HISTORY_MAX) {
            mFreewordHistory.remove(mFreewordHistory.size() - 1);
        }
        List<Content> matches = new ArrayList<Content>();
        for (Content c : mCatalogue.values()) {
            boolean hit = c.title.contains(searchStr) || c.kana.contains(searchStr);
            for (String tag : c.tags) {
                hit |= tag.equalsIgnoreCase(searchStr);
            }
            if (hit && (category == 0 || category == c.category)) {
                matches.add(c);
            }
        }
        page(matches, 0, 0, contentDataList);
        return contentDataList.size();
    }

    @Override
    public synchronized int findDcloudIdfromKana(String searchStr, int category, int pronunciation, int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        return find(searchStr, true, category, pronunciation, offset, limit, extensions, contentDataList);
    }

    @Override
    public synchronized int findDcloudIdfromTitle(String searchStr, int category, int pronunciation, int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        return find(searchStr, false, category, pronunciation, offset, limit, extensions, contentDataList);
    }

    @Override
    public synchronized List<String> getFreewordHistory() {
        return new ArrayList<String>(mFreewordHistory);
    }

    // ---------------------------------------------------------------- contents and history

    @Override
    public synchronized int getContentsMeta(List<String> dcloudIdList, String packageName, String secret, List<DcloudContentMeta> contentMetaList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        for (String id : dcloudIdList) {
            Content c = mCatalogue.get(id);
            if (c != null) {
                DcloudContentMeta meta = new DcloudContentMeta();
                meta.id = c.id;
                meta.contentsCategory = c.category;
                meta.width = c.width;
                meta.height = c.height;
                meta.kanaList.add(c.kana);
                meta.hyoukiList.add(c.title);
                meta.categoryList.addAll(c.tags);
                contentMetaList.add(meta);
            }
        }
        return contentMetaList.size();
    }

    /** Base64 GIF of each id in order (null for an unknown id); returns how many were found. */
    @Override
    public synchronized int getContentsData(List<String> dcloudIdList, String packageName, String secret, List<String> contentDataList) {
        if (!authorised(packageName)) {
            return ERROR_NOT_AUTH;
        }
        int found = 0;
        for (String id : dcloudIdList) {
            Content c = mCatalogue.get(id);
            if (c != null && c.gif != null) {
                contentDataList.add(Base64.encodeToString(c.gif, Base64.NO_WRAP));
                found++;
            } else {
                contentDataList.add(null);
            }
        }
        return found;
    }

    @Override
    public void reqGetContentsData(ICallbackInterface callback, List<String> dcloudIdList, String packageName, String secret) throws RemoteException {
        for (String id : dcloudIdList) {
            byte[] gif = null;
            synchronized (this) {
                Content c = mCatalogue.get(id);
                if (authorised(packageName) && c != null) {
                    gif = c.gif;
                }
            }
            callback.onGetContentsData(id, gif);
        }
    }

    @Override
    public synchronized void sendDcloudUseHistory(List<String> dcloudIdList, String packageName, String secret) {
        if (!authorised(packageName)) {
            return;
        }
        for (String id : dcloudIdList) {
            recordUse(id);
        }
    }

    @Override
    public synchronized void incrementHistoryCount(String dcloudId, int width, int height) {
        recordUse(dcloudId);
    }

    /**
     * Keeps the full HTML of the last copy. It is found again by the clipboard's HTML while the
     * clipboard holds the same text (markup aside, as the system clipboard may drop styles).
     */
    @Override
    public synchronized void setClipBoard(String text, String fullText) {
        mClipPartial = text;
        mClipFull = fullText;
    }

    @Override
    public synchronized String getClipBoard(String packageName) {
        return mClipPartial != null && packageName != null && textOf(mClipPartial).equals(textOf(packageName)) ? mClipFull : null;
    }

    private static String textOf(String html) {
        return html.replaceAll("<[^>]*>", "").trim();
    }

    // ---------------------------------------------------------------- not used by the SDK

    @Override
    public int getUseHistoryCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean reqGetDcloudPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean interruptGetPaletteListThread() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClickEmojiUrl(String dcloudId, String tableKey, String packageName, String secret) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNoRegisteredHashList(List<String> hashList, String packageName, String secret, List<String> noRegistHashList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sendExternalContents(ICallbackProgressInterface callback, String zipFilePath, String packageName, String secret) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setContentsToPalette(String localId, String modTime, List<String> dcloudIds, String packageName, String secret) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createPalette(String title, int privateMode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createPaletteWithContents(String title, int privateMode, List<String> dcloudIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deletePalette(String localId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean changePaletteName(String localId, String title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addContentsToPalette(String paletteId, List<String> dcloudIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean moveContents(String fromPaletteId, String toPaletteId, List<String> dcloudIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean sortContents(String paletteId, List<String> dcloudIdOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCandidateFromFreeword(String packageName, String secret, String searchStr, List<String> dcloudIds, int category) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sendUserpaletteDcloudId(String packageName, String secret, String userpalette, List<String> dcloudIds, List<String> modTimes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sendC2dmRegistrationId(String packageName, String secret, String c2dm_id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getUserpaletteDcloudId(String packageName, String secret, String userpalette, int offset, List<DcloudContentData> contentDataList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int checkUserPaletteInfomation(String packageName, String secret, String userpalette, List<String> dcloudIds, List<String> modTimes, List<String> fileSizes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int saveUserPaletteInfomation(String packageName, String secret, String userpalette, boolean is_public, List<String> dcloudIds, List<String> modTimes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getCandidateUserName(String packageName, String secret, String searchStr, List<String> binaryIds, List<String> tagIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sendUserIcon(String iconBase64, String packageName, String secret) {
        throw new UnsupportedOperationException();
    }
}
