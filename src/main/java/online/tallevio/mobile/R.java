package online.tallevio.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int tallevio_black = 2131099707;
        public static int tallevio_red = 2131099708;
        public static int tallevio_white = 2131099709;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131230809;
        public static int app_logo = 2131230810;
    }

    public static final class id {
        private id() {}

        public static int loadingCurtain = 2131296367;
        public static int loadingProgress = 2131296368;
        public static int loadingText = 2131296369;
        public static int retryButton = 2131296386;
        public static int root = 2131296389;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131820544;
    }
}
