package com.veltanix.emergency;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165367;

        public static int ic_launcher_foreground = 2131165368;

        public static int ic_launcher_monochrome = 2131165369;

        public static int ic_sos = 2131165388;

        public static int ic_mic = 2131165374;

        public static int ic_people = 2131165379;

        public static int ic_shield = 2131165386;

        public static int ic_add = 2131165340;

        public static int ic_home = 2131165364;

        public static int ic_globe = 2131165362;

        public static int ic_info = 2131165365;

        public static int ic_medical = 2131165373;

        public static int ic_food = 2131165361;

        public static int ic_access = 2131165339;

        public static int ic_broadcast = 2131165345;

        public static int ic_chat = 2131165354;

        public static int ic_sun = 2131165390;

        public static int ic_help = 2131165363;

        public static int ic_back = 2131165342;

        public static int ic_copy = 2131165358;

        public static int ic_send = 2131165383;

        public static int ic_call = 2131165346;

        public static int ic_settings = 2131165384;

        public static int ic_phone = 2131165380;

        public static int ic_search = 2131165381;

        public static int ic_video = 2131165391;

        public static int ic_car = 2131165353;

        public static int ic_signal = 2131165387;

        public static int ic_drop = 2131165359;

        public static int ic_speaker = 2131165389;

        public static int ic_bolt = 2131165344;

        public static int ic_flip = 2131165360;

        public static int ic_share = 2131165385;

        public static int ic_battery = 2131165343;

        public static int ic_check_person = 2131165355;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_TRUST = 2131755636;
    }
}
