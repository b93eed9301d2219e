package com.mitedex;

public final class R {
    public static final class array {
        public static final int fileEndingAudio=0x7f050001;
        public static final int fileEndingImage=0x7f050000;
        public static final int fileEndingPackage=0x7f050002;
        public static final int fileEndingWebText=0x7f050003;
    }
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adUnitId=0x7f010001;
    }
    public static final class drawable {
        public static final int audio=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int goroot=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int image=0x7f020004;
        public static final int packed=0x7f020005;
        public static final int text=0x7f020006;
        public static final int uponelevel=0x7f020007;
        public static final int webtext=0x7f020008;
    }
    public static final class id {
        public static final int BANNER=0x7f040000;
        public static final int IAB_BANNER=0x7f040002;
        public static final int IAB_LEADERBOARD=0x7f040003;
        public static final int IAB_MRECT=0x7f040001;
        public static final int adGridView=0x7f040005;
        public static final int adListView=0x7f04000d;
        public static final int adView=0x7f040008;
        public static final int button1=0x7f04000c;
        public static final int gridLayout=0x7f040004;
        public static final int linearLayout1=0x7f040006;
        public static final int progressBar1=0x7f04000a;
        public static final int rescan=0x7f04000f;
        public static final int tableRow0=0x7f040007;
        public static final int tableRow1=0x7f040009;
        public static final int tableRow2=0x7f04000b;
        public static final int text=0x7f04000e;
    }
    public static final class layout {
        public static final int grid=0x7f030000;
        public static final int main=0x7f030001;
        public static final int mylistadd=0x7f030002;
    }
    public static final class menu {
        public static final int gridmenu=0x7f070000;
        public static final int listmenu=0x7f070001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int current_dir=0x7f060004;
        public static final int dirname_app_name=0x7f060002;
        public static final int dirnameinput_cmd_return=0x7f060003;
        public static final int dirnameinput_hint=0x7f060001;
        public static final int menu_new_folder=0x7f060005;
        public static final int up_one_level=0x7f060006;
    }
    public static final class styleable {
        public static final int[] com_google_ads_AdView={ 0x7f010000, 0x7f010001 };
        public static final int com_google_ads_AdView_adSize=0;
        public static final int com_google_ads_AdView_adUnitId=1;
    }
}
