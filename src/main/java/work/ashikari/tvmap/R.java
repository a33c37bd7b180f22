package work.ashikari.tvmap;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }
    public static final class drawable {
        public static int banner = 0x7f010000;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }
}
