package eu.welbevan.ispconfig;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131230822;

        public static int ic_stat_monitor = 2131230823;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558430;
    }

    public static final class style {
        private style() {}

        public static int Theme_ISPConfigApp = 2131624206;
    }

    public static final class xml {
        private xml() {}

        public static int keine_sicherung = 2131755008;

        public static int rechnungen_pfade = 2131755009;
    }
}
