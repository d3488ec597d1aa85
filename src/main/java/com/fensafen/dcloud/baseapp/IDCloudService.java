/*
 * Declares a Binder remote interface for authentication, palette, tag, content, search and
 * callback operations. It has a service-side Stub and a client-side Proxy. Each Proxy method
 * writes an interface token and its arguments into a Parcel, calls transact synchronously with a
 * numeric code, rethrows any remote exception, and reads back the result and any output list.
 * Stub.onTransact matches the code, checks the token, reads the arguments in the same order, calls
 * the implementation, then writes a no-exception header and the result. asInterface returns the
 * local object within the same process and a Proxy otherwise, so codes and argument order must
 * match on both sides.
 */
package com.fensafen.dcloud.baseapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.fensafen.dcloud.sdk.DcloudContentData;
import com.fensafen.dcloud.sdk.DcloudContentMeta;
import com.fensafen.dcloud.sdk.DcloudPaletteData;
import com.fensafen.dcloud.sdk.DcloudTagData;

import java.util.ArrayList;
import java.util.List;

/**
 * D-CLOUDと連携するためのサービスインターフェースです.
 */
public interface IDCloudService extends IInterface {

    /**
     * ユーザ認証をします
     * @throws android.os.RemoteException
     */
    public int authUser(String packageName, String secret) throws RemoteException;

    /**
     * ログイン状態を取得します.
     * @return ログイン状態
     * @throws android.os.RemoteException
     */
    public int getLoginState(String packageName, String secret) throws RemoteException;

    /**
     * ログアウト処理を行います.
     * @throws android.os.RemoteException
     */
    public int logoutDcloud(String packageName, String secret) throws RemoteException;

    /**
     * ユーザのマイパレット一覧を取得します.
     * @throws android.os.RemoteException
     */
    public int getUserPaletteList(String packageName, String secret, int offset, List<DcloudPaletteData> paletteDataList) throws RemoteException;

    /**
     * タグの情報を取得します.
     * @throws android.os.RemoteException
     */
    public int getDcloudTagList(String packageName, String secret, int offset, List<DcloudTagData> tagDataList) throws RemoteException;

    /**
     * ユーザのマイパレット一覧を取得するコールバック用のインターフェースです.
     * @throws android.os.RemoteException
     */
    public boolean reqGetUserPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset, boolean accessServer) throws RemoteException;

    /**
     * D-CLOUDの全パレット一覧を取得するコールバック用のインターフェースです.
     * @throws android.os.RemoteException
     */
    public boolean reqGetDcloudPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset) throws RemoteException;

    /**
     * ユーザのマイパレット一覧を取得を中断します.
     * @throws android.os.RemoteException
     */
    public boolean interruptGetPaletteListThread() throws RemoteException;

    /**
     * パレットに所属しているdcloudIdの一覧を取得します.
     * @throws android.os.RemoteException
     */
    public int getDcloudIdFromPaletteId(String paletteId, int offset, int sortType, List<DcloudContentData> contentDataList) throws RemoteException;

    /**
     * クラウドタグからdcloudIDの一覧を取得します.
     * @throws android.os.RemoteException
     */
    public int getDcloudIdFromCloudtag(String cloudTag, int offset, int limit, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException;

    /**
     * dcloudIdからメタデータを取得します.
     * @throws android.os.RemoteException
     */
    public int getContentsMeta(List<String> dcloudIdList, String packageName, String secret, List<DcloudContentMeta> contentMetaList) throws RemoteException;

    /**
     * dcloudIdからコンテントデータを取得します.
     * @throws android.os.RemoteException
     */
    public int getContentsData(List<String> dcloudIdList, String packageName, String secret, List<String> contentDataList) throws RemoteException;

    /**
     * dcloudIdからコンテントデータを取得するコールバック用のインターフェースです.
     * @throws android.os.RemoteException
     */
    public void reqGetContentsData(ICallbackInterface callback, List<String> dcloudIdList, String packageName, String secret) throws RemoteException;

    /**
     * クリックエモのURLを取得します.
     * @throws android.os.RemoteException
     */
    public String getClickEmojiUrl(String dcloudId, String tableKey,  String packageName, String secret) throws RemoteException;

    /**
     * 未登録のハッシュ値を取得します.
     * @throws android.os.RemoteException
     */
    public int getNoRegisteredHashList(List<String> hashList, String packageName, String secret, List<String> noRegistHashList) throws RemoteException;

    /**
     * 外部DCLOUDのZIPを登録します.
     * @throws android.os.RemoteException
     */
    public int sendExternalContents(ICallbackProgressInterface callback, String zipFilePath, String packageName, String secret) throws RemoteException;

    /**
     * 検索ワードからdcloudIdを検索します.
     * @throws android.os.RemoteException
     */
    public int findDcloudId(String searchStr, int category, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException;

    /**
     * dcloudIdの利用履歴を送信します.
     * @throws android.os.RemoteException
     */
    public void sendDcloudUseHistory(List<String> dcloudIdList, String packageName, String secret) throws RemoteException;

    /**
     * Sends three version strings, then the package name and secret, and returns the
     * implementation's int unchanged. The Proxy writes the five strings in parameter order and the
     * Stub reads them back in that order. Since all five are strings, a change to that order on
     * one side only would pass values into the wrong parameters without any decoding error.
     */
    public int checkLibVer(String majorVer, String minorVer, String revisionVer, String packageName, String secret) throws RemoteException;
    /**
     * Takes only the package name and secret. Through the Proxy, the request holds the token and
     * these two strings. The reply holds the no-exception header followed by one int.
     */
    public int checkBaseAppVer(String packageName, String secret) throws RemoteException;

    /**
     * A search with six int parameters between the query string and the credentials.
     * contentDataList is an output. Across processes, the Stub starts from a new empty list that
     * the implementation fills, and the Proxy copies the returned elements into the caller's list.
     * In that case the caller's list must be non-null and ends up holding only the returned
     * elements. Within one process the caller's own list object reaches the implementation
     * directly.
     */
    public int findDcloudIdfromKana(String searchStr, int category,int pronunciation , int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException;
    /**
     * Same parameter list and Parcel layout as findDcloudIdfromKana. The transaction code is the
     * only difference, so using the wrong code on either side would run the other search with no
     * decoding error.
     */
    public int findDcloudIdfromTitle(String searchStr, int category, int pronunciation, int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException;

    /**
     * ブックマークにしたシンボルを登録します.
     */
    public int addBookmark(String dcloudId, int width, int height) throws RemoteException;
    /**
     * 利用数を加算します.
     */
    public void incrementHistoryCount(String dcloudId, int width, int height) throws RemoteException;

    /**
     * Both strings are sent as they are, with no result beyond the exception header. The Stub
     * reads them into locals named partial and intact and passes them in that order, so partial
     * holds text and intact holds fullText.
     */
    public void setClipBoard(String text, String fullText) throws RemoteException;
    /**
     * Takes only a package name, with no secret. A null String returned by the implementation is
     * written with writeString and read back as null by the Proxy.
     */
    public String getClipBoard(String packageName) throws RemoteException;
    /**
     * 利用数を取得します.
     */
    public int getUseHistoryCount() throws RemoteException;

    /* パレット操作 */
    public boolean setContentsToPalette(String localId, String modTime, List<String> dcloudIds, String packageName, String secret) throws RemoteException;
    /**
     * Returns a String chosen by the implementation. privateMode is sent as a plain int, not
     * converted to a boolean, so every int value reaches the implementation unchanged.
     */
    public String createPalette(String title, int privateMode) throws RemoteException;
    /**
     * Like createPalette, but also sends dcloudIds as a string list. If the caller passes null,
     * writeStringList records a null list and createStringArrayList on the Stub side returns null,
     * so the implementation receives null.
     */
    public String createPaletteWithContents(String title, int privateMode, List<String> dcloudIds) throws RemoteException;
    /**
     * Boolean results travel as an int: the Stub writes 1 for true and 0 for false, and the Proxy
     * treats any nonzero value as true.
     */
    public boolean deletePalette(String localId) throws RemoteException;
    /**
     * Sends two strings, the palette id first and the new title second, and receives a 1/0 int
     * decoded as a boolean.
     */
    public boolean changePaletteName(String localId,  String title)throws RemoteException;
    /**
     * Has the same wire layout as removeContentsFromPalette: one string, then a string list,
     * answered by a 1/0 int. Only the transaction code tells the two apart.
     */
    public boolean addContentsToPalette(String paletteId,  List<String> dcloudIds)throws RemoteException;
    /**
     * The identifier and list are written and read in the same positions as for
     * addContentsToPalette, under its own code.
     */
    public boolean removeContentsFromPalette(String paletteId,  List<String> dcloudIds)throws RemoteException;
    /**
     * The first id is written before the second. The Stub reads them as fromPaletteId and then
     * toPaletteId, while the Proxy names the same positions localId and destId. Swapping the
     * arguments reverses the direction of the move.
     */
    public boolean moveContents(String fromPaletteId,  String toPaletteId, List<String> dcloudIds)throws RemoteException;
    /**
     * Sends one ordered list of identifiers. Parcel string lists keep element order, so the
     * implementation sees the entries in the caller's order; an empty list arrives empty and null
     * arrives as null.
     */
    public boolean sortPalette(List<String> palettedSortOrders)throws RemoteException;
    /**
     * Sends a palette identifier followed by an ordered string list. Order is kept across the
     * Parcel, as it is for sortPalette.
     */
    public boolean sortContents(String paletteId, List<String> dcloudIdOrder)throws RemoteException;

    /**
     * The only method whose list is the return value rather than an output parameter. The Proxy
     * builds a new list from the reply, which is null when the implementation returned null.
     */
    public List<String> getFreewordHistory() throws RemoteException;
    /**
     * The list is written into the request after the search string and before category. The reply
     * carries only the int result, as both the Stub case and the Proxy method show.
     */
    public int getCandidateFromFreeword(String packageName, String secret, final String searchStr, List<String> dcloudIds, int category)throws RemoteException;
    /**
     * Sends two string lists, dcloudIds and then modTimes. Each is written as its own
     * length-prefixed list, so their sizes travel independently and the two lists are not paired
     * element by element on the wire.
     */
    public int sendUserpaletteDcloudId(String packageName, String secret, String userpalette, List<String> dcloudIds, List<String> modTimes)throws RemoteException;
    /**
     * Sends three strings, package name, secret and then c2dm_id, and gets back one int.
     */
    public int sendC2dmRegistrationId(final String packageName,  final String secret, final String c2dm_id)throws RemoteException;
    /**
     * contentDataList is an output, filled the same way as in the other search methods. Across
     * processes, the caller's list must be non-null and is overwritten with the returned elements.
     */
    public int getUserpaletteDcloudId(String packageName, String secret, String userpalette, int offset, List<DcloudContentData> contentDataList)throws RemoteException;

    /**
     * Sends three string lists after the three strings, in the order dcloudIds, modTimes,
     * fileSizes. The reply carries only the int result.
     */
    public int checkUserPaletteInfomation(final String packageName, final String secret, final String userpalette, List<String> dcloudIds, List<String> modTimes, List<String> fileSizes)throws RemoteException;
    /**
     * is_public is encoded as 1 or 0 and decoded on the Stub side as nonzero meaning true. The two
     * lists follow it in the order dcloudIds, then modTimes.
     */
    public int saveUserPaletteInfomation(final String packageName, final String secret, final String userpalette, final boolean is_public, List<String> dcloudIds, List<String> modTimes)throws RemoteException;

    /**
     * Both lists are written into the request, binaryIds first and tagIds second. The reply
     * carries only the int result.
     */
    public int getCandidateUserName(String packageName, String secret, final String searchStr, List<String> binaryIds, List<String> tagIds) throws RemoteException;
    /**
     * The icon travels as one string inside a single Parcel, so it is subject to the Binder
     * transaction size limit. An oversized string makes transact throw
     * TransactionTooLargeException, which is a RemoteException.
     */
    public int sendUserIcon(String iconBase64, String packageName, String secret) throws RemoteException;

    /**
     * Passes a callback object to the service as a binder. A null callback is written as a null
     * binder.
     */
    public void setPaletteCallback(ICallbackPaletteInterface paletteCallback) throws RemoteException;

    /**
     * Takes no arguments beyond the interface token and returns a 1/0 int decoded as a boolean.
     */
    public boolean requestPaletteSync() throws RemoteException;
    /**
     * Takes no arguments; the boolean comes back as an int where any nonzero value is true.
     */
    public boolean getPaletteSyncing() throws RemoteException;
    /**
     * Sends one palette identifier and receives a 1/0 int decoded as a boolean.
     */
    public boolean getPaletteSyncingFromPaletteId(String localId) throws RemoteException;

    /**
     * Void method taking a callback binder and the credentials. Only the no-exception header comes
     * back, and the caller still blocks until the implementation returns.
     */
    public void userUploadProgress(ICallbackUserUploadInterface pCallback, String packageName, String secret) throws RemoteException;

    /**
     * Service-side base class: an implementation extends it and supplies every interface method.
     * As a Binder it receives incoming transactions in onTransact. Its asInterface turns a binder
     * into an IDCloudService for callers.
     */
    public static abstract class Stub extends Binder implements IDCloudService {
        /**
         * Interface token that every Proxy call writes first and every Stub case checks. It is
         * also the key used with attachInterface and queryLocalInterface. Changing it on one side
         * only makes enforceInterface reject every call from the other side.
         */
        private static final String DESCRIPTOR = "com.fensafen.dcloud.baseapp.IDCloudService";

        /**
         * Transaction codes 1 to 51, one per method. The Proxy passes them to transact and the
         * switch in onTransact matches them. They start at 1, the value of
         * IBinder.FIRST_CALL_TRANSACTION, and must stay unique. A client and service holding
         * different numbers would run a different method than the caller meant, with arguments
         * read in the wrong layout.
         */
        static final int TRANSACTION_authUser = 1;
        static final int TRANSACTION_getLoginState = 2;
        static final int TRANSACTION_logoutDcloud = 3;
        static final int TRANSACTION_getUserPaletteList = 4;
        static final int TRANSACTION_getDcloudTagList = 5;
        static final int TRANSACTION_reqGetUserPaletteList = 6;
        static final int TRANSACTION_reqGetDcloudPaletteList = 7;
        static final int TRANSACTION_interruptGetPaletteListThread = 8;
        static final int TRANSACTION_getDcloudIdFromPaletteId = 9;
        static final int TRANSACTION_getDcloudIdFromCloudtag = 10;
        static final int TRANSACTION_getContentsMeta = 11;
        static final int TRANSACTION_getContentsData = 12;
        static final int TRANSACTION_reqGetContentsData = 13;
        static final int TRANSACTION_getClickEmojiUrl = 14;
        static final int TRANSACTION_getNoRegisteredHashList = 15;
        static final int TRANSACTION_sendExternalContents = 16;
        static final int TRANSACTION_findDcloudId = 17;
        static final int TRANSACTION_sendDcloudUseHistory = 18;
        static final int TRANSACTION_checkLibVer = 19;
        static final int TRANSACTION_checkBaseAppVer = 20;
        static final int TRANSACTION_findDcloudIdfromKana = 21;
        static final int TRANSACTION_findDcloudIdfromTitle = 22;
        static final int TRANSACTION_addBookmark = 23;
        static final int TRANSACTION_incrementHistoryCount = 24;
        static final int TRANSACTION_setClipBoard = 25;
        static final int TRANSACTION_getClipBoard = 26;
        static final int TRANSACTION_getUseHistoryCount = 27;
        static final int TRANSACTION_setContentsToPalette = 28;
        static final int TRANSACTION_createPalette = 29;
        static final int TRANSACTION_createPaletteWithContents = 30;
        static final int TRANSACTION_deletePalette = 31;
        static final int TRANSACTION_changePaletteName = 32;
        static final int TRANSACTION_addContentsToPalette = 33;
        static final int TRANSACTION_removeContentsFromPalette = 34;
        static final int TRANSACTION_moveContents = 35;
        static final int TRANSACTION_sortPalette = 36;
        static final int TRANSACTION_sortContents = 37;
        static final int TRANSACTION_getFreewordHistory = 38;
        static final int TRANSACTION_getCandidateFromFreeword = 39;
        static final int TRANSACTION_sendUserpaletteDcloudId = 40;
        static final int TRANSACTION_sendC2dmRegistrationId = 41;
        static final int TRANSACTION_getUserpaletteDcloudId = 42;
        static final int TRANSACTION_checkUserPaletteInfomation = 43;
        static final int TRANSACTION_saveUserPaletteInfomation = 44;
        static final int TRANSACTION_getCandidateUserName = 45;
        static final int TRANSACTION_sendUserIcon = 46;
        static final int TRANSACTION_setPaletteCallback = 47;
        static final int TRANSACTION_requestPaletteSync = 48;
        static final int TRANSACTION_getPaletteSyncing = 49;
        static final int TRANSACTION_getPaletteSyncingFromPaletteId = 50;
        /**
         * Highest code in use. A new method needs the next unused number in this block, a case in
         * onTransact and a Proxy method, all using the same code.
         */
        static final int TRANSACTION_userUploadProgress = 51;


        /**
         * IDCloudServiceインターフェースを構築します
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this Binder
            // returns it. That registration is what lets asInterface skip the Proxy for callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 指定した {@link IBinder}を {@link IDCloudService} インターフェースに
         * キャストまたは、変換します
         * @param obj 変換 | キャストしたい{@link IBinder}。
         * @return IDCloudServiceのインターフェースインスタンス
         */
        public static IDCloudService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if ((obj==null)) {
                return null;
            }
            // Returns the object registered through attachInterface when obj is a local Stub with
            // this descriptor. A binder from another process returns null here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check rejects a local interface of another type registered under the
            // same descriptor. On a match, calls go straight to the implementation on the caller's
            // thread with no Parcel, so output lists are filled directly.
            if (((iin!=null)&&(iin instanceof IDCloudService))) {
                return ((IDCloudService)iin);
            }
            // A binder from another process is wrapped so that each call is marshalled. A new
            // Proxy is created on every asInterface call rather than cached.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so handing this interface to another process sends this
            // object.
            return this;
        }

        /**
         * Runs on a Binder thread of the hosting process when a Proxy in another process calls
         * transact. Several clients' calls can arrive on different Binder threads at once, so the
         * implementation methods it calls must allow concurrent use. Returns true for every code
         * handled here and otherwise defers to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            // Each case reads exactly what the matching Proxy method wrote, in the same order. It
            // then writes a no-exception header before the result, so the Proxy's readException
            // finds the header first.
            switch (code)
            {
                // INTERFACE_TRANSACTION is the framework code that asks a binder for its
                // descriptor. It is answered without enforceInterface because this request carries
                // no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_authUser: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it differs from this descriptor. A mismatched client
                    // therefore fails before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    // If the implementation throws, control leaves onTransact here and
                    // writeNoException is never reached. Binder's transaction handling then writes
                    // supported exception types into the reply, where the Proxy's readException
                    // rethrows them.
                    int _result = this.authUser(packageName, secret);
                    reply.writeNoException();
                    // Reply layout: the no-exception header, then this int. The Proxy reads them
                    // in that order.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getLoginState: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.getLoginState(packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_logoutDcloud: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.logoutDcloud(packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUserPaletteList: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    int offset = data.readInt();
                    // A new empty list receives the implementation's output. writeTypedList then
                    // sends its size followed by each element, or a zero marker for a null
                    // element. For example, two palettes produce the header, the int result, the
                    // count 2, and the two flattened DcloudPaletteData objects.
                    List<DcloudPaletteData> paletteDataList = new ArrayList<DcloudPaletteData>();
                    int _result = this.getUserPaletteList(packageName, secret, offset, paletteDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Written after the int result. The Proxy reads the int first and the list
                    // second, so this order cannot change on one side alone.
                    reply.writeTypedList(paletteDataList);
                    return true;
                }
                case TRANSACTION_getDcloudTagList: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    int offset = data.readInt();
                    // Same output pattern as the palette list, with DcloudTagData elements that
                    // the Proxy rebuilds through DcloudTagData.CREATOR.
                    List<DcloudTagData> tagDataList = new ArrayList<DcloudTagData>();
                    int _result = this.getDcloudTagList(packageName, secret, offset, tagDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(tagDataList);
                    return true;
                }
                case TRANSACTION_reqGetUserPaletteList: {
                    data.enforceInterface(DESCRIPTOR);
                    // The false default and the inner block only scope the locals. _result is
                    // replaced by the call's return value before it is written to the reply.
                    boolean _result = false;
                    {
                        // The callback arrives as a binder object read with readStrongBinder.
                        // ICallbackInterface.Stub.asInterface turns it into an ICallbackInterface
                        // that the implementation can keep and call later.
                        ICallbackInterface mCallback = ICallbackInterface.Stub.asInterface(data.readStrongBinder());
                        String packageName = data.readString();
                        String secret = data.readString();
                        int offset = data.readInt();
                        // Booleans arrive as ints, and any nonzero value means true, matching the
                        // 1/0 encoding used by the Proxy.
                        boolean accessServer = (0!=data.readInt());
                        _result = this.reqGetUserPaletteList(mCallback, packageName, secret, offset, accessServer);
                    }
                    reply.writeNoException();
                    // true is sent as 1 and false as 0.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_reqGetDcloudPaletteList: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = false;
                    {
                        // Reads the same callback, credentials and offset as
                        // reqGetUserPaletteList, but without the trailing boolean. A Proxy for one
                        // method cannot be paired with the other's code.
                        ICallbackInterface mCallback = ICallbackInterface.Stub.asInterface(data.readStrongBinder());
                        String packageName = data.readString();
                        String secret = data.readString();
                        int offset = data.readInt();
                        _result = this.reqGetDcloudPaletteList(mCallback, packageName, secret, offset);
                    }
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_interruptGetPaletteListThread: {
                    // No arguments are read; only the token is checked.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.interruptGetPaletteListThread();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getDcloudIdFromPaletteId: {
                    data.enforceInterface(DESCRIPTOR);
                    String paletteId = data.readString();
                    int offset = data.readInt();
                    int sortType = data.readInt();
                    // The output list starts empty for each call, so nothing from an earlier call
                    // leaks into this reply.
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.getDcloudIdFromPaletteId(paletteId, offset, sortType, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Sent after the int result; the Proxy reads the list into the caller's
                    // contentDataList using DcloudContentData.CREATOR.
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_getDcloudIdFromCloudtag: {
                    data.enforceInterface(DESCRIPTOR);
                    String cloudTag = data.readString();
                    int offset = data.readInt();
                    // offset and limit are both ints read back to back. They reach the right
                    // parameters only because the Proxy writes offset first.
                    int limit = data.readInt();
                    String packageName = data.readString();
                    String secret = data.readString();
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.getDcloudIdFromCloudtag(cloudTag, offset, limit, packageName, secret, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_getContentsMeta: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList rebuilds the list that the Proxy wrote with
                    // writeStringList. A list written as null comes back as null, so the
                    // implementation must accept a null dcloudIdList.
                    List<String> dcloudIdList = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();
                    // The output holds DcloudContentMeta elements, written after the int result
                    // for the Proxy to read into the caller's list.
                    List<DcloudContentMeta> contentMetaList = new ArrayList<DcloudContentMeta>();
                    int _result = this.getContentsMeta(dcloudIdList, packageName, secret, contentMetaList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentMetaList);
                    return true;
                }
                case TRANSACTION_getContentsData: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> dcloudIdList = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();

                    // The output list holds plain strings rather than Parcelables. It is sent back
                    // with writeStringList and read by the Proxy with readStringList.
                    List<String> contentDataList = new ArrayList<String>();
                    int _result = this.getContentsData(dcloudIdList, packageName, secret, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeStringList(contentDataList);
                    return true;
                }
                case TRANSACTION_reqGetContentsData: {
                    data.enforceInterface(DESCRIPTOR);
                    // Void method: the reply carries only the no-exception header. Nothing else
                    // the implementation produces comes back in this reply, so any later data must
                    // travel through the callback.
                    ICallbackInterface callback = ICallbackInterface.Stub.asInterface(data.readStrongBinder());
                    List<String> dcloudIdList = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();
                    this.reqGetContentsData(callback, dcloudIdList, packageName, secret);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getClickEmojiUrl: {
                    data.enforceInterface(DESCRIPTOR);
                    String dcloudId = data.readString();
                    String tableKey = data.readString();
                    String packageName = data.readString();
                    String secret = data.readString();
                    String _result = this.getClickEmojiUrl(dcloudId, tableKey, packageName, secret);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getNoRegisteredHashList: {
                    data.enforceInterface(DESCRIPTOR);
                    // The hash list comes in, and the noRegistHashList output starts empty and is
                    // returned after the int result.
                    List<String> hashList = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();
                    List<String> noRegistHashList = new ArrayList<String>();
                    int _result = this.getNoRegisteredHashList(hashList, packageName, secret, noRegistHashList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeStringList(noRegistHashList);
                    return true;
                }
                case TRANSACTION_sendExternalContents: {
                    data.enforceInterface(DESCRIPTOR);
                    // The progress callback arrives as a binder and is converted with
                    // ICallbackProgressInterface.Stub.asInterface. A null binder was written by
                    // the Proxy when the caller passed null.
                    ICallbackProgressInterface callback = ICallbackProgressInterface.Stub.asInterface(data.readStrongBinder());
                    // Only the path string is received, not the file's bytes.
                    String zipFilePath = data.readString();
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.sendExternalContents(callback, zipFilePath, packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_findDcloudId: {
                    data.enforceInterface(DESCRIPTOR);
                    // The search string and category come before the credentials. This order
                    // differs from getCandidateFromFreeword, where the credentials come first.
                    String searchStr = data.readString();
                    int category = data.readInt();
                    String packageName = data.readString();
                    String secret = data.readString();
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.findDcloudId(searchStr, category, packageName, secret, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_sendDcloudUseHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    // Void method: the implementation's work is confirmed to the caller only by
                    // the absence of an exception.
                    List<String> dcloudIdList = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();
                    this.sendDcloudUseHistory(dcloudIdList, packageName, secret);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkLibVer: {
                    data.enforceInterface(DESCRIPTOR);
                    // The three version strings are read before the package name and secret,
                    // matching the Proxy's write order.
                    String majorVer = data.readString();
                    String minorVer = data.readString();
                    String revisionVer = data.readString();
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.checkLibVer(majorVer, minorVer, revisionVer, packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_checkBaseAppVer: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.checkBaseAppVer(packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_findDcloudIdfromKana: {
                    data.enforceInterface(DESCRIPTOR);
                    // Six ints are read between the two string groups, in the order category,
                    // pronunciation, offset, limit, extensions, freesearch. For example, a client
                    // passing offset 20 and limit 10 gets 20 in offset and 10 in limit only
                    // because the Proxy writes them in this same order.
                    String searchStr = data.readString();
                    int category = data.readInt();
                    int pronunciation = data.readInt();
                    int offset = data.readInt();
                    int limit = data.readInt();
                    int extensions = data.readInt();
                    int freesearch = data.readInt();
                    String packageName = data.readString();
                    String secret = data.readString();
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.findDcloudIdfromKana(searchStr, category, pronunciation, offset, limit, extensions, freesearch, packageName, secret, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_findDcloudIdfromTitle: {
                    data.enforceInterface(DESCRIPTOR);
                    // Identical reads to the kana search case, so the two cases share one layout
                    // and differ only in which implementation method they call.
                    String searchStr = data.readString();
                    int category = data.readInt();
                    int pronunciation = data.readInt();
                    int offset = data.readInt();
                    int limit = data.readInt();
                    int extensions = data.readInt();
                    int freesearch = data.readInt();
                    String packageName = data.readString();
                    String secret = data.readString();
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.findDcloudIdfromTitle(searchStr, category, pronunciation, offset, limit, extensions, freesearch, packageName, secret, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_addBookmark: {
                    data.enforceInterface(DESCRIPTOR);
                    // One string and two ints, width then height. The int result is written back
                    // after the header.
                    String dcloudId = data.readString();
                    int width = data.readInt();
                    int height = data.readInt();
                    int _result = this.addBookmark(dcloudId, width, height);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_incrementHistoryCount: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same request layout as addBookmark, but void, so only the header is
                    // returned.
                    String dcloudId = data.readString();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.incrementHistoryCount(dcloudId, width, height);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setClipBoard: {
                    data.enforceInterface(DESCRIPTOR);
                    // The two strings are read into partial and intact and passed to setClipBoard
                    // in that order.
                    String partial = data.readString();
                    String intact = data.readString();
                    this.setClipBoard(partial, intact);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getClipBoard: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only a package name is read here, and the String result may be null.
                    String packageName = data.readString();
                    String _result = this.getClipBoard(packageName);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUseHistoryCount: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments; only the token is checked before the count is fetched.
                    int _result = this.getUseHistoryCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setContentsToPalette: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads localId and modTime, then the id list, then the credentials. The list
                    // sits between the two pairs of strings, so its position cannot move on one
                    // side only.
                    String localId = data.readString();
                    String modTime = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    String packageName = data.readString();
                    String secret = data.readString();
                    boolean _result = this.setContentsToPalette(localId, modTime, dcloudIds,  packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_createPalette: {
                    data.enforceInterface(DESCRIPTOR);
                    // privateMode is read as an int and passed on unconverted. The resulting
                    // String, possibly null, is written back.
                    String title = data.readString();
                    int privateMode = data.readInt();
                    String _result = this.createPalette(title, privateMode);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_createPaletteWithContents: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id list follows title and privateMode. A null list from the caller
                    // reaches the implementation as null.
                    String title = data.readString();
                    int privateMode = data.readInt();
                    List<String> dcloudIds = data.createStringArrayList();
                    String _result = this.createPaletteWithContents(title, privateMode, dcloudIds);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_deletePalette: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the palette identifier is read, and the boolean result is returned as 1
                    // or 0.
                    String localId = data.readString();
                    boolean _result = this.deletePalette(localId);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_changePaletteName: {
                    data.enforceInterface(DESCRIPTOR);
                    // The identifier is read before the title, so the first string must be the
                    // palette id.
                    String localId = data.readString();
                    String title = data.readString();
                    boolean _result = this.changePaletteName(localId, title);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_addContentsToPalette: {
                    data.enforceInterface(DESCRIPTOR);
                    // The palette identifier comes first and the id list second, the same layout
                    // as the remove and sort-contents cases.
                    String paletteId = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    boolean _result = this.addContentsToPalette(paletteId, dcloudIds);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_removeContentsFromPalette: {
                    data.enforceInterface(DESCRIPTOR);
                    String paletteId = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    boolean _result = this.removeContentsFromPalette(paletteId, dcloudIds);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_moveContents: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first string read is the source and the second the destination; the list
                    // of ids follows.
                    String fromPaletteId = data.readString();
                    String toPaletteId = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    boolean _result = this.moveContents(fromPaletteId, toPaletteId, dcloudIds);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_sortPalette: {
                    data.enforceInterface(DESCRIPTOR);
                    // The whole ordering arrives as one list, so the implementation receives every
                    // id in one call.
                    List<String> paletteIds = data.createStringArrayList();
                    boolean _result = this.sortPalette(paletteIds);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_sortContents: {
                    data.enforceInterface(DESCRIPTOR);
                    String paletteId = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    boolean _result = this.sortContents(paletteId, dcloudIds);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getFreewordHistory: {
                    data.enforceInterface(DESCRIPTOR);
                    // The list is the return value itself. writeStringList writes a null list as a
                    // null marker, which the Proxy turns back into null.
                    List<String> _result = this.getFreewordHistory();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getCandidateFromFreeword: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String searchStr = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    // category is read after the list, matching the Proxy, which writes it last
                    // although it is the final parameter.
                    int category = data.readInt();
                    int _result = this.getCandidateFromFreeword(packageName, secret, searchStr, dcloudIds, category);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendUserpaletteDcloudId: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String userpalette = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    // The two lists are read in the order dcloudIds, then modTimes. Each carries
                    // its own length.
                    List<String> modTimes = data.createStringArrayList();
                    int _result = this.sendUserpaletteDcloudId(packageName, secret, userpalette, dcloudIds, modTimes);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendC2dmRegistrationId: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three strings are read in the order package name, secret, c2dm_id.
                    String packageName = data.readString();
                    String secret = data.readString();
                    String c2dm_id = data.readString();
                    int _result = this.sendC2dmRegistrationId(packageName, secret, c2dm_id);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUserpaletteDcloudId: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String userpalette = data.readString();
                    int offset = data.readInt();
                    // A new empty output list is filled by the implementation and returned after
                    // the int result.
                    List<DcloudContentData> contentDataList = new ArrayList<DcloudContentData>();
                    int _result = this.getUserpaletteDcloudId(packageName, secret, userpalette, offset, contentDataList);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeTypedList(contentDataList);
                    return true;
                }
                case TRANSACTION_checkUserPaletteInfomation: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String userpalette = data.readString();
                    List<String> dcloudIds = data.createStringArrayList();
                    List<String> modTimes = data.createStringArrayList();
                    // Three lists are read after the three strings: dcloudIds, modTimes,
                    // fileSizes.
                    List<String> fileSizes = data.createStringArrayList();
                    int _result = this.checkUserPaletteInfomation(packageName, secret, userpalette, dcloudIds, modTimes, fileSizes);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_saveUserPaletteInfomation: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String userpalette = data.readString();
                    // is_public was written as 1 or 0. Any nonzero int reads as true.
                    boolean is_public = (0!=data.readInt());
                    List<String> dcloudIds = data.createStringArrayList();
                    List<String> modTimes = data.createStringArrayList();
                    int _result = this.saveUserPaletteInfomation(packageName, secret, userpalette, is_public, dcloudIds, modTimes);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCandidateUserName: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String secret = data.readString();
                    String searchStr = data.readString();
                    List<String> binaryIds = data.createStringArrayList();
                    // The second list read here fills the tagIds parameter of the interface
                    // method.
                    List<String> ids = data.createStringArrayList();
                    int _result = this.getCandidateUserName(packageName, secret, searchStr, binaryIds, ids);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendUserIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    // The icon string is read first, before the credentials. This differs from
                    // most other cases, where the credentials come first or last.
                    String iconBase64 = data.readString();
                    String packageName = data.readString();
                    String secret = data.readString();
                    int _result = this.sendUserIcon(iconBase64, packageName, secret);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPaletteCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The palette callback binder is converted and passed on. The implementation
                    // decides whether it is kept.
                    ICallbackPaletteInterface paletteCallback = ICallbackPaletteInterface.Stub.asInterface(data.readStrongBinder());
                    this.setPaletteCallback(paletteCallback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestPaletteSync: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments; the request holds only the token.
                    boolean _result = this.requestPaletteSync();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getPaletteSyncing: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments; the boolean result is written as 1 or 0.
                    boolean _result = this.getPaletteSyncing();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getPaletteSyncingFromPaletteId: {
                    data.enforceInterface(DESCRIPTOR);
                    // One palette identifier is read and passed on.
                    String localId = data.readString();
                    boolean _result = this.getPaletteSyncingFromPaletteId(localId);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_userUploadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is converted with ICallbackUserUploadInterface.Stub.asInterface
                    // and passed as the first argument to userUploadProgress.
                    ICallbackUserUploadInterface paletteCallback = ICallbackUserUploadInterface.Stub.asInterface(data.readStrongBinder());

                    String packageName = data.readString();
                    String secret = data.readString();
                    this.userUploadProgress(paletteCallback, packageName, secret);
                    reply.writeNoException();
                    return true;
                }
            }

            // Unknown codes go to Binder.onTransact, which handles the framework's reserved codes
            // and returns false for anything else. A false return tells the caller the transaction
            // was not recognised.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * {@link IDCloudService} インターフェース実装させる{@link IBinder}についてのクラスです
         */
        private static class Proxy implements IDCloudService {

            /**
             * Binder of the remote Stub; every call goes through its transact. It is assigned only
             * in the constructor.
             */
            private IBinder mRemote;

            /**
             * IBinderインターフェースをインスタンス化します
             * @param remote IBinderインターフェース用のインスタンス
             */
            Proxy(IBinder remote) {
                // Stores the binder without checking it. asInterface has already returned null for
                // a null binder before creating a Proxy.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy on sends the service's
                // binder rather than a new one.
                return mRemote;
            }

            /**
             * Returns the same token that each call writes first; this method is not part of
             * IDCloudService.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Pattern used by every Proxy method. Obtain two pooled Parcels, write the token and
             * arguments, then call transact with flag 0, which blocks this thread until the
             * service's onTransact returns. Next, rethrow any exception the service reported and
             * read the result. Both Parcels are recycled in finally, even when transact or
             * readException throws.
             */
            @Override
            public int authUser(String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // Must be written first, because the Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    // Throws RemoteException, for example DeadObjectException when the service
                    // process has died. The finally block still recycles both Parcels.
                    mRemote.transact(Stub.TRANSACTION_authUser, _data, _reply, 0);
                    // Reads the header written by writeNoException or by Binder's exception
                    // handling. A reported exception is rethrown here, before any result is read.
                    _reply.readException();
                    // _result is read before finally recycles the reply, because a recycled Parcel
                    // must not be read.
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same request and reply layout as authUser; only the transaction code differs.
             */
            @Override
            public int getLoginState(String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_getLoginState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same layout as authUser and getLoginState, under its own transaction code.
             */
            @Override
            public int logoutDcloud(String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_logoutDcloud, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * paletteDataList must be non-null, because readTypedList fills it in place with the
             * returned elements. It overwrites existing entries and resizes the list to the
             * returned count. For example, a caller's list with 5 old entries and a reply with 2
             * palettes ends with 2 entries.
             */
            @Override
            public int getUserPaletteList(String packageName, String secret, int offset, List<DcloudPaletteData> paletteDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeInt(offset);
                    mRemote.transact(Stub.TRANSACTION_getUserPaletteList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // The count read first decides how many elements DcloudPaletteData.CREATOR
                    // rebuilds.
                    _reply.readTypedList(paletteDataList, DcloudPaletteData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * tagDataList is filled in place from the reply, with the same non-null and
             * replacement rules as getUserPaletteList.
             */
            @Override
            public int getDcloudTagList(String packageName, String secret, int offset, List<DcloudTagData> tagDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeInt(offset);
                    mRemote.transact(Stub.TRANSACTION_getDcloudTagList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(tagDataList, DcloudTagData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * mCallback may be null, in which case it is sent as a null binder. A non-null
             * callback is sent as its binder, so the service can call into this process after this
             * method has returned.
             */
            @Override
            public boolean reqGetUserPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset, boolean accessServer) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((mCallback!=null))?(mCallback.asBinder()):(null)));
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeInt(offset);
                    // accessServer is encoded as 1 or 0.
                    _data.writeInt(((accessServer)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_reqGetUserPaletteList, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero reply int means true.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same callback handling as reqGetUserPaletteList, without the accessServer flag.
             */
            @Override
            public boolean reqGetDcloudPaletteList(ICallbackInterface mCallback, String packageName, String secret, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((mCallback!=null))?(mCallback.asBinder()):(null)));
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeInt(offset);
                    mRemote.transact(Stub.TRANSACTION_reqGetDcloudPaletteList, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Only the token is sent, and the reply holds the header and a 1/0 int.
             */
            @Override
            public boolean interruptGetPaletteListThread() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_interruptGetPaletteListThread, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The only search here with no credentials: it sends the palette id, offset and
             * sortType, and fills contentDataList in place from the reply.
             */
            @Override
            public int getDcloudIdFromPaletteId(String paletteId, int offset, int sortType, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(paletteId);
                    _data.writeInt(offset);
                    _data.writeInt(sortType);
                    mRemote.transact(Stub.TRANSACTION_getDcloudIdFromPaletteId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Wire order is tag, offset, limit, then credentials. contentDataList must be non-null
             * and is replaced with the returned elements.
             */
            @Override
            public int getDcloudIdFromCloudtag(String cloudTag, int offset, int limit, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cloudTag);
                    _data.writeInt(offset);
                    _data.writeInt(limit);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_getDcloudIdFromCloudtag, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * dcloudIdList may be null, because writeStringList records a null list.
             * contentMetaList must be non-null, because readTypedList fills it in place.
             */
            @Override
            public int getContentsMeta(List<String> dcloudIdList, String packageName, String secret, List<DcloudContentMeta> contentMetaList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(dcloudIdList);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_getContentsMeta, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentMetaList, DcloudContentMeta.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * readStringList fills contentDataList in place. Like readTypedList, it overwrites and
             * resizes the list to the returned count, so the list must be non-null.
             */
            @Override
            public int getContentsData(List<String> dcloudIdList, String packageName, String secret, List<String> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(dcloudIdList);
                    _data.writeString(packageName);
                    _data.writeString(secret);

                    mRemote.transact(Stub.TRANSACTION_getContentsData, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readStringList(contentDataList);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Void call: after readException succeeds, nothing more is read. Any data produced
             * later reaches this process only through the callback binder.
             */
            @Override
            public void reqGetContentsData(ICallbackInterface callback, List<String> dcloudIdList, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    _data.writeStringList(dcloudIdList);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_reqGetContentsData, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Four strings go out and one String comes back. A null from the implementation is
             * returned to the caller as null.
             */
            @Override
            public String getClickEmojiUrl(String dcloudId, String tableKey, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dcloudId);
                    _data.writeString(tableKey);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_getClickEmojiUrl, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * hashList is sent as input. noRegistHashList must be non-null and is filled in place
             * with the returned strings.
             */
            @Override
            public int getNoRegisteredHashList(List<String> hashList, String packageName, String secret, List<String> noRegistHashList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(hashList);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_getNoRegisteredHashList, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readStringList(noRegistHashList);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Only the path string crosses the process boundary, not the file's bytes. The
             * progress callback is sent as a binder, or as null.
             */
            @Override
            public int sendExternalContents(ICallbackProgressInterface callback, String zipFilePath, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    _data.writeString(zipFilePath);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_sendExternalContents, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * contentDataList is filled in place after the int result, with the same non-null and
             * replacement rules as the other searches.
             */
            @Override
            public int findDcloudId(String searchStr, int category, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(searchStr);
                    _data.writeInt(category);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_findDcloudId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Void call: success is signalled only by readException returning without throwing.
             */
            @Override
            public void sendDcloudUseHistory(List<String> dcloudIdList, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(dcloudIdList);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_sendDcloudUseHistory, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The three version strings are written before the credentials, in the order the Stub
             * reads them.
             */
            @Override
            public int checkLibVer(String majorVer,
                                   String minorVer,
                                   String revisionVer,
                                   String packageName,
                                   String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(majorVer);
                    _data.writeString(minorVer);
                    _data.writeString(revisionVer);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_checkLibVer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same two-string request as authUser, under the checkBaseAppVer code.
             */
            @Override
            public int checkBaseAppVer(String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_checkBaseAppVer, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The six ints are written in the order category, pronunciation, offset, limit,
             * extensions, freesearch, which is the order the Stub reads them. contentDataList is
             * filled in place from the reply.
             */
            @Override
            public int findDcloudIdfromKana(String searchStr, int category, int pronunciation, int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(searchStr);
                    _data.writeInt(category);
                    _data.writeInt(pronunciation);
                    _data.writeInt(offset);
                    _data.writeInt(limit);
                    _data.writeInt(extensions);
                    _data.writeInt(freesearch);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_findDcloudIdfromKana, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Byte-for-byte the same request as the kana search except for the transaction code.
             */
            @Override
            public int findDcloudIdfromTitle(String searchStr, int category, int pronunciation, int offset, int limit, int extensions, int freesearch, String packageName, String secret, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(searchStr);
                    _data.writeInt(category);
                    _data.writeInt(pronunciation);
                    _data.writeInt(offset);
                    _data.writeInt(limit);
                    _data.writeInt(extensions);
                    _data.writeInt(freesearch);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_findDcloudIdfromTitle, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Writes the id, then width and height, and returns the int the service sent.
             */
            @Override
            public int addBookmark(String dcloudId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dcloudId);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_addBookmark, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same request as addBookmark, but void, so only the exception header is checked.
             */
            @Override
            public void incrementHistoryCount(String dcloudId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dcloudId);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_incrementHistoryCount, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Parameters here are named partial and intact, but they are written in the same
             * positions as text and fullText in the interface.
             */
            @Override
            public void setClipBoard(String partial, String intact) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(partial);
                    _data.writeString(intact);
                    mRemote.transact(Stub.TRANSACTION_setClipBoard, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the package name. The returned String may be null.
             */
            @Override
            public String getClipBoard(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getClipBoard, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends only the token and reads one int.
             */
            @Override
            public int getUseHistoryCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUseHistoryCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * localId and modTime are written before the id list, and the credentials after it,
             * matching the Stub's reads.
             */
            @Override
            public boolean setContentsToPalette(String localId, String modTime, List<String> dcloudIds, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeString(modTime);
                    _data.writeStringList(dcloudIds);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_setContentsToPalette, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * privateMode goes out as a raw int. The String result is read with readString and may
             * be null.
             */
            @Override
            public String createPalette(String title, int privateMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeInt(privateMode);
                    mRemote.transact(Stub.TRANSACTION_createPalette, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * dcloudIds is written after title and privateMode. A null list is allowed and reaches
             * the service as null.
             */
            @Override
            public String createPaletteWithContents(String title, int privateMode, List<String> dcloudIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeInt(privateMode);
                    _data.writeStringList(dcloudIds);
                    mRemote.transact(Stub.TRANSACTION_createPaletteWithContents, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends one identifier and decodes the reply int as a boolean.
             */
            @Override
            public boolean deletePalette(String localId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    mRemote.transact(Stub.TRANSACTION_deletePalette, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * localId is written before title; the Stub relies on this order to tell the two
             * strings apart.
             */
            @Override
            public boolean changePaletteName(String localId, String title) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeString(title);
                    mRemote.transact(Stub.TRANSACTION_changePaletteName, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The parameter is named localId here and paletteId in the interface and Stub. The
             * value occupies the same position either way.
             */
            @Override
            public boolean addContentsToPalette(String localId, List<String> dcloudIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeStringList(dcloudIds);
                    mRemote.transact(Stub.TRANSACTION_addContentsToPalette, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same layout as addContentsToPalette, under the removeContentsFromPalette code.
             */
            @Override
            public boolean removeContentsFromPalette(String localId, List<String> dcloudIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeStringList(dcloudIds);
                    mRemote.transact(Stub.TRANSACTION_removeContentsFromPalette, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * localId is written first and read by the Stub as fromPaletteId; destId is written
             * second and read as toPaletteId.
             */
            @Override
            public boolean moveContents(String localId, String destId, List<String> dcloudIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeString(destId);
                    _data.writeStringList(dcloudIds);
                    mRemote.transact(Stub.TRANSACTION_moveContents, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends the full ordering as one string list and returns the decoded boolean.
             */
            @Override
            public boolean sortPalette(List<String> paletteIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(paletteIds);
                    mRemote.transact(Stub.TRANSACTION_sortPalette, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Writes the palette identifier, then the ordered id list.
             */
            @Override
            public boolean sortContents(String localId, List<String> dcloudIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    _data.writeStringList(dcloudIds);
                    mRemote.transact(Stub.TRANSACTION_sortContents, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * createStringArrayList allocates a new list for each call, so the caller gets its own
             * list. It gets null if the service returned null.
             */
            @Override
            public List<String> getFreewordHistory() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getFreewordHistory, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createStringArrayList();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Credentials and searchStr come first, then dcloudIds, then category. After the call,
             * only the int result is read from the reply.
             */
            @Override
            public int getCandidateFromFreeword(String packageName, String secret, String searchStr, List<String> dcloudIds, int category) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(searchStr);
                    _data.writeStringList(dcloudIds);
                    _data.writeInt(category);
                    mRemote.transact(Stub.TRANSACTION_getCandidateFromFreeword, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * dcloudIds and modTimes are written as two separate lists, each with its own size.
             */
            @Override
            public int sendUserpaletteDcloudId(String packageName, String secret, String userpalette, List<String> dcloudIds, List<String> modTimes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(userpalette);
                    _data.writeStringList(dcloudIds);
                    _data.writeStringList(modTimes);
                    mRemote.transact(Stub.TRANSACTION_sendUserpaletteDcloudId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Writes the three strings in parameter order and reads one int.
             */
            @Override
            public int sendC2dmRegistrationId(String packageName, String secret, String c2dm_id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(c2dm_id);
                    mRemote.transact(Stub.TRANSACTION_sendC2dmRegistrationId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * contentDataList must be non-null; it is filled in place after the int result is
             * read.
             */
            @Override
            public int getUserpaletteDcloudId(String packageName, String secret, String userpalette, int offset, List<DcloudContentData> contentDataList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(userpalette);
                    _data.writeInt(offset);
                    mRemote.transact(Stub.TRANSACTION_getUserpaletteDcloudId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readTypedList(contentDataList, DcloudContentData.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Three lists follow the three strings, in the order dcloudIds, modTimes, fileSizes.
             */
            @Override
            public int checkUserPaletteInfomation(String packageName, String secret, String userpalette, List<String> dcloudIds, List<String> modTimes, List<String> fileSizes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(userpalette);
                    _data.writeStringList(dcloudIds);
                    _data.writeStringList(modTimes);
                    _data.writeStringList(fileSizes);
                    mRemote.transact(Stub.TRANSACTION_checkUserPaletteInfomation, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * is_public becomes 1 or 0 before the two lists are written.
             */
            @Override
            public int saveUserPaletteInfomation(String packageName, String secret, String userpalette, boolean is_public, List<String> dcloudIds, List<String> modTimes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(userpalette);
                    _data.writeInt(((is_public)?(1):(0)));
                    _data.writeStringList(dcloudIds);
                    _data.writeStringList(modTimes);
                    mRemote.transact(Stub.TRANSACTION_saveUserPaletteInfomation, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Both lists are written into the request. The reply yields only the int result.
             */
            @Override
            public int getCandidateUserName(String packageName, String secret, String searchStr, List<String> binaryIds, List<String> ids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    _data.writeString(searchStr);
                    _data.writeStringList(binaryIds);
                    _data.writeStringList(ids);
                    mRemote.transact(Stub.TRANSACTION_getCandidateUserName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * The icon string goes first, and its size counts toward the Binder transaction limit.
             */
            @Override
            public int sendUserIcon(String iconBase64String, String packageName, String secret) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(iconBase64String);
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_sendUserIcon, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * A null callback is sent as a null binder. Otherwise the callback's binder is sent,
             * so the service can call back into this process.
             */
            @Override
            public void setPaletteCallback(ICallbackPaletteInterface paletteCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((paletteCallback!=null))?(paletteCallback.asBinder()):(null)));
                    mRemote.transact(Stub.TRANSACTION_setPaletteCallback, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the token and decodes the reply int as a boolean.
             */
            @Override
            public boolean requestPaletteSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_requestPaletteSync, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same shape as requestPaletteSync, under its own code.
             */
            @Override
            public boolean getPaletteSyncing() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPaletteSyncing, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends one palette identifier and decodes the reply int as a boolean.
             */
            @Override
            public boolean getPaletteSyncingFromPaletteId(String localId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(localId);
                    mRemote.transact(Stub.TRANSACTION_getPaletteSyncingFromPaletteId, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Sends the callback binder, or null, followed by the credentials. Void, so only the
             * exception header is read back.
             */
            @Override
            public void userUploadProgress(ICallbackUserUploadInterface callback, String packageName,String secret) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
                    _data.writeString(packageName);
                    _data.writeString(secret);
                    mRemote.transact(Stub.TRANSACTION_userUploadProgress, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
