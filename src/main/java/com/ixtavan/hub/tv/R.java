package com.ixtavan.hub.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int ixtavan_background = 2130903044;
        public static int ixtavan_cyan = 2130903045;
        public static int ixtavan_emerald = 2130903046;
        public static int white = 2130903058;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2131034112;
        public static int splash_background = 2131034213;
        public static int tv_banner = 2131034214;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_IxtaVanTV = 2131492903;
        public static int Theme_IxtaVanTV_Starting = 2131492904;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131623936;
        public static int update_file_paths = 2131623937;

        private xml() {}
    }
}
