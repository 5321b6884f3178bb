package bit.lib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020097;
    }
    public static final class id {
        public static final int progress=0x7f0b003e;
        public static final int progress_number=0x7f0b0040;
        public static final int progress_percent=0x7f0b003f;
        public static final int secondaryProgress=0x7f0b0041;
        public static final int secondary_progress_number=0x7f0b0043;
        public static final int secondary_progress_percent=0x7f0b0042;
    }
    public static final class layout {
        public static final int alert_dialog_double_progress=0x7f030015;
    }
    public static final class string {
        public static final int app_name=0x7f050016;
        public static final int email=0x7f050031;
        public static final int email_body=0x7f050032;
        public static final int second_email=0x7f050079;
        public static final int send_email=0x7f05007c;
        public static final int something_wrong=0x7f050083;
        public static final int time_gone_format=0x7f050089;
        public static final int time_gone_format_days=0x7f05008a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090041;
    }
}
