/*
 * Holds the localized UI text for the SDK's palette screens and base-app dialogs. Every message is
 * a String array of three entries in a fixed order: English at 0, Japanese at 1 and French at 2.
 * getLocalIndex turns the device's default locale into one of those positions, so a message is
 * read as array[getLocalIndex()]. Any new message must keep the same three-entry order, or other
 * languages show the wrong text or an index of 2 runs past the end.
 */
package com.fensafen.dcloud.sdk;

import java.util.HashMap;
import java.util.Locale;

class CommonString {
	
	// ロケールと文字列配列のインデックスの対応
	public static final HashMap<String, Integer> LOCAL_INDEX_MAP = new HashMap<String, Integer>() {
		{
			// Keys are Locale.toString() forms, with language and country joined by an underscore;
			// only these six exact pairs are recognized, so "en_GB" or "fr_LU" are not keys and
			// fall back to index 0.
			put("en_US", 0);
			put("ja_JP", 1);
			put("fr_CA", 2);
			// All four French-speaking regions share index 2, so they all get the single French
			// column.
			put("fr_BE", 2);
			put("fr_CH", 2);
			put("fr_FR", 2);
		}
	};

	/**
	 * Reads the default locale on every call instead of caching it, so a locale change while the
	 * app runs shows up on the next lookup.
	 */
	public static int getLocalIndex() {
		String locale = Locale.getDefault().toString();
		// The default of 0 selects English whenever the locale is not in the map; for example, a
		// locale with no country prints as "ja", not "ja_JP", and so returns 0.
		int result = 0;
		// The containsKey check ensures get never returns null here, which unboxing into an int
		// would turn into a NullPointerException.
		if (LOCAL_INDEX_MAP.containsKey(locale)) {
			result = LOCAL_INDEX_MAP.get(locale);
		}
		return result;
	}

	// パレット更新時のダイアログメッセージ
	public static final String[] PALETTE_DB_CHECK_UPDATE_FIRST = { "Preparing…",
			"デコメを準備中です。", "Préparation" };

	public static final String[] PALETTE_DB_CHECK_UPDATE = {
			"Confirming updates.", "更新を確認しています。", "Recherche de mises à jour" };

	public static final String[] PALETTE_DB_UPDATING = { "Now Updating.",
			"更新中です。", "Mise à jour en cours" };

	public static final String[] PALETTE_LOADING = { "Now Loading.",
			"読み込み中です。", "Chargement" };

	public static final String[] PALETTE_SEARCH_TITLE = { "Emoji Search",
			"デコメ検索", "Recherche d'émojis" };

	public static final String[] PALETTE_SEARCH_HINT = { "Search Keyword",
			"フリーワード", "Recherche par mot-clef" };

	public static final String[] PALETTE_SEARCH_CLOSE_BUTTON = { "Close",
			"閉じる", "Fermer" };

	// お気に入り登録時のメッセージ
	public static final String[] PALETTE_ADD_FAVORITE_COMPLETE = {
			"Favorite added.", "お気に入りに登録しました。", "Ajouté aux Favoris" };

	/**
	 * Each add-favorite outcome (added, failed, already present, list full) has its own array, so
	 * the text is chosen first by outcome and then by locale index.
	 */
	public static final String[] PALETTE_ADD_FAVORITE_ERROR = {
			"Failed to add.", "お気に入りの登録に失敗しました。",
			"L'ajout aux Favoris a échoué" };

	public static final String[] PALETTE_ADD_FAVORITE_CONTAIN = {
			"Already saved in favorites.", "既に登録済みです。", "Déjà ajouté aux Favoris" };

	public static final String[] PALETTE_ADD_FAVORITE_MAX_COUNT = {
			"Your Favorites list is full.", "お気に入り登録数が最大です。",
			"Votre liste de Favoris est pleine" };

	// お気に入り削除時のメッセージ
	public static final String[] PALETTE_DELETE_FAVORITE_TITLE = {
			"Delete from favorites", "お気に入り削除", "Supprimer Favori" };

	public static final String[] PALETTE_DELETE_FAVORITE_MESSAGE = {
			"Delete favorite?", "お気に入りから削除します。よろしいですか？", "Retirer des Favoris?" };

	public static final String[] PALETTE_DELETE_FAVORITE_OK = { "OK", "削除",
			"Oui" };

	public static final String[] PALETTE_DELETE_FAVORITE_CANCEL = { "Cancel",
			"キャンセル", "Annuler" };

	public static final String[] PALETTE_DELETE_FAVORITE_COMPLETE = {
			"Favorite deleted.", "お気に入りから削除しました。", "Favori supprimé" };

	public static final String[] PALETTE_DELETE_FAVORITE_ERROR = {
			"Failed to delete.", "お気に入りの削除に失敗しました。",
			"La suppression du Favori a échoué" };

	// パッケージの並び替え時のメッセージ
	public static final String[] PALETTE_SORT_TITLE = {
			"You can change the order of packages.", "パレット内のパッケージの並び順を変更できます。",
			"Vous pouvez modifier l’ordre d’affichage des Packages." };

	/**
	 * The English and French entries are identical here while the Japanese differs; the array
	 * still needs all three entries so that index 2 stays valid.
	 */
	public static final String[] PALETTE_SORT_OK = { "OK", "登録", "OK" };

	public static final String[] PALETTE_SORT_CANCEL = { "Cancel", "キャンセル",
			"Annuler" };

	public static final String[] PALETTE_SORT_COMPLETE = { "Complete.",
			"登録が完了しました。", "Ajout effectué." };

	public static final String[] PALETTE_SORT_ERROR = { "Failed to save.",
			"登録に失敗しました。", "L'ajout a échoué." };

	// パレットアクティビティ表示開始時のダイアログ

	// ;D Dcloud detail description
	public static final String[] BASEAPP_DIALOG_DESCRIPTION_MESSAGE_SEARCH = {
			"Easily search through our entire catalog of emoji and quickly find the perfect emoji!",
			"個々のデコメ素材を検索できます。「今ほしいデコメ」が即座に見つかります！",
			"La fonction recherche vous permet de trouver facilement l'émoji qui vous convient le mieux !" };

	public static final String[] BASEAPP_DIALOG_DESCRIPTION_MESSAGE_SYNC = {
			"This will update the emoji input display to reflect the latest settings and preferences you have made in ;Dcloud.",
			"デコメ素材パレットの設定を、最新の状態にします。",
			"Mise à jour des paramètres des palettes d'émojis." };

	/**
	 * Every language embeds a "\n", so in a multi-line view the text breaks before the sentence
	 * about opening the base app.
	 */
	public static final String[] BASEAPP_DIALOG_DESCRIPTION_MESSAGE_ADD = {
			"This button allows you to add emoji packages to your emoji input area.\nThis action will open the ;Dcloud Base App.",
			"デコメ素材パッケージを追加することができます。\n;DcloudBaseAppへ移動します。",
			"Il est possible de télécharger des nouvelles packages d'émojis.\nAller à l'application ;Dcloud Base App." };

	public static final String[] BASEAPP_DIALOG_DESCRIPTION_MESSAGE_EDIT = {
			"Here you can change the order in which the emoji packages are listed to your liking.\nThis action will open the ;Dcloud Base App.",
			"パッケージの並び順を、お好みの順序に変更できます。\n;DcloudBaseAppへ移動します。",
			"Il est possible de modifier l'ordre d'affichage des packages comme vous le souhaitez.\nAller à l'application ;Dcloud Base App." };

	public static final String[] BASEAPP_DIALOG_DESCRIPTION_CHKBOX = {
			"Don't display this message again.", "今後このメッセージを表示しない。",
			"Ne plus afficher ce message." };

	public static final String[] BASEAPP_DIALOG_DESCRIPTION_START = {
			"Continue", "続ける", "Continuer" };

	// 未対応バージョン用ダイアログ
	public static final String[] BASEAPP_DIALOG_NOTSUPORT_TITLE = {
			"Announcements", "お知らせ", "Annonces" };

	/**
	 * Each language has one %s where the required base-app version goes. It must be formatted with
	 * exactly one argument, such as "1.1.1", before display, or the literal %s appears.
	 */
	public static final String[] BASEAPP_DIALOG_NOTSUPORT_MESSAGE = {
			"This feature is available to users who have ;Dcloud Base App version %s or greater.\nPlease update ;Dcloud Base App to the latest version.",
			"この機能は、;DcloudBaseAppバージョン%s以上をお持ちの場合にお使いいただけます。\n最新バージョンの ;DcloudBaseApp にアップデートしてください。",
			"La version %s ou supérieure de l'application ;Dcloud Base App est nécessaire.\nMerci de bien vouloir télécharger la dernière version de ;Dcloud Base App." };

	public static final String[] BASEAPP_DIALOG_NOTSUPORT_CLOSE = { "Close",
			"閉じる", "Fermer" };

	// 登録誘導ダイアログ

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_TITLE = {
			"Only registered users can log in.", "ログインするには会員登録が必要です。",
			"Il est nécessaire d'être inscrit pour se connecter." };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_SUBTITLE = {
			"Improve your ;Dcloud experience by becoming a free registered user!",
			"会員登録（完全無料）で\nコミュニケーションをもっと楽しく！",
			"Inscrivez-vous (gratuitement) pour une communication plus sympa\u00a0!" };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_ADD_TITLE = {
			"Emoji Download Feature", "デコメ素材の追加機能", "Téléchargement d'émojis" };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_SEARCH_TITLE = {
			"Keyword Search Feature", "フリーワード検索機能", "Recherche par mot-clé" };

	/**
	 * The 20-package limit exists only as text here and nothing in this class enforces it, so any
	 * change to the real limit has to be copied into all three entries.
	 */
	public static final String[] BASEAPP_DIALOG_INSTRUCTION_ADD_MSG = {
			"Download up to 20 different emoji packages to your device. If you hit the limit, you can always switch packages at any time!",
			"デコメ素材パッケージを端末にダウンロードできます。ダウンロード上限は20パッケージで、さらに何度でも入れ替え可能です。",
			"Téléchargez jusqu'à 20 packages d'émojis sur votre smartphone. Si vous atteignez la limite de 20 packages, vous pouvez toujours les interchanger avec de nouvelles packages !" };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_SEARCH_MSG = {
			"This feature allows you to search for emoji via keywords, such as \"good morning\" and \"heart\".",
			"「おはよう」「ハート」などのキーワードで、個々のデコメ素材を検索する機能です。",
			"Vous pouvez rechercher des émojis en spécifiant un mot-clé (\"bonjour\", \"coeur\", etc)." };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_REGIST = {
			"Registration", "会員登録", "Inscription" };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_LOGIN = { "Login",
			"ログイン", "Connexion" };

	public static final String[] BASEAPP_DIALOG_INSTRUCTION_CLOSE = { "Close",
			"閉じる", "Fermer" };

	// 誘導ダイアログ（SDカード未検出）
	public static final String[] BASEAPP_DIALOG_NOCONTENTS_SD_TITLE = {
			"Sync emoji", "デコメの同期", "Synchroniser les émojis" };

	public static final String[] BASEAPP_DIALOG_NOCONTENTS_SD_MSG = {
			"Deposits emoji that have been saved to the \"DOWNLOAD\" folder of the SD Card in this device.",
			"この端末のSDカード内「DOWNLOAD」フォルダに保存されたデコメをお預かりいたします。",
			"Synchroniser avec les émojis contenus dans le dossier «\u00a0Téléchargements\u00a0» de votre carte SD." };

	public static final String[] BASEAPP_DIALOG_NOCONTENTS_SD_OK = { "OK",
			"OK", "Oui" };

	public static final String[] BASEAPP_DIALOG_NOCONTENTS_SD_CANCEL = {
			"Cancel", "キャンセル", "Annuler" };

	// 誘導ダイアログ（絵文字未選択）
	public static final String[] BASEAPP_DIALOG_NOCONTENTS_EMOJI_TITLE = {
			"Favorite Emoji", "お気に入り絵文字", "Mes émojis favoris" };

	/**
	 * The emoji and picture empty-state dialogs each have their own title, message and close
	 * arrays, even where the wording is nearly the same.
	 */
	public static final String[] BASEAPP_DIALOG_NOCONTENTS_EMOJI_MSG = {
			"Press and hold your favorite Emoji to add it to this palette.",
			"気に入った絵文字を長押しすると、このパレットに追加されます。",
			"Pour ajouter un émoji préféré à votre palette, touchez-le pendant quelques secondes." };

	public static final String[] BASEAPP_DIALOG_NOCONTENTS_EMOJI_OK = {
			"Close", "閉じる", "Fermer" };

	// 誘導ダイアログ（写真未選択）
	public static final String[] BASEAPP_DIALOG_NOCONTENTS_PICTURE_TITLE = {
			"Favorite Stamp", "お気に入りスタンプ", "Mes stamps favoris" };

	public static final String[] BASEAPP_DIALOG_NOCONTENTS_PICTURE_MSG = {
			"Press and hold your favorite Stamps to add it to this palette.",
			"気に入ったスタンプを長押しすると、このパレットに追加されます。",
			"Pour ajouter un stamps préféré à votre palette, touchez-le pendant quelques secondes." };

	/**
	 * This array is identical to BASEAPP_DIALOG_NOCONTENTS_EMOJI_OK but separate, so editing one
	 * close label leaves the other unchanged.
	 */
	public static final String[] BASEAPP_DIALOG_NOCONTENTS_PICTURE_OK = {
			"Close", "閉じる", "Fermer" };

	// タブの文字列
	public static final String PALETTE_TAB_BUTTON_TEXT_LIST[][] = {
		{ "Palette", "パレット", "Palette" },
		{ ";DCloud", ";DCloud", ";DCloud" },
		{ ";DCloud", ";DCloud", ";DCloud" },
		{ ";DCloud", ";DCloud", ";DCloud" }};
		
}
