package com.lordania.map;

/**
 * Android resource-identifier constants.
 *
 * <p>The IDs must agree with the values embedded in
 * {@code resources.arsc}, since the framework resolves resources by
 * these exact numbers.
 */
public final class R {

    private R() { }

    public static final class color {
        private color() { }
        public static int launcher_background = 0x7f040004;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0b0001;
        public static int back = 0x7f0b0002;
        public static int send = 0x7f0b0003;
    }

    public static final class style {
        private style() { }
        public static int Theme_Lordania = 0x7f0c000a;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 0x7f0e0000;
    }
}
