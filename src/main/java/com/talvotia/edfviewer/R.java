package com.talvotia.edfviewer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int edfviewer_ic=0x7f020000;
    }
    public static final class id {
        public static final int button1=0x7f070003;
        public static final int checkBox1=0x7f07000b;
        public static final int checkBox2=0x7f07000d;
        public static final int checkBox3=0x7f070008;
        public static final int checkBox4=0x7f07000c;
        public static final int editText1=0x7f070007;
        public static final int editText2=0x7f070009;
        public static final int linearLayout1=0x7f070006;
        public static final int listView1=0x7f07000f;
        public static final int menu_edfdata=0x7f070011;
        public static final int menu_params=0x7f070010;
        public static final int menu_settings=0x7f070012;
        public static final int relativeLayout1=0x7f07000e;
        public static final int scrollView1=0x7f070000;
        public static final int spinner1=0x7f07000a;
        public static final int textView1=0x7f070001;
        public static final int textView2=0x7f070002;
        public static final int textView3=0x7f070004;
        public static final int textView4=0x7f070005;
    }
    public static final class layout {
        public static final int activity_edfdata=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_settings=0x7f030002;
        public static final int activity_tiny_file_selector=0x7f030003;
    }
    public static final class menu {
        public static final int activity_edf=0x7f060000;
        public static final int activity_main=0x7f060001;
        public static final int activity_tiny_file_selector=0x7f060002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040003;
        public static final int menu_settings=0x7f040001;
        public static final int title_activity_edf=0x7f040002;
        public static final int title_activity_edfdata=0x7f040005;
        public static final int title_activity_settings=0x7f040006;
        public static final int title_activity_test=0x7f040004;
        public static final int title_activity_tiny_file_selector=0x7f040007;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
