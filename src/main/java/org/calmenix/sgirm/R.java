package org.calmenix.sgirm;

/** Resource identifiers. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int sgirm_deep_teal = 2130837508;
        public static int sgirm_icon_background = 2130837509;
        public static int sgirm_surface = 2130837510;
        public static int sgirm_teal = 2130837511;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2130968576;
        public static int calmenix_logo = 2130968577;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296256;
        public static int connection_error_message = 2131296257;
        public static int connection_error_title = 2131296258;
        public static int retry = 2131296259;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SGIRM = 2131361797;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131492864;
    }
}
