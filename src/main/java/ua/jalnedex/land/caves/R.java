package ua.jalnedex.land.caves;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f080000;

        private string() {
        }
    }

    public static final class color {
        public static int caves_teal = 0x7f020000;

        private color() {
        }
    }

    public static final class drawable {
        public static int caves_icon = 0x7f040000;

        private drawable() {
        }
    }
}
