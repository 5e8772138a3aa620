package com.selvara.forms;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a000f;
        public static final int activity_vertical_margin=0x7f0a0010;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200af;
    }
    public static final class layout {
        public static final int main=0x7f030022;
    }
    public static final class string {
        public static final int action_settings=0x7f0c000f;
        public static final int app_name=0x7f0c000d;
        public static final int hello_world=0x7f0c0010;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0d0059;
        public static final int AppTheme=0x7f0d005a;
    }
}
