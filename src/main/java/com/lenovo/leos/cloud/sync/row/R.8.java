package com.lenovo.leos.cloud.sync.row;

public final class R {

    public static final class anim {
        public static final int button_anim = 2130771968;
        public static final int common_room_in = 2130771969;
        public static final int common_room_out = 2130771970;
        public static final int common_slide_left_in = 2130771971;
        public static final int common_slide_left_out = 2130771972;
        public static final int common_slide_right_in = 2130771973;
        public static final int common_slide_right_out = 2130771974;
        public static final int drop_app_anim = 2130771975;
        public static final int grow_from_bottomright_to_topleft = 2130771976;
        public static final int grow_from_topright_to_bottomleft = 2130771977;
        public static final int icon_show = 2130771978;
        public static final int shrink_from_bottomleft_to_topright = 2130771979;
        public static final int shrink_from_topleft_to_bottomright = 2130771980;
    }

    public static final class animator {
        public static final int button_anim = 2130837504;
    }

    public static final class array {
        public static final int app_backup_states = 2130903040;
        public static final int app_regain_states = 2130903041;
        public static final int box_item_img = 2130903042;
        public static final int box_item_titles = 2130903043;
        public static final int cloud_photo_operation_items = 2130903044;
        public static final int emails = 2130903045;
        public static final int frequency_answer = 2130903046;
        public static final int frequency_question = 2130903047;
        public static final int onekeySelectorValues = 2130903048;
    }

    public static final class attr {
        public static final int allowSingleTap = 2130968576;
        public static final int animateOnClick = 2130968577;
        public static final int background = 2130968578;
        public static final int borderColor = 2130968579;
        public static final int borderSize = 2130968580;
        public static final int bottomOffset = 2130968581;
        public static final int clickable = 2130968582;
        public static final int content = 2130968583;
        public static final int direction = 2130968584;
        public static final int drawableCheck = 2130968585;
        public static final int drawableIcon = 2130968586;
        public static final int handle = 2130968587;
        public static final int listChoiceIndicatorMultiple = 2130968588;
        public static final int listChoiceIndicatorSingle = 2130968589;
        public static final int mb_desc = 2130968590;
        public static final int mb_icon = 2130968591;
        public static final int mb_title = 2130968592;
        public static final int minContentHeight = 2130968593;
        public static final int showDivider = 2130968594;
        public static final int showMore = 2130968595;
        public static final int textColor = 2130968596;
        public static final int textContent = 2130968597;
        public static final int textContentColor = 2130968598;
        public static final int textContentSize = 2130968599;
        public static final int textNote = 2130968600;
        public static final int textNoteColor = 2130968601;
        public static final int textNoteSize = 2130968602;
        public static final int textSize = 2130968603;
        public static final int title = 2130968604;
        public static final int titlePosition = 2130968605;
        public static final int titleTextColor = 2130968606;
        public static final int titleTextSize = 2130968607;
        public static final int topOffset = 2130968608;
        public static final int top_title = 2130968609;
        public static final int viewPadding = 2130968610;
    }

    public static final class color {
        public static final int about_bg_color = 2131034112;
        public static final int about_bg_color_sel = 2131034113;
        public static final int app_list_item = 2131034114;
        public static final int black = 2131034115;
        public static final int blackTransparent = 2131034116;
        public static final int blacklist_bg = 2131034117;
        public static final int blueLink = 2131034118;
        public static final int blue_click = 2131034119;
        public static final int btn_small_text_color_selector = 2131034120;
        public static final int btn_text_color_selector = 2131034121;
        public static final int checkbox_text = 2131034122;
        public static final int color_black = 2131034123;
        public static final int color_gray = 2131034124;
        public static final int color_sky = 2131034125;
        public static final int color_title = 2131034126;
        public static final int color_white = 2131034127;
        public static final int com_lenovo_lsf_account_setting_item_function_description_font_color = 2131034128;
        public static final int com_lenovo_lsf_account_setting_subtitle_font_color = 2131034129;
        public static final int com_lenovo_lsf_appcolor = 2131034130;
        public static final int com_lenovo_lsf_change_account_function_description_font_color = 2131034131;
        public static final int com_lenovo_lsf_color_text_black = 2131034132;
        public static final int com_lenovo_lsf_color_text_gray = 2131034133;
        public static final int com_lenovo_lsf_content_text_font_color = 2131034134;
        public static final int com_lenovo_lsf_default_listview_item_pressed_color = 2131034135;
        public static final int com_lenovo_lsf_devider_between_title_and_content = 2131034136;
        public static final int com_lenovo_lsf_divider_color = 2131034137;
        public static final int com_lenovo_lsf_edittext_hint_font_color = 2131034138;
        public static final int com_lenovo_lsf_error_tip_font_color = 2131034139;
        public static final int com_lenovo_lsf_find_pwd_captcha_font_color = 2131034140;
        public static final int com_lenovo_lsf_item = 2131034141;
        public static final int com_lenovo_lsf_list_item_gray = 2131034142;
        public static final int com_lenovo_lsf_list_item_white = 2131034143;
        public static final int com_lenovo_lsf_my_account_content_account_description_font_color = 2131034144;
        public static final int com_lenovo_lsf_my_account_set_item_tip_font_color = 2131034145;
        public static final int com_lenovo_lsf_next_button = 2131034146;
        public static final int com_lenovo_lsf_rank_listview_divider_color = 2131034147;
        public static final int com_lenovo_lsf_set_safemail_confirm_email_account_font_color = 2131034148;
        public static final int com_lenovo_lsf_text_ripple_musk = 2131034149;
        public static final int com_lenovo_lsf_title_bg = 2131034150;
        public static final int com_lenovo_lsf_transparent = 2131034151;
        public static final int com_lenovo_lsf_transparent_color = 2131034152;
        public static final int com_lenovo_lsf_white = 2131034153;
        public static final int combine_btn_color = 2131034154;
        public static final int combine_name_color = 2131034155;
        public static final int combine_phone_color = 2131034156;
        public static final int desc_gray = 2131034157;
        public static final int exit_dialog_bg = 2131034158;
        public static final int gray = 2131034159;
        public static final int install_dialog_bg = 2131034160;
        public static final int install_text_color = 2131034161;
        public static final int local_cloud_text_content = 2131034162;
        public static final int local_cloud_text_title = 2131034163;
        public static final int message_color = 2131034164;
        public static final int photo_gray = 2131034165;
        public static final int photo_item_bg = 2131034166;
        public static final int photo_item_select = 2131034167;
        public static final int photo_main_background = 2131034168;
        public static final int photo_popup = 2131034169;
        public static final int photo_popup_f = 2131034170;
        public static final int photo_popup_text = 2131034171;
        public static final int photo_select_album_bg = 2131034172;
        public static final int photo_text = 2131034173;
        public static final int problem_background_color = 2131034174;
        public static final int problem_question_color = 2131034175;
        public static final int query_gray = 2131034176;
        public static final int setting_cloud_data = 2131034177;
        public static final int share_text = 2131034178;
        public static final int solid_back = 2131034179;
        public static final int solid_blue = 2131034180;
        public static final int solid_border = 2131034181;
        public static final int solid_green = 2131034182;
        public static final int solid_red = 2131034183;
        public static final int solid_yellow = 2131034184;
        public static final int tab_toggle_begin = 2131034185;
        public static final int tab_toggle_center = 2131034186;
        public static final int tab_toggle_end = 2131034187;
        public static final int top_bar_end = 2131034188;
        public static final int top_bar_font = 2131034189;
        public static final int top_bar_start = 2131034190;
        public static final int transparent = 2131034191;
        public static final int update_content = 2131034192;
        public static final int update_title = 2131034193;
        public static final int v4_app_gallery = 2131034194;
        public static final int v4_black = 2131034195;
        public static final int v4_black_40 = 2131034196;
        public static final int v4_black_60 = 2131034197;
        public static final int v4_black_80 = 2131034198;
        public static final int v4_black_alpha_10 = 2131034199;
        public static final int v4_blue = 2131034200;
        public static final int v4_deep_blue = 2131034201;
        public static final int v4_gray = 2131034202;
        public static final int v4_item_bar = 2131034203;
        public static final int v4_item_seperator = 2131034204;
        public static final int v4_light_gray = 2131034205;
        public static final int v4_light_yellow = 2131034206;
        public static final int v4_list_item_pressed = 2131034207;
        public static final int v4_searchbar_hint_text = 2131034208;
        public static final int v4_text_blue = 2131034209;
        public static final int v4_title_seperator = 2131034210;
        public static final int v4_white = 2131034211;
        public static final int v4_white_alpha_0 = 2131034212;
        public static final int v4_white_alpha_20 = 2131034213;
        public static final int v5_btn_color = 2131034214;
        public static final int v5_btn_color_mask = 2131034215;
        public static final int v5_btn_txt_click_color = 2131034216;
        public static final int white = 2131034217;
        public static final int whiteTransparent = 2131034218;
        public static final int whiteTransparent8 = 2131034219;
    }
}
