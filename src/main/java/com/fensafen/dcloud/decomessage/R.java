package com.fensafen.dcloud.decomessage;

public final class R {
    public static final class anim {
        public static final int activity_close_enter=0x7f040000;
        public static final int activity_close_exit=0x7f040001;
        public static final int activity_open_enter=0x7f040002;
        public static final int activity_open_exit=0x7f040003;
    }
    public static final class array {
        /**  変更画像選択ダイアログ  */
        public static final int change_image_items_1=0x7f06000d;
        public static final int change_image_items_2=0x7f06000e;
        public static final int contacts_menu=0x7f060011;
        public static final int dummy_data=0x7f060010;
        public static final int fixed_form_decome=0x7f06000a;
        public static final int fixed_form_kaomoji=0x7f06000b;
        /**  定型文リスト画面メニュー  */
        public static final int fixed_form_menu=0x7f060012;
        public static final int fixed_form_text=0x7f06000c;
        /**  その他長押しダイアログ  */
        public static final int others_dialog_items=0x7f06000f;
        public static final int preferences_display_method_entries=0x7f060008;
        public static final int preferences_display_method_entry_values=0x7f060001;
        /**  decome font size entry list  */
        public static final int preferences_text_font_size_entries=0x7f060009;
        public static final int preferences_text_font_size_entry_values=0x7f060002;
        /**  すれっどメニュー  */
        public static final int sms_thread_edit_click_menu_1=0x7f060006;
        public static final int sms_thread_edit_click_menu_2=0x7f060007;
        public static final int sms_thread_item_long_click_menu=0x7f060005;
        /**  長押しメニュー  */
        public static final int sms_thread_summary_item_long_click_menu=0x7f060000;
        public static final int sms_thread_summary_item_long_click_menu_1=0x7f060003;
        public static final int sms_thread_summary_item_long_click_menu_2=0x7f060004;
    }
    public static final class attr {
        public static final int alignment=0x7f010006;
        public static final int dContentsLimit=0x7f010008;
        /**  背景色  */
        public static final int defaultBgColor=0x7f010004;
        /**  テキスト色  */
        public static final int defaultTextColor=0x7f010005;
        /**  入力可能文字数  */
        public static final int textLimit=0x7f010007;
        /**  入力可能な最大Decome数  */
        public static final int lContentsLimit=0x7f010009;
        /**  テキストフォントサイズデフォルト設定  */
        public static final int textSizeDefaultType=0x7f01000a;
        public static final int scaleSize=0x7f01000b;
        /**  Decome メニューの画像素材  */
        public static final int resTelopStart=0x7f01000c;
        /**  Decome メニューの画像素材  */
        public static final int resTelopEnd=0x7f01000d;
        /**  Decome メニューの画像素材  */
        public static final int resSwingStart=0x7f01000e;
        /**  Decome メニューの画像素材  */
        public static final int resSwingEnd=0x7f01000f;
        public static final int defaultShowNumberVertical=0x7f010000;
        public static final int defaultShowNumberHorizontal=0x7f010001;
        /**  decome パレット 表示行数  */
        public static final int defaultDisplaySizeVertical=0x7f010002;
        /**  Decome パレット 表示個数  */
        public static final int defaultDisplaySizeHorizontal=0x7f010003;
    }
    public static final class color {
        public static final int agreement_body_text_color=0x7f08000e;
        /**  同意画面 本文タイトルバー色  */
        public static final int agreement_body_title_color=0x7f08000d;
        /**  同意画面 同意・非同意ボタンフォーカス色  */
        public static final int agreement_btn_focus_bg_color=0x7f080010;
        /**  同意画面 タイトルバー色  */
        public static final int agreement_title_bg_color=0x7f08000f;
        /**  黒  */
        public static final int black=0x7f080001;
        /**  青  */
        public static final int blue=0x7f080006;
        /**  緑  */
        public static final int green=0x7f080005;
        public static final int list_item_delete=0x7f080009;
        public static final int list_item_pressed=0x7f080008;
        /**  淡い灰色  */
        public static final int ltgray=0x7f080000;
        /**  赤  */
        public static final int red=0x7f080004;
        /**  すれっどサマリ検索結果背景色  */
        public static final int search_hit_background=0x7f080007;
        /**  透明  */
        public static final int transparent=0x7f080002;
        /**  白  */
        public static final int white=0x7f080003;
        /**  タイトルバー背景色  */
        public static final int titlebar_backgraund_base=0x7f08000c;
        /**  タイトルバー背景色  */
        public static final int titlebar_backgraund_gradient_end=0x7f08000b;
        /**  タイトルバー背景色  */
        public static final int titlebar_backgraund_gradient_start=0x7f08000a;
    }
    public static final class dimen {
        /**  同意画面 本文文字サイズ  */
        public static final int agreement_body_text_size=0x7f090002;
        /**  同意画面 本文余白左右  */
        public static final int agreement_body_padding_lr=0x7f090007;
        /**  同意画面 本文タイトルバー高さ  */
        public static final int agreement_body_title_height=0x7f090008;
        /**  同意画面 本文タイトルバー文字サイズ  */
        public static final int agreement_body_title_text_size=0x7f090001;
        /**  同意画面 ボタンエリア高さ  */
        public static final int agreement_btn_area_height=0x7f09000b;
        /**  同意画面 ボタンエリア幅  */
        public static final int agreement_btn_area_width=0x7f09000a;
        /**  同意画面 ボタン四隅の丸み  */
        public static final int agreement_btn_corner_size=0x7f090004;
        /**  同意画面 ボタン文字サイズ  */
        public static final int agreement_btn_text_size=0x7f090003;
        /**  同意画面 タイトルバー高さ  */
        public static final int agreement_title_height=0x7f090005;
        /**  同意画面 タイトルバー文字サイズ  */
        public static final int agreement_title_text_size=0x7f090000;
        public static final int agreement_title_padding_left=0x7f090006;
        /**  同意画面 ボタンエリア高さ  */
        public static final int agreement_btns_area_height=0x7f090009;
        /**  同意画面 ボタン「同意」アイコンサイズ  */
        public static final int agreement_btn_ok_icon_width=0x7f09000c;
        public static final int agreement_btn_ok_icon_height=0x7f09000d;
        /**  同意画面 ボタン「非同意」アイコンサイズ  */
        public static final int agreement_btn_ng_icon_width=0x7f09000e;
        public static final int agreement_btn_ng_icon_height=0x7f09000f;
        /**  同意画面 本文文字サイズ  */
        public static final int agreement_dialog_body_text_size=0x7f090010;
        public static final int base_window_width=0x7f09001a;
        public static final int new_sms_message_button_size=0x7f090019;
        public static final int sms_editor_button_size=0x7f090018;
        public static final int sms_searchbar_button_size=0x7f090015;
        public static final int sms_searchbar_height=0x7f090014;
        public static final int sms_searchbar_margin=0x7f090016;
        public static final int sms_thread_image_size=0x7f090017;
        public static final int sms_titlebar_button_margin=0x7f090013;
        public static final int sms_titlebar_button_size=0x7f090012;
        public static final int sms_titlebar_height=0x7f090011;
        public static final int webview_offline_Padding=0x7f09001b;
    }
    public static final class drawable {
        public static final int background_01=0x7f020000;
        public static final int background_02=0x7f020001;
        public static final int bg_timestamp_recipient=0x7f020002;
        public static final int bg_timestamp_sender=0x7f020003;
        public static final int btnarea_background=0x7f020004;
        public static final int dcloud_backspace=0x7f020005;
        public static final int dcloud_backspace_normal=0x7f020006;
        public static final int dcloud_backspace_pressed=0x7f020007;
        public static final int dcloud_base_userupload_progress=0x7f020008;
        public static final int dcloud_base_userupload_progress_background=0x7f020009;
        public static final int dcloud_base_userupload_progress_complete=0x7f02000a;
        public static final int dcloud_cursor_background=0x7f02000b;
        public static final int dcloud_cursor_background_normal=0x7f02000c;
        public static final int dcloud_cursor_background_pressed=0x7f02000d;
        public static final int dcloud_cursor_below=0x7f02000e;
        public static final int dcloud_cursor_below_normal=0x7f02000f;
        public static final int dcloud_cursor_below_pressed=0x7f020010;
        public static final int dcloud_cursor_left=0x7f020011;
        public static final int dcloud_cursor_left_normal=0x7f020012;
        public static final int dcloud_cursor_left_pressed=0x7f020013;
        public static final int dcloud_cursor_right=0x7f020014;
        public static final int dcloud_cursor_right_normal=0x7f020015;
        public static final int dcloud_cursor_right_pressed=0x7f020016;
        public static final int dcloud_cursor_up=0x7f020017;
        public static final int dcloud_cursor_up_normal=0x7f020018;
        public static final int dcloud_cursor_up_pressed=0x7f020019;
        public static final int dcloud_dialog_button=0x7f02001a;
        public static final int dcloud_dialog_button_normal=0x7f02001b;
        public static final int dcloud_dialog_button_pressed=0x7f02001c;
        public static final int dcloud_dialog_close=0x7f02001d;
        public static final int dcloud_dialog_close_normal=0x7f02001e;
        public static final int dcloud_dialog_close_pressed=0x7f02001f;
        public static final int dcloud_dialog_description_add=0x7f020020;
        public static final int dcloud_dialog_description_edit=0x7f020021;
        public static final int dcloud_dialog_description_search=0x7f020022;
        public static final int dcloud_dialog_description_sync=0x7f020023;
        public static final int dcloud_dialog_form=0x7f020024;
        public static final int dcloud_dialog_instruction_icon_add=0x7f020025;
        public static final int dcloud_dialog_instruction_icon_search=0x7f020026;
        public static final int dcloud_dialog_instruction_line=0x7f020027;
        public static final int dcloud_dialog_instruction_logo=0x7f020028;
        public static final int dcloud_dialog_search=0x7f020029;
        public static final int dcloud_dialog_search_normal=0x7f02002a;
        public static final int dcloud_dialog_search_pressed=0x7f02002b;
        public static final int dcloud_edit_swing_end=0x7f02002c;
        public static final int dcloud_edit_swing_start=0x7f02002d;
        public static final int dcloud_edit_telop_end=0x7f02002e;
        public static final int dcloud_edit_telop_start=0x7f02002f;
        public static final int dcloud_error_icon=0x7f020030;
        public static final int dcloud_indention=0x7f020031;
        public static final int dcloud_indention_normal=0x7f020032;
        public static final int dcloud_indention_pressed=0x7f020033;
        public static final int dcloud_loading_icon=0x7f020034;
        public static final int dcloud_menu_background=0x7f020035;
        public static final int dcloud_menu_close_background=0x7f020036;
        public static final int dcloud_menu_close_normal=0x7f020037;
        public static final int dcloud_menu_edit=0x7f020038;
        public static final int dcloud_menu_edit_normal=0x7f020039;
        public static final int dcloud_menu_lock=0x7f02003a;
        public static final int dcloud_menu_locked_background=0x7f02003b;
        public static final int dcloud_menu_locked_normal=0x7f02003c;
        public static final int dcloud_menu_locked_pressed=0x7f02003d;
        public static final int dcloud_menu_more=0x7f02003e;
        public static final int dcloud_menu_more_normal=0x7f02003f;
        public static final int dcloud_menu_open_background=0x7f020040;
        public static final int dcloud_menu_open_normal=0x7f020041;
        public static final int dcloud_menu_search=0x7f020042;
        public static final int dcloud_menu_search_normal=0x7f020043;
        public static final int dcloud_menu_sync=0x7f020044;
        public static final int dcloud_menu_sync_normal=0x7f020045;
        public static final int dcloud_nocontent_favoriteemoji=0x7f020046;
        public static final int dcloud_nocontent_favoritestamp=0x7f020047;
        public static final int dcloud_nocontent_mydecome=0x7f020048;
        public static final int dcloud_nocontent_search=0x7f020049;
        public static final int dcloud_palette_arrow_down=0x7f02004a;
        public static final int dcloud_palette_arrow_left=0x7f02004b;
        public static final int dcloud_palette_arrow_right=0x7f02004c;
        public static final int dcloud_palette_icon=0x7f02004d;
        public static final int dcloud_palette_icon_sync=0x7f02004e;
        public static final int dcloud_palette_indicator=0x7f02004f;
        public static final int dcloud_palette_indicator_background=0x7f020050;
        public static final int dcloud_palette_indicator_normal=0x7f020051;
        public static final int dcloud_palette_loading=0x7f020052;
        public static final int dcloud_palette_page_loading=0x7f020053;
        public static final int dcloud_palette_scroll_shadow_vertical=0x7f020054;
        public static final int dcloud_palette_tab_cloud_free_selected=0x7f020055;
        public static final int dcloud_palette_tab_cloud_free_selected_pressed=0x7f020056;
        public static final int dcloud_palette_tab_cloud_free_unselected=0x7f020057;
        public static final int dcloud_palette_tab_cloud_free_unselected_pressed=0x7f020058;
        public static final int dcloud_palette_tab_cloud_not_login_selected=0x7f020059;
        public static final int dcloud_palette_tab_cloud_not_login_selected_pressed=0x7f02005a;
        public static final int dcloud_palette_tab_cloud_not_login_unselected=0x7f02005b;
        public static final int dcloud_palette_tab_cloud_not_login_unselected_pressed=0x7f02005c;
        public static final int dcloud_palette_tab_cloud_selected=0x7f02005d;
        public static final int dcloud_palette_tab_cloud_selected_pressed=0x7f02005e;
        public static final int dcloud_palette_tab_cloud_unselected=0x7f02005f;
        public static final int dcloud_palette_tab_cloud_unselected_pressed=0x7f020060;
        public static final int dcloud_palette_tab_palette_selected=0x7f020061;
        public static final int dcloud_palette_tab_palette_selected_pressed=0x7f020062;
        public static final int dcloud_palette_tab_palette_unselected=0x7f020063;
        public static final int dcloud_palette_tab_palette_unselected_pressed=0x7f020064;
        public static final int dcloud_sync_menu_close=0x7f020065;
        public static final int firstdcloud_closebutton=0x7f020066;
        public static final int flick_arrow_down=0x7f020067;
        public static final int flick_arrow_left=0x7f020068;
        public static final int flick_arrow_right=0x7f020069;
        public static final int flick_guide=0x7f02006a;
        public static final int footer_background=0x7f02006b;
        public static final int guide_arrow_right=0x7f02006c;
        public static final int guide_circle_right=0x7f02006d;
        public static final int guide_main_login=0x7f02006e;
        public static final int guide_main_logoff=0x7f02006f;
        public static final int header_background=0x7f020070;
        public static final int header_logo=0x7f020071;
        public static final int home_icon=0x7f020072;
        public static final int icn_agreement_no=0x7f020073;
        public static final int icn_agreement_no_off=0x7f020074;
        public static final int icn_agreement_no_on=0x7f020075;
        public static final int icn_agreement_yes=0x7f020076;
        public static final int icn_agreement_yes_off=0x7f020077;
        public static final int icn_agreement_yes_on=0x7f020078;
        public static final int icn_check=0x7f020079;
        public static final int icn_creating=0x7f02007a;
        public static final int icn_creating_off=0x7f02007b;
        public static final int icn_creating_on=0x7f02007c;
        public static final int icn_dcloud=0x7f02007d;
        public static final int icn_dcloud_off=0x7f02007e;
        public static final int icn_dcloud_on=0x7f02007f;
        public static final int icn_delete=0x7f020080;
        public static final int icn_delete_off=0x7f020081;
        public static final int icn_delete_on=0x7f020082;
        public static final int icn_guide_close_off=0x7f020083;
        public static final int icn_guide_close_on=0x7f020084;
        public static final int icn_header_address=0x7f020085;
        public static final int icn_header_address_off=0x7f020086;
        public static final int icn_header_address_on=0x7f020087;
        public static final int icn_header_creating=0x7f020088;
        public static final int icn_header_creating_off=0x7f020089;
        public static final int icn_header_creating_on=0x7f02008a;
        public static final int icn_header_quick=0x7f02008b;
        public static final int icn_header_quick_off=0x7f02008c;
        public static final int icn_header_quick_on=0x7f02008d;
        public static final int icn_header_search=0x7f02008e;
        public static final int icn_header_search_off=0x7f02008f;
        public static final int icn_header_search_on=0x7f020090;
        public static final int icn_keyboad=0x7f020091;
        public static final int icn_keyboad_off=0x7f020092;
        public static final int icn_keyboad_on=0x7f020093;
        public static final int icn_misc=0x7f020094;
        public static final int icn_misc_off=0x7f020095;
        public static final int icn_misc_on=0x7f020096;
        public static final int icn_search=0x7f020097;
        public static final int icn_search_off=0x7f020098;
        public static final int icn_search_on=0x7f020099;
        public static final int icn_send=0x7f02009a;
        public static final int icn_send_off=0x7f02009b;
        public static final int icn_send_on=0x7f02009c;
        public static final int icn_settings=0x7f02009d;
        public static final int icn_settings_off=0x7f02009e;
        public static final int icn_settings_on=0x7f02009f;
        public static final int icn_simple_text=0x7f0200a0;
        public static final int icn_simple_text_off=0x7f0200a1;
        public static final int icn_simple_text_on=0x7f0200a2;
        public static final int line=0x7f0200a3;
        public static final int list_item_delete=0x7f0200a4;
        public static final int list_item_delete_selector=0x7f0200a5;
        public static final int list_item_pressed=0x7f0200a6;
        public static final int list_item_selector=0x7f0200a7;
        public static final int message_balloon=0x7f0200a8;
        public static final int message_balloon2=0x7f0200a9;
        public static final int message_balloon2_hit=0x7f0200aa;
        public static final int message_balloon_hit=0x7f0200ab;
        public static final int no_image=0x7f0200ac;
        public static final int no_image_off=0x7f0200ad;
        public static final int no_image_on=0x7f0200ae;
        public static final int offline=0x7f0200af;
        public static final int offline_normal=0x7f0200b5;
        public static final int offline_selected=0x7f0200b6;
        /**  スプラッシュ画面イメージ  */
        public static final int splash_background=0x7f0200b0;
        /**  チュートリアル  */
        public static final int tab_guide_left=0x7f0200b1;
        public static final int tab_guide_right=0x7f0200b2;
        /**  タイトルバー背景画像  */
        public static final int titlebar_backgraund=0x7f0200b3;
        /**  バージョン情報  */
        public static final int ver_info_logo=0x7f0200b4;
    }
    public static final class id {
        /**  同意画面 本文Web  */
        public static final int agreement_body_web=0x7f070005;
        /**  同意画面 ボタンエリア  */
        public static final int agreement_btns_area=0x7f070006;
        /**  同意画面 タイトル表示領域  */
        public static final int agreement_title=0x7f070003;
        /**  同意画面 上部余白  */
        public static final int agreement_top_space_area=0x7f070004;
        public static final int btn_agreement_agree=0x7f070009;
        /**  同意画面ボタン  */
        public static final int btn_agreement_agree_icon=0x7f07000a;
        public static final int btn_agreement_not_agree=0x7f070007;
        public static final int btn_agreement_not_agree_icon=0x7f070008;
        public static final int center=0x7f070001;
        public static final int decomo_adapter_row=0x7f07000d;
        public static final int decomo_adapter_row_text=0x7f07000e;
        public static final int firstdcloud_circle=0x7f070011;
        public static final int firstdcloud_close=0x7f07000f;
        public static final int firstdcloud_gudemessage=0x7f070010;
        public static final int firstdcloud_palettearea=0x7f070012;
        public static final int install=0x7f07000c;
        public static final int left=0x7f070000;
        public static final int menu_create=0x7f070053;
        public static final int menu_delete=0x7f070055;
        public static final int menu_delete_choice=0x7f070057;
        public static final int menu_delete_thread=0x7f070056;
        public static final int menu_other=0x7f070059;
        public static final int menu_search=0x7f070054;
        public static final int menu_seting=0x7f070058;
        public static final int new_sms_message=0x7f070013;
        public static final int new_sms_message_edit_text_destination=0x7f070015;
        public static final int new_sms_message_image_button_destination=0x7f070014;
        public static final int new_sms_message_image_button_quick=0x7f070016;
        public static final int new_sms_message_scrollview=0x7f070017;
        public static final int read_receipt=0x7f070018;
        public static final int read_receipt_destination=0x7f07001c;
        public static final int read_receipt_display_name=0x7f07001a;
        public static final int read_receipt_message=0x7f07001d;
        public static final int read_receipt_ok=0x7f07001e;
        public static final int read_receipt_timestamp=0x7f07001b;
        public static final int read_receipt_title=0x7f070019;
        public static final int receipt_notification=0x7f07001f;
        public static final int receipt_notification_delete=0x7f070025;
        public static final int receipt_notification_destination=0x7f070023;
        public static final int receipt_notification_display_name=0x7f070021;
        public static final int receipt_notification_indication=0x7f070026;
        public static final int receipt_notification_message=0x7f070024;
        public static final int receipt_notification_reply=0x7f070027;
        public static final int receipt_notification_timestamp=0x7f070022;
        public static final int receipt_notification_title=0x7f070020;
        public static final int right=0x7f070002;
        public static final int sms_editor=0x7f070028;
        public static final int sms_editor_edit_text_message=0x7f07002a;
        public static final int sms_editor_emoji_palette_tab_view=0x7f07002d;
        public static final int sms_editor_emoji_palette_view=0x7f07002e;
        public static final int sms_editor_image_button_chenge_ime=0x7f070029;
        public static final int sms_editor_image_button_send_message=0x7f07002b;
        public static final int sms_editor_text_view_message_length=0x7f07002c;
        public static final int sms_searchbar=0x7f07002f;
        public static final int sms_searchbar_edit_text=0x7f070030;
        public static final int sms_searchbar_image_button=0x7f070031;
        public static final int sms_thread=0x7f070032;
        public static final int sms_thread_confirm_delete=0x7f070034;
        public static final int sms_thread_list_view=0x7f070033;
        public static final int sms_thread_row=0x7f070037;
        public static final int sms_thread_row_received_message=0x7f070038;
        public static final int sms_thread_row_received_message_balloon=0x7f07003b;
        public static final int sms_thread_row_received_message_message=0x7f07003c;
        public static final int sms_thread_row_received_message_profile_image=0x7f07003a;
        public static final int sms_thread_row_received_message_timestamp=0x7f070039;
        public static final int sms_thread_row_send_message=0x7f07003d;
        public static final int sms_thread_row_send_message_balloon=0x7f07003f;
        public static final int sms_thread_row_send_message_delivered=0x7f070041;
        public static final int sms_thread_row_send_message_message=0x7f070040;
        public static final int sms_thread_row_send_message_profile_image=0x7f070042;
        public static final int sms_thread_row_send_message_timestamp=0x7f07003e;
        public static final int sms_thread_summary=0x7f070043;
        public static final int sms_thread_summary_list_view=0x7f070044;
        public static final int sms_thread_summray_create=0x7f070036;
        public static final int sms_thread_summray_destination=0x7f070046;
        public static final int sms_thread_summray_header=0x7f070035;
        public static final int sms_thread_summray_message=0x7f070049;
        public static final int sms_thread_summray_message_count=0x7f070047;
        public static final int sms_thread_summray_row=0x7f070045;
        public static final int sms_thread_summray_search_destination=0x7f07004b;
        public static final int sms_thread_summray_search_message=0x7f07004c;
        public static final int sms_thread_summray_search_row=0x7f07004a;
        public static final int sms_thread_summray_timestamp=0x7f070048;
        public static final int sms_titlebar=0x7f07004d;
        public static final int sms_titlebar_image_button_left=0x7f07004f;
        public static final int sms_titlebar_image_button_right=0x7f070050;
        public static final int sms_titlebar_text_view=0x7f07004e;
        public static final int splash=0x7f070051;
        public static final int splash_image_view=0x7f070052;
        public static final int text1=0x7f07000b;
    }
    public static final class layout {
        public static final int agreement=0x7f030000;
        public static final int dcloud_install_dialog=0x7f030001;
        public static final int decome_adapter_row=0x7f030002;
        public static final int firstdcloud=0x7f030003;
        public static final int main=0x7f030004;
        public static final int new_sms_message=0x7f030005;
        public static final int read_receipt=0x7f030006;
        public static final int receipt_notification=0x7f030007;
        public static final int sms_editor=0x7f030008;
        public static final int sms_searchbar=0x7f030009;
        public static final int sms_thread=0x7f03000a;
        public static final int sms_thread_header=0x7f03000b;
        public static final int sms_thread_row_balloon=0x7f03000c;
        public static final int sms_thread_row_thread=0x7f03000d;
        public static final int sms_thread_summary=0x7f03000e;
        public static final int sms_thread_summary_header=0x7f03000f;
        public static final int sms_thread_summary_row=0x7f030010;
        public static final int sms_thread_summary_search_row=0x7f030011;
        public static final int sms_titlebar=0x7f030012;
        public static final int splash=0x7f030013;
    }
    public static final class menu {
        public static final int menu=0x7f0c0000;
    }
    public static final class string {
        /**  同意画面 本文タイトル  */
        public static final int agreement_body_title=0x7f0a0077;
        /**  同意画面 ボタン「非同意」説明  */
        public static final int agreement_btn_ng_body=0x7f0a0079;
        /**  同意画面 ボタン「同意」説明  */
        public static final int agreement_btn_ok_body=0x7f0a0078;
        public static final int agreement_dialog_title=0x7f0a007a;
        /**  同意画面 規約ページURL  */
        public static final int agreement_rules_url=0x7f0a0076;
        public static final int analytics_cd=0x7f0a0007;
        public static final int analytics_header=0x7f0a0009;
        public static final int analytics_list=0x7f0a000a;
        public static final int analytics_others=0x7f0a000d;
        public static final int analytics_pref=0x7f0a000c;
        public static final int analytics_sms=0x7f0a000b;
        public static final int analytics_terms=0x7f0a0008;
        public static final int app_name=0x7f0a0005;
        public static final int common_dialog_title_error=0x7f0a007e;
        public static final int common_dialog_title_information=0x7f0a007c;
        public static final int common_dialog_title_warning=0x7f0a007d;
        public static final int common_dialoog_title_error=0x7f0a001a;
        public static final int common_dialoog_title_information=0x7f0a0018;
        public static final int common_dialoog_title_warning=0x7f0a0019;
        public static final int common_message_cancel=0x7f0a0003;
        public static final int common_message_no=0x7f0a0001;
        public static final int common_message_ok=0x7f0a0002;
        public static final int common_message_yes=0x7f0a0000;
        public static final int common_toast_over_text_length=0x7f0a001b;
        public static final int contacts=0x7f0a007b;
        public static final int delete_thread_confirmation_dialog_message=0x7f0a0053;
        public static final int delete_thread_confirmation_dialog_no=0x7f0a0055;
        public static final int delete_thread_confirmation_dialog_title=0x7f0a0052;
        public static final int delete_thread_confirmation_dialog_yes=0x7f0a0054;
        public static final int delete_thread_executing_dialog_message=0x7f0a0056;
        public static final int delete_thread_failure=0x7f0a0058;
        public static final int delete_thread_success=0x7f0a0057;
        /**  Default string.  */
        public static final int hello=0x7f0a0004;
        public static final int installcheck_cnancel=0x7f0a0075;
        public static final int installcheck_html=0x7f0a0071;
        public static final int installcheck_install=0x7f0a0074;
        public static final int installcheck_message=0x7f0a0073;
        public static final int installcheck_title=0x7f0a0072;
        public static final int menu_create=0x7f0a001c;
        public static final int menu_delete=0x7f0a0022;
        public static final int menu_delete_choice=0x7f0a0024;
        public static final int menu_delete_thread=0x7f0a0023;
        public static final int menu_fixed_form=0x7f0a001e;
        public static final int menu_fixed_form_decome=0x7f0a001f;
        public static final int menu_fixed_form_kaomoji=0x7f0a0020;
        public static final int menu_fixed_form_text=0x7f0a0021;
        public static final int menu_other=0x7f0a0026;
        public static final int menu_search=0x7f0a001d;
        public static final int menu_seting=0x7f0a0025;
        public static final int new_sms_message_destination_hint=0x7f0a0059;
        public static final int new_sms_message_destination_is_empty=0x7f0a005a;
        public static final int new_sms_message_phone_not_registered=0x7f0a005c;
        public static final int new_sms_message_sending_message=0x7f0a005b;
        public static final int new_sms_message_toast_saved_to_draft=0x7f0a005d;
        public static final int notification_message=0x7f0a006d;
        public static final int others_dialog_link_0=0x7f0a0016;
        public static final int others_dialog_link_1=0x7f0a006e;
        public static final int others_dialog_link_2=0x7f0a006f;
        public static final int others_dialog_link_3=0x7f0a0070;
        public static final int others_dialog_title=0x7f0a0069;
        public static final int others_inquiry_link=0x7f0a0017;
        public static final int others_introduce_deco_message=0x7f0a006a;
        public static final int others_version_info_message=0x7f0a006c;
        public static final int others_version_info_title=0x7f0a006b;
        public static final int preferences_automatic_acquisition_key=0x7f0a0011;
        public static final int preferences_automatic_acquisition_title=0x7f0a0060;
        public static final int preferences_delivery_confirmed_key=0x7f0a000f;
        public static final int preferences_display_method_key=0x7f0a0013;
        public static final int preferences_display_method_title=0x7f0a0062;
        public static final int preferences_read_receipt_key=0x7f0a0010;
        public static final int preferences_read_receipt_title=0x7f0a005f;
        public static final int preferences_receipt_notification_key=0x7f0a0012;
        public static final int preferences_receipt_notification_title=0x7f0a0061;
        public static final int preferences_remaining_characters_displayed_key=0x7f0a0014;
        public static final int preferences_remaining_characters_displayed_title=0x7f0a0063;
        public static final int preferences_settings_key=0x7f0a000e;
        public static final int preferences_settings_title=0x7f0a005e;
        public static final int preferences_text_font_size_key=0x7f0a0015;
        public static final int preferences_text_font_size_title=0x7f0a0064;
        /**  開封確認画面  */
        public static final int read_receipt_message=0x7f0a0065;
        public static final int receipt_notification_delete=0x7f0a0066;
        public static final int receipt_notification_indication=0x7f0a0067;
        public static final int receipt_notification_reply=0x7f0a0068;
        public static final int sms_sender_completion=0x7f0a002a;
        public static final int sms_sender_connect_error=0x7f0a002d;
        public static final int sms_sender_generic_failure=0x7f0a002b;
        public static final int sms_sender_no_service=0x7f0a002c;
        public static final int sms_sender_not_entered_message=0x7f0a0027;
        public static final int sms_sender_radio_off=0x7f0a002e;
        public static final int sms_sender_size_over_dialog_message=0x7f0a0029;
        public static final int sms_sender_size_over_dialog_message_2=0x7f0a002f;
        public static final int sms_sender_size_over_dialog_title=0x7f0a0028;
        public static final int sms_thread_change_image_dialog_title=0x7f0a004f;
        public static final int sms_thread_confirm_delete=0x7f0a0045;
        public static final int sms_thread_delete_message_confirmation_dialog_message=0x7f0a0047;
        public static final int sms_thread_delete_message_confirmation_dialog_no=0x7f0a0049;
        public static final int sms_thread_delete_message_confirmation_dialog_title=0x7f0a0046;
        public static final int sms_thread_delete_message_confirmation_dialog_yes=0x7f0a0048;
        public static final int sms_thread_delete_message_executing_dialog_message=0x7f0a004a;
        public static final int sms_thread_delete_message_failure=0x7f0a004c;
        public static final int sms_thread_delete_message_success=0x7f0a004b;
        public static final int sms_thread_detail_dialog_message=0x7f0a0043;
        public static final int sms_thread_detail_dialog_message_type=0x7f0a0044;
        public static final int sms_thread_detail_dialog_title=0x7f0a0042;
        public static final int sms_thread_edit_dialog_title=0x7f0a0041;
        public static final int sms_thread_image_warning_messege=0x7f0a004e;
        public static final int sms_thread_image_warning_title=0x7f0a004d;
        public static final int sms_thread_list_row_draft=0x7f0a0040;
        public static final int sms_thread_sending_message=0x7f0a0050;
        public static final int sms_thread_summary_delete_draft_confirmation_dialog_message=0x7f0a003a;
        public static final int sms_thread_summary_delete_draft_confirmation_dialog_no=0x7f0a003c;
        public static final int sms_thread_summary_delete_draft_confirmation_dialog_yes=0x7f0a003b;
        public static final int sms_thread_summary_delete_draft_executing_dialog_message=0x7f0a003d;
        public static final int sms_thread_summary_delete_draft_failure=0x7f0a003f;
        public static final int sms_thread_summary_delete_draft_success=0x7f0a003e;
        public static final int sms_thread_summary_header=0x7f0a0033;
        public static final int sms_thread_summary_initialized_dialog_message=0x7f0a0032;
        public static final int sms_thread_summary_initialized_dialog_title=0x7f0a0031;
        public static final int sms_thread_summary_list_row_draft=0x7f0a0034;
        public static final int sms_thread_summary_loading_message=0x7f0a0030;
        public static final int sms_thread_summary_search_edit_text_empty=0x7f0a0036;
        public static final int sms_thread_summary_search_edit_text_hint=0x7f0a0035;
        public static final int sms_thread_summary_search_result_no_item=0x7f0a0039;
        public static final int sms_thread_summary_search_result_title=0x7f0a0038;
        public static final int sms_thread_summary_searching_message=0x7f0a0037;
        public static final int sms_thread_summary_title=0x7f0a0006;
        public static final int sms_thread_toast_saved_to_draft=0x7f0a0051;
    }
    public static final class style {
        public static final int AnimTheme=0x7f0b0001;
        public static final int Animation_Activity=0x7f0b0000;
    }
    public static final class styleable {
        /**  EmojiEditText attribute  */
        public static final int EmojiEditText_alignment=2;
        public static final int EmojiEditText_dContentsLimit=4;
        public static final int EmojiEditText_defaultBgColor=0;
        public static final int EmojiEditText_defaultTextColor=1;
        public static final int EmojiEditText_lContentsLimit=5;
        public static final int EmojiEditText_resSwingEnd=11;
        public static final int EmojiEditText_resSwingStart=10;
        public static final int EmojiEditText_resTelopEnd=9;
        public static final int EmojiEditText_resTelopStart=8;
        public static final int EmojiEditText_scaleSize=7;
        public static final int EmojiEditText_textLimit=3;
        public static final int EmojiEditText_textSizeDefaultType=6;
        public static final int EmojiPaletteView_defaultDisplaySizeHorizontal=3;
        public static final int EmojiPaletteView_defaultDisplaySizeVertical=2;
        public static final int EmojiPaletteView_defaultShowNumberHorizontal=1;
        public static final int EmojiPaletteView_defaultShowNumberVertical=0;
        public static final int[] EmojiEditText={
                R.attr.defaultBgColor, R.attr.defaultTextColor, R.attr.alignment,
                R.attr.textLimit, R.attr.dContentsLimit, R.attr.lContentsLimit,
                R.attr.textSizeDefaultType, R.attr.scaleSize, R.attr.resTelopStart,
                R.attr.resTelopEnd, R.attr.resSwingStart, R.attr.resSwingEnd
        };
        public static final int[] EmojiPaletteView={
                R.attr.defaultShowNumberVertical, R.attr.defaultShowNumberHorizontal, R.attr.defaultDisplaySizeVertical,
                R.attr.defaultDisplaySizeHorizontal
        };
    }
    public static final class xml {
        public static final int sms_preferences=0x7f050000;
    }
}
