package com.sollavan.loopcoach.companion;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }
}
