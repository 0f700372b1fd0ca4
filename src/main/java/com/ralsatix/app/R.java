package com.ralsatix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099762;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230890;
        public static int ic_launcher_foreground = 2131230891;
        public static int splash = 2131230974;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 2131296716;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int bridge_layout_main = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {}
    }

    public static final class string {
        public static int amap_location_agree = 2131820571;
        public static int amap_location_consent_message = 2131820572;
        public static int amap_location_consent_title = 2131820573;
        public static int amap_location_decline = 2131820574;
        public static int amap_location_privacy_link = 2131820575;
        public static int app_name = 2131820577;
        public static int custom_url_scheme = 2131820616;
        public static int package_name = 2131820759;
        public static int title_activity_main = 2131820772;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;

        private xml() {}
    }
}
