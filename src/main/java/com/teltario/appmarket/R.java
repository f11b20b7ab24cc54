package com.teltario.appmarket;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int teltario_black = 2131034208;
        public static int teltario_black_soft = 2131034209;
        public static int teltario_divider = 2131034210;
        public static int teltario_gold = 2131034211;
        public static int teltario_gold_bright = 2131034212;
        public static int teltario_gold_deep = 2131034213;
        public static int teltario_gold_glow = 2131034214;
        public static int teltario_gold_muted = 2131034215;
        public static int teltario_gold_soft = 2131034216;
        public static int teltario_progress_bg = 2131034217;
        public static int white = 2131034896;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner_brand_showcase = 2131165305;
        public static int banner_finance_service = 2131165306;
        public static int banner_kl138 = 2131165307;
        public static int bg_banner_card = 2131165308;
        public static int bg_banner_cta = 2131165309;
        public static int bg_banner_info_panel = 2131165310;
        public static int bg_banner_shell = 2131165311;
        public static int bg_banner_tag = 2131165312;
        public static int bg_contact_button = 2131165313;
        public static int bg_contact_icon = 2131165314;
        public static int bg_feature_chip = 2131165315;
        public static int bg_home_brand_panel = 2131165316;
        public static int bg_home_feature_panel = 2131165317;
        public static int bg_home_footer_note = 2131165318;
        public static int bg_home_outline_button = 2131165319;
        public static int bg_home_product_image_frame = 2131165320;
        public static int bg_home_update_strip = 2131165321;
        public static int bg_indicator_active = 2131165322;
        public static int bg_indicator_inactive = 2131165323;
        public static int bg_main_gradient = 2131165324;
        public static int bg_software_entry_card = 2131165325;
        public static int bg_status_strip = 2131165326;
        public static int golden_microphone = 2131165340;
        public static int ic_app_placeholder = 2131165341;
        public static int ic_market_brand = 2131165355;
        public static int kaiba_logo_black = 2131165362;
        public static int kaiba_logo_mic_combo = 2131165363;
        public static int kaiba_mic_combo_latest = 2131165364;
        public static int teltario_logo_black = 2131165365;
        public static int logo_kaiba = 2131165366;
        public static int logo_teltario = 2131165367;
        public static int product_kl138_fixed = 2131165440;
        public static int product_tk818_fixed = 2131165441;

        private drawable() {
        }
    }

    public static final class id {
        public static int actionButton = 2131230768;
        public static int backHomeButton = 2131230802;
        public static int backIconView = 2131230803;
        public static int contactAdvisorButton = 2131230831;
        public static int contactAdvisorCard = 2131230832;
        public static int descriptionView = 2131230850;
        public static int featuredSection = 2131230887;
        public static int featuredTitleView = 2131230888;
        public static int iconView = 2131230918;
        public static int kl138Card = 2131230933;
        public static int kl138Image = 2131230934;
        public static int logoKaibaView = 2131230945;
        public static int logoTeltarioView = 2131230946;
        public static int nameView = 2131231006;
        public static int officialLineButton = 2131231180;
        public static int progressBar = 2131231055;
        public static int progressContainer = 2131231056;
        public static int progressTextView = 2131231057;
        public static int recyclerView = 2131231063;
        public static int retryButton = 2131231065;
        public static int sizeView = 2131231101;
        public static int smartTubeInstallButton = 2131231104;
        public static int statusStrip = 2131231126;
        public static int statusTextView = 2131231127;
        public static int statusView = 2131231128;
        public static int storeInfoButton = 2131231130;
        public static int storeInfoCard = 2131231131;
        public static int subtitleView = 2131231135;
        public static int submitButton = 2131231179;
        public static int titleView = 2131231169;
        public static int tk818Card = 2131231171;
        public static int tk818Image = 2131231172;
        public static int topBrandPanel = 2131231175;
        public static int topShoppingButton = 2131231177;
        public static int topSoftwareButton = 2131231178;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_customer_service = 2131427358;
        public static int activity_main = 2131427356;
        public static int activity_software_list = 2131427357;
        public static int item_app = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int back_to_home = 2131689502;
        public static int banner_load_failed = 2131689503;
        public static int brand_home_body = 2131689510;
        public static int brand_home_title = 2131689511;
        public static int brand_subtitle = 2131689512;
        public static int brand_title = 2131689513;
        public static int bundled_source_label = 2131689514;
        public static int download = 2131689526;
        public static int download_complete = 2131689527;
        public static int download_failed = 2131689528;
        public static int downloading = 2131689529;
        public static int dynamic_fallback_status = 2131689530;
        public static int dynamic_update_done = 2131689531;
        public static int featured_products = 2131689537;
        public static int featured_zone = 2131689538;
        public static int install_now = 2131689541;
        public static int installing = 2131689542;
        public static int json_source_label = 2131689544;
        public static int latest_software_update = 2131689545;
        public static int latest_software_update_format = 2131689546;
        public static int load_failed = 2131689547;
        public static int load_products_failed = 2131689548;
        public static int loading = 2131689549;
        public static int loading_products = 2131689550;
        public static int network_unavailable = 2131689651;
        public static int open_product = 2131689652;
        public static int permission_install_unknown = 2131689658;
        public static int product_carousel_title = 2131689659;
        public static int product_kl138_subtitle = 2131689660;
        public static int product_kl138_title = 2131689661;
        public static int product_source_label = 2131689662;
        public static int product_tk818_subtitle = 2131689663;
        public static int product_tk818_title = 2131689664;
        public static int progress_percent = 2131689665;
        public static int reload = 2131689666;
        public static int shopping_system = 2131689671;
        public static int software_entry = 2131689674;
        public static int software_entry_full = 2131689675;
        public static int software_page_subtitle = 2131689676;
        public static int software_page_title = 2131689677;
        public static int unknown_size = 2131689679;
        public static int update_later = 2131689681;
        public static int updating_latest_versions = 2131689680;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TeltarioAppMarket = 2131755559;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886081;

        private xml() {
        }
    }
}
