package online.ralvafen.deep;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int deep_accent = 2130837519;
        public static int deep_bg = 2130837520;
        public static int deep_error = 2130837521;
        public static int deep_muted = 2130837522;
        public static int deep_surface = 2130837523;
        public static int deep_text = 2130837524;
        public static int ic_launcher_background = 2130837525;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968604;
        public static int ic_launcher_logo = 2130968605;
        public static int ic_stat_call = 2130968606;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int battery_banner_action = 2131361794;
        public static int battery_banner_text = 2131361795;
        public static int battery_banner_title = 2131361796;
        public static int gcm_defaultSenderId = 2131361828;
        public static int google_api_key = 2131361829;
        public static int google_app_id = 2131361830;
        public static int google_crash_reporting_api_key = 2131361831;
        public static int google_storage_bucket = 2131361832;
        public static int project_id = 2131361894;
        public static int session_notification_channel = 2131361898;
        public static int session_notification_channel_desc = 2131361899;
        public static int session_notification_text = 2131361900;
        public static int session_notification_title = 2131361901;
    }

    public static final class style {
        private style() {}

        public static int Theme_Deep = 2131427338;
        public static int Theme_Deep_Transparent = 2131427339;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;
    }
}
