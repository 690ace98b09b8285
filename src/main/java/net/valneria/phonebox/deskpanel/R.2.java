package net.valneria.phonebox.deskpanel;

public final class R {
        private R() {}

        public static final class drawable {
                private drawable() {}
                public static int ic_launcher_fg = 2131034112;
                public static int ic_tile = 2131034113;
        }

        public static final class mipmap {
                private mipmap() {}
                public static int ic_launcher = 2131296256;
        }

        public static final class color {
                private color() {}
                public static int ic_bg = 2130903040;
        }

        public static final class bool {
                private bool() {}
                public static int quick_settings_tile = 2130837504;
        }

        public static final class xml {
                private xml() {}
                public static int locales_config = 2131558400;
                public static int network_security_config = 2131558401;
        }

        public static final class style {
                private style() {}
                public static int Theme_DeskPanel = 2131427333;
        }

        public static final class string {
                private string() {}
                public static int ok = 2131361792;
                public static int pair_done = 2131361793;
                public static int pair_failed_answer = 2131361794;
                public static int pair_failed_certificate = 2131361795;
                public static int pair_failed_code = 2131361796;
                public static int pair_failed_title = 2131361797;
                public static int pair_failed_unreachable = 2131361798;
                public static int pair_message = 2131361799;
                public static int pair_negative = 2131361800;
                public static int pair_positive = 2131361801;
                public static int pair_progress = 2131361802;
                public static int pair_title = 2131361803;
                public static int webview_failed = 2131361805;
        }
}
