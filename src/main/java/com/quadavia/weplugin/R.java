package com.quadavia.weplugin;

public final class R {
    private R() {
    }

    public static final class string {
        public static int lang = 2131689550;

        private string() {
        }
    }
}
