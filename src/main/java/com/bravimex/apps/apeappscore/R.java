package com.bravimex.apps.apeappscore;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int status_bar_color_dark = 2131034888;
        public static int status_bar_color_light = 2131034889;
        public static int white = 2131034898;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 2131165308;
        public static int sidebar = 2131165428;
        public static int splash = 2131165429;

        private drawable() {}
    }

    public static final class id {
        public static int adHolder = 2131230790;
        public static int base_layout_view = 2131230811;
        public static int wvMain = 2131231228;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_adaptive_bg = 2131558400;
        public static int ic_adaptive_fg = 2131558401;
        public static int ic_launcher = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int admob_app_id = 2131755035;
        public static int admob_banner = 2131755036;
        public static int admob_interstitial = 2131755037;
        public static int admob_rewarded = 2131755038;
        public static int app_id = 2131755040;
        public static int app_name = 2131755041;
        public static int facebook_banner = 2131755077;
        public static int facebook_interstitial = 2131755078;
        public static int force_landscape = 2131755082;
        public static int game_services_project_id = 2131755083;
        public static int go_fullscreen = 2131755084;
        public static int platform_code = 2131755206;
        public static int raw_filesystem_access = 2131755208;
        public static int remote_host = 2131755209;
        public static int wac_file_provider = 2131755224;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_ApeAppsCore = 2131820619;
        public static int Theme_ApeAppsCore = 2131821068;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951617;

        private xml() {}
    }

}
