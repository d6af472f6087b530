package org.telbenor.wearbatterywifihelper;

/** Resource ids, kept by hand: res/values/public.xml pins the ones in use to these numbers. */
public final class R {
    private R() {}

    public final static class drawable {
        private drawable() {}
        public static int ic_launcher_background=2130968598;
        public static int ic_launcher_foreground=2130968599;
        public static int wearbatterywifihelper_background=2130968612;
    }

    public final static class id {
        private id() {}
        public static int heading_title=2131034159;
        public static int my_centered_textview=2131034168;
    }

    public final static class layout {
        private layout() {}
        public static int activity_second=2131165184;
    }

    public final static class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131230720;
        public static int ic_launcher_round=2131230721;
        public static int wearbatterywifihelper=2131230722;
        public static int wearbatterywifihelper_foreground=2131230723;
        public static int wearbatterywifihelper_round=2131230724;
    }

    public final static class string {
        private string() {}
        public static int app_name=2131296256;
    }
}
