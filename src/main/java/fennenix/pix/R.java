package fennenix.pix;

public final class R {
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int kfile_option_hidden=0x7f040001;
        public static final int kfile_option_jpg=0x7f040002;
        public static final int photo_dir=0x7f040003;
    };
    public static final class layout {
        public static final int main=0x7f030000;
    };
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int back=0x7f020001;
        public static final int cam=0x7f020002;
        public static final int cancel=0x7f020003;
        public static final int flash_auto=0x7f020004;
        public static final int flash_off=0x7f020005;
        public static final int flash_on=0x7f020006;
        public static final int folder=0x7f020007;
        public static final int folder_icon=0x7f020008;
        public static final int frame=0x7f020009;
        public static final int highlight=0x7f02000a;
        public static final int home=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int kaimanasoftware=0x7f02000d;
        public static final int mag=0x7f02000e;
        public static final int minus=0x7f02000f;
        public static final int new_file=0x7f020010;
        public static final int new_folder=0x7f020011;
        public static final int options=0x7f020012;
        public static final int plus=0x7f020013;
        public static final int thumb_tracker=0x7f020014;
        public static final int video=0x7f020015;
        public static final int video1=0x7f020016;
    };
    public static final class attr {
    };
};
