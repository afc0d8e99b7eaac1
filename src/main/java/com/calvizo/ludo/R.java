package com.calvizo.ludo;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int chat_close_in = 2130771992;
        public static int chat_close_out = 2130771993;
        public static int chat_open_in = 2130771994;
        public static int chat_open_out = 2130771995;
        public static int ludo_enter = 2130772005;
        public static int ludo_exit = 2130772006;
        public static int ludo_hold = 2130772007;
        public static int room_enter = 2130772019;
        public static int room_exit = 2130772020;
        public static int room_hold = 2130772021;
        public static int room_open_in = 2130772022;
        public static int room_open_out = 2130772023;
        public static int splash_fade_in = 2130772024;
        public static int splash_fade_out = 2130772025;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099766;
        public static int wara_background = 2131100446;
        public static int wara_border = 2131100447;
        public static int wara_border_light = 2131100448;
        public static int wara_coin = 2131100449;
        public static int wara_crimson_deep = 2131100450;
        public static int wara_crimson_light = 2131100451;
        public static int wara_error = 2131100452;
        public static int wara_gift_panel = 2131100453;
        public static int wara_gold_deep = 2131100454;
        public static int wara_gold_soft = 2131100455;
        public static int wara_input_background = 2131100456;
        public static int wara_overlay = 2131100457;
        public static int wara_price_green = 2131100458;
        public static int wara_primary = 2131100459;
        public static int wara_primary_pressed = 2131100460;
        public static int wara_primary_soft = 2131100461;
        public static int wara_room_background_overlay = 2131100462;
        public static int wara_seat_empty = 2131100463;
        public static int wara_selected = 2131100464;
        public static int wara_success = 2131100465;
        public static int wara_surface = 2131100466;
        public static int wara_surface_elevated = 2131100467;
        public static int wara_surface_light = 2131100468;
        public static int wara_surface_light_alt = 2131100469;
        public static int wara_text_dark = 2131100470;
        public static int wara_text_dark_muted = 2131100471;
        public static int wara_text_muted = 2131100472;
        public static int wara_text_primary = 2131100473;
        public static int wara_text_secondary = 2131100474;
        public static int wara_warning = 2131100475;
    }

    public static final class drawable {
        private drawable() {}
        public static int admin_frame = 2131230841;
        public static int admin_frame_static = 2131230842;
        public static int agency_owner_text = 2131230846;
        public static int agency_profile_frame = 2131230847;
        public static int agency_profile_frame_static = 2131230848;
        public static int all_country_official_frame = 2131230849;
        public static int all_country_official_frame_static = 2131230850;
        public static int bg_dialog_dark = 2131230853;
        public static int blue_bd_frame = 2131230854;
        public static int blue_bd_frame_static = 2131230855;
        public static int country_official_frame = 2131230883;
        public static int country_official_frame_static = 2131230884;
        public static int emoji = 2131230890;
        public static int gift = 2131230974;
        public static int gold_crown_frame = 2131230975;
        public static int host_text = 2131230978;
        public static int ic_alert_white = 2131230979;
        public static int ic_analytics = 2131230980;
        public static int ic_arrow_back_white = 2131230982;
        public static int ic_attach_camera = 2131230983;
        public static int ic_attach_gallery = 2131230984;
        public static int ic_calendar_gold = 2131230985;
        public static int ic_card = 2131230992;
        public static int ic_chat_agency = 2131230993;
        public static int ic_chat_family = 2131230994;
        public static int ic_chat_level = 2131230995;
        public static int ic_clear_messages = 2131230997;
        public static int ic_coin_stack = 2131230999;
        public static int ic_download = 2131231000;
        public static int ic_gpay = 2131231001;
        public static int ic_headphones = 2131231002;
        public static int ic_info_white = 2131231003;
        public static int ic_launcher_foreground = 2131231005;
        public static int ic_lock = 2131231006;
        public static int ic_ludo = 2131231007;
        public static int ic_ludo_auto = 2131231008;
        public static int ic_ludo_bolt = 2131231009;
        public static int ic_ludo_chat = 2131231010;
        public static int ic_ludo_chevron = 2131231011;
        public static int ic_ludo_copy = 2131231012;
        public static int ic_ludo_crown = 2131231013;
        public static int ic_ludo_friends = 2131231014;
        public static int ic_ludo_mode = 2131231015;
        public static int ic_ludo_plus = 2131231016;
        public static int ic_ludo_qr = 2131231017;
        public static int ic_ludo_search = 2131231018;
        public static int ic_ludo_settings = 2131231019;
        public static int ic_ludo_trophy = 2131231020;
        public static int ic_mic = 2131231024;
        public static int ic_mod_admin = 2131231025;
        public static int ic_mod_block = 2131231026;
        public static int ic_mod_kick = 2131231027;
        public static int ic_mod_mute = 2131231028;
        public static int ic_mod_seat = 2131231029;
        public static int ic_mod_unmute = 2131231030;
        public static int ic_music_note = 2131231035;
        public static int ic_nav_home = 2131231036;
        public static int ic_nav_messages = 2131231037;
        public static int ic_nav_party = 2131231038;
        public static int ic_nav_plus = 2131231039;
        public static int ic_nav_profile = 2131231040;
        public static int ic_pk = 2131231041;
        public static int ic_ranking_premium = 2131231042;
        public static int ic_repost = 2131231043;
        public static int ic_reseller = 2131231044;
        public static int ic_room_lock_closed_3d = 2131231045;
        public static int ic_room_lock_open_3d = 2131231046;
        public static int ic_search = 2131231047;
        public static int ic_seat_lock = 2131231049;
        public static int ic_seat_switch = 2131231050;
        public static int ic_seat_unlock = 2131231051;
        public static int ic_share = 2131231052;
        public static int ic_status_close = 2131231053;
        public static int ic_status_eye = 2131231054;
        public static int ic_status_globe = 2131231055;
        public static int ic_status_pen = 2131231056;
        public static int ic_status_send = 2131231057;
        public static int ic_status_sparkle = 2131231058;
        public static int ic_status_trash = 2131231059;
        public static int ic_video_play = 2131231060;
        public static int ic_video_upload = 2131231061;
        public static int ic_volume_off = 2131231062;
        public static int ic_volume_on = 2131231063;
        public static int ic_wallet_gold = 2131231064;
        public static int invite = 2131231066;
        public static int ludo_hero = 2131231067;
        public static int manager_frame = 2131231079;
        public static int manager_frame_static = 2131231080;
        public static int msg_clear = 2131231091;
        public static int msg_write = 2131231092;
        public static int normal_bd_frame = 2131231131;
        public static int normal_bd_frame_static = 2131231132;
        public static int pk_match = 2131231146;
        public static int real_diamond = 2131231147;
        public static int room_control = 2131231148;
        public static int seat_down = 2131231149;
        public static int seat_mic = 2131231150;
        public static int seat_speaker = 2131231151;
        public static int splash_poster = 2131231152;
        public static int super_admin_frame = 2131231153;
        public static int super_admin_frame_static = 2131231154;
        public static int warachat_brand = 2131231158;
        public static int warachat_mark = 2131231159;
    }

    public static final class layout {
        private layout() {}
        public static int view_room_video_player = 2131558529;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class raw {
        private raw() {}
        public static int app_open = 2131820544;
        public static int ludo_button = 2131820545;
        public static int ludo_capture = 2131820546;
        public static int ludo_chat = 2131820547;
        public static int ludo_countdown = 2131820548;
        public static int ludo_dice = 2131820549;
        public static int ludo_dice_land = 2131820550;
        public static int ludo_emoji = 2131820551;
        public static int ludo_finish = 2131820552;
        public static int ludo_gift = 2131820553;
        public static int ludo_home = 2131820554;
        public static int ludo_join = 2131820555;
        public static int ludo_leave = 2131820556;
        public static int ludo_lose = 2131820557;
        public static int ludo_matchmaking = 2131820558;
        public static int ludo_mic_off = 2131820559;
        public static int ludo_mic_on = 2131820560;
        public static int ludo_music = 2131820561;
        public static int ludo_safe = 2131820562;
        public static int ludo_six = 2131820563;
        public static int ludo_step = 2131820564;
        public static int ludo_tournament = 2131820565;
        public static int ludo_turn = 2131820566;
        public static int ludo_win = 2131820567;
        public static int svip_frame = 2131820568;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131951627;
        public static int ChatTheme = 2131951907;
        public static int ChatWindowAnimations = 2131951908;
        public static int DiamondWalletTheme = 2131951909;
        public static int LudoMatchTheme = 2131951942;
        public static int SplashTheme = 2131952056;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132082688;
    }
}
