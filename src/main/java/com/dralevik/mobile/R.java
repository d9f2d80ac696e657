package com.dralevik.mobile;

public final class R {
    private R() {}
    public static final class color { public static int dralevik_icon_background=0x7f06003d; private color() {} }
    public static final class drawable {
        public static int dralevik_coast=0x7f080071;
        public static int dralevik_icon_foreground=0x7f080072;
        public static int dralevik_mark=0x7f080073;
        public static int dralevik_notification=0x7f080074;
        public static int kerala_ride=0x7f080082;
        private drawable() {}
    }
    public static final class mipmap { public static int ic_dralevik=0x7f0d0000; private mipmap() {} }
    public static final class raw { public static int dralevik_trip_request=0x7f0e0000; private raw() {} }
    public static final class string { public static int app_name=0x7f0f001e; private string() {} }
    public static final class style { public static int AppTheme=0x7f100005; private style() {} }
    public static final class xml { public static int receipt_files=0x7f120000; private xml() {} }
}
