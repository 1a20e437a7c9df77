package com.telvonex.lab;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int ic_launcher_background = 2130771968;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_round = 2130837504;

        public static final int icon = 2130837505;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int splash = 2130903040;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;

        public static final int ic_launcher_foreground = 2130968577;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131034112;

        private string() {
        }
    }

    public static final class style {
        public static final int GdxTheme = 2131099648;

        public static final int Theme_PlayCore_Transparent = 2131099649;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_descriptor = 2131165184;

        private xml() {
        }
    }
}
