package com.dravavel.android;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;
        private menu() {}
    }

    public static final class id {
        public static int dictTab = 2131230867;
        public static int snipTab = 2131231115;
        public static int snoozeBanner = 2131231116;
        public static int snipList = 2131231113;
        public static int dictList = 2131230865;
        public static int snipStatus = 2131231114;
        public static int dictStatus = 2131230866;
        public static int deviceStatusText = 2131230863;
        public static int bottomNav = 2131230807;
        public static int nav_home = 2131231016;
        public static int nav_dictionary = 2131231015;
        public static int nav_snippets = 2131231017;
        public static int emailText = 2131230889;
        public static int tierBadge = 2131231174;
        public static int switchLiveTranscribe = 2131231142;
        public static int nameText = 2131231014;
        public static int btnLogin = 2131230816;
        public static int btnBrowserLogin = 2131230811;
        public static int btnEndSnooze = 2131230815;

        public static int statusEnable = 2131231135;
        public static int btnEnableKeyboard = 2131230814;
        public static int btnSwitchKeyboard = 2131230819;
        public static int statusSwitch = 2131231137;
        public static int statusMic = 2131231136;
        public static int loginScroll = 2131230954;
        public static int emailInput = 2131230888;

        public static int passwordInput = 2131231056;
        public static int btnTogglePassword = 2131230820;
        public static int loginError = 2131230953;
        public static int homeScroll = 2131230927;
        public static int statusBubble = 2131231134;
        public static int btnAddSnippet = 2131230809;
        public static int btnAddWord = 2131230810;
        public static int btnDeleteAccount = 2131230812;
        public static int btnEnableBubble = 2131230813;
        public static int btnMicPermission = 2131230817;
        public static int btnSignOut = 2131230818;
        public static int testBox = 2131231157;
        private id() {}
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int app_tagline = 2131755038;
        public static int arrow_prefix = 2131755040;
        public static int btn_done = 2131755054;
        public static int btn_cancel = 2131755051;
        public static int btn_add = 2131755047;
        public static int btn_delete_account = 2131755052;
        public static int btn_delete_forever = 2131755053;
        public static int bubble_copied = 2131755063;
        public static int btn_end_snooze = 2131755055;
        public static int btn_grant = 2131755056;
        public static int btn_open = 2131755057;
        public static int setup_title = 2131755239;
        public static int btn_sign_in = 2131755058;
        public static int btn_sign_in_browser = 2131755059;
        public static int ime_label = 2131755117;
        public static int login_subtitle = 2131755121;
        public static int login_title = 2131755122;
        public static int loading = 2131755120;
        public static int state_locked = 2131755251;
        public static int snooze_banner_title = 2131755247;
        public static int state_listening = 2131755250;
        public static int keyboard_hint = 2131755119;
        public static int state_transcribing = 2131755252;
        public static int disclosure_bubble_title = 2131755092;
        public static int error_empty = 2131755094;
        public static int error_fill_fields = 2131755095;
        public static int error_mic = 2131755098;
        public static int error_mic_permission = 2131755099;
        public static int error_no_connection = 2131755100;
        public static int bubble_locked = 2131755064;
        public static int error_sign_in = 2131755101;
        public static int error_snippet_required = 2131755102;
        public static int error_too_short = 2131755103;
        public static int error_word_required = 2131755104;
        public static int hint_word = 2131755115;
        public static int device_code_label = 2131755086;
        public static int device_waiting = 2131755088;
        public static int device_expired = 2131755087;
        public static int snip_caption = 2131755244;
        public static int snooze_banner_desc = 2131755246;
        public static int snip_empty = 2131755245;

        public static int dict_caption = 2131755089;
        public static int btn_switch = 2131755061;
        public static int cd_delete = 2131755076;
        public static int cd_snooze = 2131755077;
        public static int tier_cpu = 2131755260;
        public static int hint_email = 2131755109;
        public static int cd_toggle_password = 2131755078;
        public static int sign_out_message = 2131755242;
        public static int sign_out_title = 2131755243;
        public static int setup_enable_title = 2131755236;
        public static int cd_bubble_warning = 2131755075;
        public static int hint_expansion = 2131755110;
        public static int btn_add_snippet = 2131755048;
        public static int delete_account_title = 2131755085;
        public static int delete_account_message = 2131755084;
        public static int tab_dictionary = 2131755256;
        public static int btn_add_word = 2131755049;
        public static int hint_trigger = 2131755114;
        public static int tab_home = 2131755257;
        public static int test_box_hint = 2131755259;
        public static int disclosure_bubble_message = 2131755091;
        public static int btn_agree_continue = 2131755050;
        public static int try_title = 2131755262;
        public static int dict_empty = 2131755090;
        public static int bubble_snoozed = 2131755067;
        public static int state_idle = 2131755249;
        public static int btn_switch_keyboard = 2131755062;
        public static int snooze_ended = 2131755248;
        public static int accessibility_service_description = 2131755035;
        public static int status_pending = 2131755255;
        public static int delete_account_done = 2131755083;
        public static int error_generic = 2131755096;
        public static int status_done = 2131755254;
        public static int tier_gpu = 2131755261;
        public static int bubble_service_label = 2131755065;
        public static int btn_sign_out = 2131755060;
        public static int bubble_snooze_target = 2131755066;
        public static int hint_misspelling = 2131755111;
        public static int hint_password = 2131755112;
        public static int hint_slide_lock = 2131755113;
        public static int setting_live_transcribe_desc = 2131755232;
        public static int setting_live_transcribe_title = 2131755233;
        public static int setup_bubble_desc = 2131755234;
        public static int setup_bubble_title = 2131755235;
        public static int setup_mic_title = 2131755237;
        public static int setup_switch_title = 2131755238;
        public static int tab_snippets = 2131755258;
        private string() {}
    }

    public static final class style {
        public static int Theme_RedFlow = 2131821172;
        private style() {}
    }

    public static final class color {
        public static int background = 2131034142;
        public static int surface = 2131034885;
        public static int border = 2131034147;
        public static int text = 2131034892;
        public static int muted = 2131034866;
        public static int accent = 2131034137;
        public static int white = 2131034898;
        public static int warning = 2131034895;
        public static int warning_bg = 2131034896;
        public static int warning_border = 2131034897;
        public static int danger = 2131034163;
        public static int bottom_nav_tint = 2131034148;
        public static int secondary = 2131034879;
        public static int success = 2131034884;
        private color() {}
    }

    public static final class drawable {
        public static int bg_badge = 2131165305;
        public static int bg_card = 2131165306;
        public static int bg_input = 2131165307;
        public static int bg_main = 2131165308;
        public static int bg_warning_card = 2131165309;
        public static int ic_delete = 2131165332;
        public static int ic_eye = 2131165333;
        public static int ic_eye_off = 2131165334;
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_snooze = 2131165346;
        public static int ic_tab_dictionary = 2131165347;
        public static int ic_tab_home = 2131165348;
        public static int ic_tab_snippets = 2131165349;
        public static int ic_waveform = 2131165350;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131951616;
        public static int method = 2131951617;
        private xml() {}
    }

}
