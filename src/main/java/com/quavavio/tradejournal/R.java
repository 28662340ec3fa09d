package com.quavavio.tradejournal;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f04001b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a0020;
        public static int google_api_key = 0x7f0a0021;
        public static int google_app_id = 0x7f0a0022;
        public static int google_crash_reporting_api_key = 0x7f0a0023;
        public static int google_storage_bucket = 0x7f0a0024;
        public static int project_id = 0x7f0a0063;

        private string() {}
    }

    public static final class style {
        public static int Theme_TradeJournal = 0x7f0b0008;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }
}
