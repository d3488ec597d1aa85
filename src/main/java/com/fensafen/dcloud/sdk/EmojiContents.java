package com.fensafen.dcloud.sdk;

import android.content.Context;

import java.util.ArrayList;

/**
 *  DCLOUD一覧Controlerクラス
 */
public class EmojiContents{
    // 検索対象カテゴリー
    /** 全種類からの検索 **/
    public static final int CONTENTS_CATEGORY_ALL = 0;
    /** 絵文字のみから検索 **/
    public static final int CONTENTS_CATEGORY_EMOJI = 1;
    /** 画像のみから検索 **/
    public static final int CONTENTS_CATEGORY_PICTURE = 2;
    // 並び順
    /** 利用順昇順 **/
    public static final int ORDER_USED_ASCEND = 0x01;
    /** 利用順降順 **/
    public static final int ORDER_USED_DESCEND = 0x02;
    /** 名前順昇順 **/
    public static final int ORDER_NAME_ASCEND = 0x03;
    /** 名前順降順 **/
    public static final int ORDER_NAME_DESCEND = 0x04;
    /** 登録順昇順 **/
    public static final int ORDER_UPDATE_ASCEND = 0x05;
    /** 登録順降順 **/
    public static final int ORDER_UPDATE_DESCEND = 0x06;
    // 文字列マッチ時挙動
    /** 前方一致検索 **/
    public static final int MATCH_TYPE_START_WITH = 0x01;
    /** 完全一致検索 **/
    public static final int MATCH_TYPE_EQUAL = 0x02;
    // 検索対象ロケーション
    /** ローカルからの検索 **/
    public static final int SEARCH_LOCAL = 0x01;
    /** Cloudからの検索 **/
    public static final int SEARCH_CLOUD = 0x02;

    /**
     * Library identifier sent with every helper call in this class except
     * getDcloudIdFromPaletteId. Changing it changes what every one of those requests carries.
     */
    private final static String ID_LIBRARY = "emojicontents";

    /**
     * コンストラクタ
     *
     * @param context ベースとなる Activity Context
     *
     */
    public EmojiContents(Context context) {
    }

    /**
     * CloudTagから DCLOUD の DID リストを得る
     *
     * @param tag 取得したい TAG
     * @param mode 検索対象カテゴリー
     * @param offset 取得リストの開始位置
     * @param ret
     *            DcloudContentData のリスト
     *
     * @return 処理ステータス
     */
    public int getDcloudIdFromCloudTag(String tag, int mode, int offset, ArrayList<DcloudContentData> ret) {
        // Results are not returned. The helper fills them into the caller's ret list, and the int
        // status is passed back unchanged.
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        // mode takes a CONTENTS_CATEGORY_* value. Nothing is range-checked here, so validation
        // rests with the helper.
        return eah.getDcloudIdFromCloudTag(tag, mode, offset, ret, ID_LIBRARY);
    }

    /**
     * FreeWordから DCLOUD の DID リストを得る
     *
     * @param freeWord 取得したい FreeWord
     * @param mode 検索対象カテゴリー
     * @param ret
     *            DcloudContentData のリスト
     *
     * @return 処理ステータス
     */
    public int getDcloudIdFromFreeWord(String freeWord, int mode, ArrayList<DcloudContentData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        return eah.getDcloudIdFromFreeWord(freeWord, mode, ret, ID_LIBRARY);
    }

    /**
     * 文字列(かな)から DCLOUD の DID リストを得る
     *
     * @param kanaWord
     *            文字列
     * @param mode
     *            検索対象カテゴリー
     * @param sort
     *            並び順
     * @param offset
     *            リストの先頭位置 (0オリジン)
     * @param size
     *            リストの個数
     * @param type
     *            検索種類( 一致検索: MATCH_TYPE_EQUAL ||
     *            前方一致: MATCH_TYPE_START_WITH )
     * @param searchCondition
     *            検索対象ロケーション
     * @param ret
     *            (出力)DcloudContentData の結果リスト
     * @return 処理ステータス
     */
    public int getDcloudIdFromKana(String kanaWord,int mode, int sort, int offset, int size, int type, int searchCondition, ArrayList<DcloudContentData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        // sort expects ORDER_* (1 to 6), type expects MATCH_TYPE_*, and searchCondition expects
        // SEARCH_LOCAL or SEARCH_CLOUD. All values are forwarded as given.
        return eah.getDcloudIdFromKana(kanaWord, mode, sort, offset, size, type, searchCondition, ret, ID_LIBRARY);
    }

    /**
     * 文字列(タイトル)からDCLOUDのDIDリストを得る
     *
     * @param title タイトル
     * @param mode 検索対象カテゴリー
     * @param sort 並び順
     * @param offset 取得リストの開始位置
     * @param size 最大取得個数
     * @param type 一致種別
     * @param searchCondition 検索対象ロケーション
     * @param ret
     *            DcloudContentData のリスト
     *
     * @return 処理ステータス
     */
    public int getDcloudIdFromTitle(String title, int mode, int sort, int offset, int size, int type, int searchCondition, ArrayList<DcloudContentData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        return eah.getDcloudIdFromTitle(title, mode, sort, offset, size, type, searchCondition, ret, ID_LIBRARY);
    }

    /**
     * Dcloudオリジナルのパレット情報のリストを得る
     *
     * @param offset
     *            取得リストの開始位置
     * @param ret
     *            結果 DcloudPaletteData リスト
     *
     * @return 処理ステータス
     */
    public int getUserPaletteList(int offset, ArrayList<DcloudPaletteData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        // In this call and the two meta/data calls below, ID_LIBRARY comes before ret. In the
        // search calls above it comes after, so keep the order when editing.
        return eah.getUserPaletteList(offset, ID_LIBRARY, ret);
    }

    /**
     * DIDリストから DCLOUD のメタリストを得る
     *
     * @param idList
     *            DID検索リスト
     * @param ret
     *            (出力)DcloudContentMeta の結果リスト
     * @return 処理ステータス
     */
    public int getContentsMeta(ArrayList<String> idList,
                                            ArrayList<DcloudContentMeta> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        return eah.getContentsMeta(idList, ID_LIBRARY, ret);
    }

    /**
     * DIDリストから DCLOUD のデータリストを得る
     *
     * @param idList
     *            DID検索リスト
     * @param ret
     *            (出力)コンテンツデータの結果リスト
     * @return 処理ステータス
     */
    public int getContentsData(ArrayList<String> idList,
                                            ArrayList<String> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        return eah.getContentsData(idList, ID_LIBRARY, ret);
    }

    /**
     * Palette情報から DCLOUD のリストを得る
     *
     * @param paletteId
     *            PID検索
     * @param ret
     *            (出力)DcloudContentData の結果リスト
     * @return 処理ステータス
     */
    public int getDcloudIdFromPaletteId(
            String paletteId, ArrayList<DcloudContentData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        // This is the only lookup that does not pass ID_LIBRARY.
        return eah.getDcloudIdFromPaletteId(paletteId, ret);
    }

    /**
     * DCLOUD のTagリストを得る
     *
     * @param offset
     *            取得リストの開始位置
     * @param ret
     *            (出力)DcloudTagData のリスト
     *
     * @return 処理ステータス
     */
    public int getDcloudTagList(int offset, ArrayList<DcloudTagData> ret) {
        EmojiApiHelper eah = EmojiApiHelper.getInstance();

        return eah.getDcloudTagList(offset, ID_LIBRARY, ret);
    }

}
