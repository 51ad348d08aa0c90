package com.raldeza.rapidrabbitvpn;

public final class R {

    public static final class color {
        public static int background_dark = 2130837506;
        public static int background_green = 2130837507;
        public static int background_pale = 2130837508;
        public static int black = 2130837509;
        public static int purple_200 = 2130837514;
        public static int purple_500 = 2130837515;
        public static int purple_700 = 2130837516;
        public static int teal_200 = 2130837517;
        public static int teal_700 = 2130837518;
        public static int white = 2130837521;

        private color() {
        }
    }

    public static final class drawable {
        public static int carrot = 2130968576;
        public static int carrot128 = 2130968577;
        public static int carrot64 = 2130968578;
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;
        public static int logo = 2130968587;

        private drawable() {
        }
    }

    public static final class id {
        public static int connectButton = 2131034155;
        public static int debugLog = 2131034157;
        public static int debugLogContainer = 2131034158;
        public static int debugToggleButton = 2131034159;
        public static int disconnectButton = 2131034161;
        public static int locationSpinner = 2131034175;
        public static int loginIdInput = 2131034176;
        public static int logoImage = 2131034177;
        public static int motdText = 2131034178;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RaldeZaVPN = 2131361802;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }

    private R() {
    }
}
