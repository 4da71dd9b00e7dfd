package com.torreto.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int tagline = 0x7f0900eb;
        public static int app_name = 0x7f090003;
        public static int app_instagram = 0x7f090002;
        public static int app_youtube = 0x7f090009;
        public static int app_tiktok = 0x7f090007;
        public static int app_facebook = 0x7f090001;
        public static int app_x = 0x7f090008;
        public static int app_threads = 0x7f090006;
        public static int app_snapchat = 0x7f090005;
        public static int app_reddit = 0x7f090004;
        public static int perm_usage_title = 0x7f0900cc;
        public static int perm_usage_body = 0x7f0900cb;
        public static int perm_overlay_title = 0x7f0900ca;
        public static int perm_overlay_body = 0x7f0900c9;
        public static int perm_battery_title = 0x7f0900c4;
        public static int perm_battery_body = 0x7f0900c3;
        public static int perm_notifications_title = 0x7f0900c7;
        public static int perm_notifications_body = 0x7f0900c6;
        public static int perm_open_settings = 0x7f0900c8;
        public static int perm_check_again = 0x7f0900c5;
        public static int home_master_off = 0x7f09001f;
        public static int home_master_off_subtitle = 0x7f090020;
        public static int home_apps_section = 0x7f09001d;
        public static int home_no_apps_enabled = 0x7f090021;
        public static int home_change_timer = 0x7f09001e;
        public static int lockout_title = 0x7f090027;
        public static int lockout_body_format = 0x7f090026;
        public static int config_title = 0x7f090019;
        public static int config_body = 0x7f090017;
        public static int config_5_min = 0x7f090016;
        public static int config_10_min = 0x7f090013;
        public static int config_15_min = 0x7f090014;
        public static int config_20_min = 0x7f090015;
        public static int config_save = 0x7f090018;
        public static int service_notification_channel_name = 0x7f0900d1;
        public static int service_notification_channel_desc = 0x7f0900d0;
        public static int service_notification_title = 0x7f0900d3;
        public static int service_notification_text = 0x7f0900d2;
        public static int onboarding_welcome_question = 0x7f09008b;
        public static int onboarding_welcome_tagline = 0x7f09008c;
        public static int onboarding_welcome_cta = 0x7f09008a;
        public static int onboarding_origin_headline = 0x7f09006c;
        public static int onboarding_origin_subline = 0x7f09006d;
        public static int onboarding_origin_body = 0x7f09006a;
        public static int onboarding_origin_cta = 0x7f09006b;
        public static int onboarding_science_title = 0x7f090081;
        public static int onboarding_science_stat1_title = 0x7f09007c;
        public static int onboarding_science_stat1_body = 0x7f09007b;
        public static int onboarding_science_stat2_title = 0x7f09007e;
        public static int onboarding_science_stat2_body = 0x7f09007d;
        public static int onboarding_science_stat3_title = 0x7f090080;
        public static int onboarding_science_stat3_body = 0x7f09007f;
        public static int onboarding_science_footer = 0x7f09007a;
        public static int onboarding_science_cta = 0x7f090079;
        public static int onboarding_goal_all = 0x7f090065;
        public static int onboarding_goal_instagram = 0x7f090066;
        public static int onboarding_goal_tiktok = 0x7f090067;
        public static int onboarding_goal_youtube = 0x7f090068;
        public static int onboarding_permissions_title = 0x7f090078;
        public static int onboarding_permissions_subtitle = 0x7f090077;
        public static int onboarding_permissions_step1_title = 0x7f090070;
        public static int onboarding_permissions_step1_body = 0x7f09006f;
        public static int onboarding_permissions_step2_title = 0x7f090072;
        public static int onboarding_permissions_step2_body = 0x7f090071;
        public static int onboarding_permissions_step3_title = 0x7f090074;
        public static int onboarding_permissions_step3_body = 0x7f090073;
        public static int onboarding_permissions_step4_title = 0x7f090076;
        public static int onboarding_permissions_step4_body = 0x7f090075;
        public static int onboarding_permissions_cta = 0x7f09006e;
        public static int onboarding_lockout_preview_body = 0x7f090069;
        public static int onboarding_get_started = 0x7f090064;
        public static int home_streak = 0x7f090022;
        public static int home_today_saves = 0x7f090023;
        public static int onboarding_setup_title = 0x7f090089;
        public static int onboarding_setup_apps_label = 0x7f090083;
        public static int onboarding_setup_apps_caption = 0x7f090082;
        public static int onboarding_setup_timer_label = 0x7f090088;
        public static int onboarding_setup_timer_caption = 0x7f090087;
        public static int onboarding_setup_cta = 0x7f090084;
        public static int onboarding_setup_free_limit_snack = 0x7f090085;
        public static int onboarding_setup_pro_timer_snack = 0x7f090086;
        public static int onboarding_continue = 0x7f090063;
        public static int onboarding_whyhealthier_title = 0x7f09009b;
        public static int onboarding_whyhealthier_row1_title = 0x7f090094;
        public static int onboarding_whyhealthier_row1_body = 0x7f090093;
        public static int onboarding_whyhealthier_row2_title = 0x7f090096;
        public static int onboarding_whyhealthier_row2_body = 0x7f090095;
        public static int onboarding_whyhealthier_row3_title = 0x7f090098;
        public static int onboarding_whyhealthier_row3_body = 0x7f090097;
        public static int onboarding_whyhealthier_row4_title = 0x7f09009a;
        public static int onboarding_whyhealthier_row4_body = 0x7f090099;
        public static int onboarding_whyhealthier_cta = 0x7f090092;
        public static int onboarding_whatitdoes_title = 0x7f090091;
        public static int onboarding_whatitdoes_step1 = 0x7f09008e;
        public static int onboarding_whatitdoes_step2 = 0x7f09008f;
        public static int onboarding_whatitdoes_step3 = 0x7f090090;
        public static int onboarding_whatitdoes_cta = 0x7f09008d;
        public static int onboarding_whyus_title = 0x7f0900a9;
        public static int onboarding_whyus_col_prelaunch = 0x7f0900a0;
        public static int onboarding_whyus_col_midsession = 0x7f09009f;
        public static int onboarding_whyus_col_reminders = 0x7f0900a1;
        public static int onboarding_whyus_col_feature = 0x7f09009e;
        public static int onboarding_whyus_row_opal = 0x7f0900a7;
        public static int onboarding_whyus_row_one_sec = 0x7f0900a6;
        public static int onboarding_whyus_row_digital_wellbeing = 0x7f0900a5;
        public static int onboarding_whyus_row_pullback = 0x7f0900a8;
        public static int onboarding_whyus_dash = 0x7f0900a3;
        public static int onboarding_whyus_partial = 0x7f0900a4;
        public static int onboarding_whyus_check = 0x7f09009d;
        public static int onboarding_whyus_caption = 0x7f09009c;
        public static int onboarding_whyus_cta = 0x7f0900a2;
        public static int paywall_title = 0x7f0900c1;
        public static int paywall_subtitle = 0x7f0900c0;
        public static int paywall_features_heading = 0x7f0900b2;
        public static int paywall_feature_apps = 0x7f0900ac;
        public static int paywall_feature_countdown = 0x7f0900ad;
        public static int paywall_feature_per_app = 0x7f0900af;
        public static int paywall_feature_schedules = 0x7f0900b0;
        public static int paywall_feature_stats = 0x7f0900b1;
        public static int paywall_feature_lockout = 0x7f0900ae;
        public static int paywall_no_ads = 0x7f0900b3;
        public static int paywall_trial_banner = 0x7f0900c2;
        public static int paywall_plan_monthly = 0x7f0900bc;
        public static int paywall_plan_monthly_price = 0x7f0900be;
        public static int paywall_plan_monthly_per_month = 0x7f0900bd;
        public static int paywall_plan_lifetime = 0x7f0900b9;
        public static int paywall_plan_lifetime_price = 0x7f0900bb;
        public static int paywall_plan_lifetime_per_month = 0x7f0900ba;
        public static int paywall_plan_annual = 0x7f0900b5;
        public static int paywall_plan_annual_price = 0x7f0900b8;
        public static int paywall_plan_annual_per_month = 0x7f0900b7;
        public static int paywall_plan_annual_badge = 0x7f0900b6;
        public static int paywall_cta = 0x7f0900aa;
        public static int paywall_dismiss = 0x7f0900ab;
        public static int paywall_restore = 0x7f0900bf;
        public static int paywall_not_ready = 0x7f0900b4;
        public static int paywall_back = 0x7f0900e5;
        public static int settings_title = 0x7f0900e3;
        public static int settings_permissions = 0x7f0900dd;
        public static int settings_master_toggle = 0x7f0900db;
        public static int settings_master_toggle_subtitle = 0x7f0900dc;
        public static int settings_about = 0x7f0900d4;
        public static int settings_about_blurb = 0x7f0900d5;
        public static int settings_about_science_title = 0x7f0900da;
        public static int settings_about_science_intro = 0x7f0900d9;
        public static int settings_about_science_cite1 = 0x7f0900d6;
        public static int settings_about_science_cite2 = 0x7f0900d7;
        public static int settings_about_science_footer = 0x7f0900d8;
        public static int settings_privacy = 0x7f0900de;
        public static int settings_version = 0x7f0900e4;
        public static int settings_report_bug = 0x7f0900df;
        public static int settings_report_bug_subtitle = 0x7f0900e0;
        public static int settings_request_feature = 0x7f0900e1;
        public static int settings_request_feature_subtitle = 0x7f0900e2;
    }

    public static final class color {
        private color() {}

        public static int pullback_bg = 0x7f02000c;
        public static int pullback_surface = 0x7f02000e;
        public static int pullback_accent = 0x7f02000b;
        public static int pullback_text = 0x7f02000f;
        public static int pullback_text_dim = 0x7f020010;
        public static int pullback_border = 0x7f02000d;
        public static int lockout_scrim = 0x7f020004;
        public static int transparent = 0x7f020011;
    }

    public static final class style {
        private style() {}

        public static int Theme_PullBack = 0x7f0a000a;
        public static int Theme_PullBack_Lockout = 0x7f0a000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f040007;
        public static int ic_launcher_background = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;
    }
}
