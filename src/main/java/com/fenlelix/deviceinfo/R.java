package com.fenlelix.deviceinfo;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenleLix = 0x7f100274;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050023;
        public static int card = 0x7f05002e;
        public static int card_stroke = 0x7f05002f;
        public static int text = 0x7f050309;
        public static int muted = 0x7f0502f2;
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001a;
    }
}
