package io.quateren;

public final class R {

    public static final class color {
        public static int black = 2130837506;
        public static int quateren_black = 2130837511;
        public static int purple_200 = 2130837512;
        public static int purple_500 = 2130837513;
        public static int purple_700 = 2130837514;
        public static int teal_200 = 2130837515;
        public static int teal_700 = 2130837516;
        public static int white = 2130837517;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_logo = 2130968576;
        public static int app_logo_bg = 2130968577;
        public static int chat_app_logo = 2130968578;
        public static int contacts_app_logo = 2130968579;
        public static int inbox_app_logo = 2130968586;
        public static int quateren_logo = 2130968600;
        public static int storage_app_logo = 2130968601;
        public static int treasure_app_logo = 2130968602;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_gui = 2131034151;
        public static int imageView = 2131034166;

        private id() {
        }
    }

    public static final class layout {
        public static int init_layout = 2131165187;
        public static int qrscanner_layout = 2131165194;
        public static int system_dialogs_layout = 2131165195;
        public static int w3n_app_layout = 2131165196;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int chat_app_name = 2131296266;
        public static int contacts_app_name = 2131296269;
        public static int core_runner_channel = 2131296270;
        public static int core_runner_channel_description = 2131296271;
        public static int dashboard_app_name = 2131296272;
        public static int inbox_app_name = 2131296276;
        public static int startup_app_name = 2131296292;
        public static int storage_app_name = 2131296294;
        public static int treasure_app_name = 2131296297;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_QuateRen = 2131361798;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {
        }
    }

    private R() {
    }
}
