package com.jy69.forum;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int app_name_short = 0x7f10001d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int webview = 0x7f0801c6;
        public static int swipe_refresh = 0x7f08018b;
        public static int offline_view = 0x7f080121;
        public static int error_overlay = 0x7f08009e;
        public static int error_detail = 0x7f08009c;
        public static int error_detail_btn = 0x7f08009d;
        public static int error_retry_button = 0x7f08009f;
        public static int retry_button = 0x7f080148;
        public static int splash_view = 0x7f080177;
        public static int splash_logo = 0x7f080174;
        public static int splash_status = 0x7f080176;
        public static int splash_progress = 0x7f080175;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f130001;
        public static int file_paths = 0x7f130000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_splash_logo = 0x7f070095;
        public static int ic_splash_logo_rounded = 0x7f070096;
        public static int ic_notification = 0x7f070093;
        public static int bg_splash = 0x7f070079;
    }

    public static final class color {
        private color() {}
        public static int offline_bg = 0x7f0502eb;
        public static int primary = 0x7f0502ec;
        public static int primary_dark = 0x7f0502ed;
        public static int accent = 0x7f050019;
        public static int text_secondary = 0x7f050305;
        public static int text_hint = 0x7f050304;
        public static int splash_bg = 0x7f0502fc;
        public static int splash_text = 0x7f0502fd;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000b;
        public static int SplashTheme = 0x7f110194;
    }
}
