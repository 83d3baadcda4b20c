package com.elritix.plugin;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int btn_webview = 2131230810;
    }
    public static final class id {
        private id() {}
        public static int btn_cancel = 2131296329;
        public static int video_view = 2131296489;
        public static int web_view = 2131296494;
    }
    public static final class layout {
        private layout() {}
        public static int activity_video_player = 2131492892;
        public static int activity_webview = 2131492893;
    }
    public static final class raw {
        private raw() {}
        public static int cocobi_intro = 2131623936;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886085;
    }
}
