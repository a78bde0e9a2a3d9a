package id.jta.satya;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int attention = 2130837507;
        public static int attention_bg = 2130837508;
        public static int border = 2130837509;
        public static int border_control = 2130837510;
        public static int focus = 2130837513;
        public static int hold = 2130837514;
        public static int hold_bg = 2130837515;
        public static int primary = 2130837518;
        public static int primary_pressed = 2130837519;
        public static int ready = 2130837520;
        public static int ready_bg = 2130837521;
        public static int surface = 2130837522;
        public static int surface_sunken = 2130837523;
        public static int text = 2130837524;
        public static int text_muted = 2130837525;
        public static int text_on_primary = 2130837526;
        public static int text_placeholder = 2130837527;
        public static int unknown = 2130837528;
        public static int unknown_bg = 2130837529;

        private color() {
        }
    }

    public static final class dimen {
        public static int button_primary_height = 2130903040;
        public static int edge = 2130903048;
        public static int radius_md = 2130903064;
        public static int touch_min = 2130903065;
        public static int type_body = 2130903066;
        public static int type_caption = 2130903067;
        public static int type_code = 2130903068;
        public static int type_heading = 2130903069;
        public static int type_small = 2130903070;
        public static int type_title = 2130903071;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_satya = 2130968582;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131427328;
        public static int network_security_config = 2131427329;

        private xml() {
        }
    }
}
