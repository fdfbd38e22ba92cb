package com.telvovia.android;

public final class R {
    public static final class drawable {
        public static final int bhekzim_icon = 0x7f010000;
        public static final int ic_website_update = 0x7f010001;
    }

    public static final class string {
        public static final int update_shortcut = 0x7f020000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f040000;
    }
}
