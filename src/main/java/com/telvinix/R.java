package com.telvinix;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int welberex_logo=0x7f020000;
        public static final int back_letter_all_landscape=0x7f020001;
        public static final int background=0x7f020002;
        public static final int button=0x7f020003;
        public static final int button_backtomenu=0x7f020004;
        public static final int button_close=0x7f020005;
        public static final int button_subscribe=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int progress_horizontal=0x7f020008;
    }
    public static final class id {
        public static final int ImageView01=0x7f050000;
        public static final int welberex_subscriber_BackButton=0x7f050001;
        public static final int welberex_subscriber_EmailEditText=0x7f050006;
        public static final int welberex_subscriber_ImageView01=0x7f050004;
        public static final int welberex_subscriber_InfoTextView=0x7f050002;
        public static final int welberex_subscriber_NameEditText=0x7f050005;
        public static final int welberex_subscriber_PrivacyTextView=0x7f05000a;
        public static final int welberex_subscriber_SubscribeButton=0x7f050007;
        public static final int welberex_subscriber_SubscribeLayout=0x7f050003;
        public static final int welberex_subscriber_ThankButton=0x7f050009;
        public static final int welberex_subscriber_ThankLayout=0x7f050008;
        public static final int button_no_thanks=0x7f050012;
        public static final int button_rate_it=0x7f050010;
        public static final int button_remind_me_later=0x7f050011;
        public static final int download_layout=0x7f05000b;
        public static final int progressBarDownload=0x7f05000d;
        public static final int rate_my_app_header=0x7f05000e;
        public static final int rate_text=0x7f05000f;
        public static final int textDownloadPercents=0x7f05000c;
    }
    public static final class layout {
        public static final int welberex_subscriber_layout=0x7f030000;
        public static final int download_resources=0x7f030001;
        public static final int rate_my_app=0x7f030002;
    }
    public static final class string {
        public static final int welberex_subscriber_back=0x7f04000e;
        public static final int welberex_subscriber_email_hint=0x7f04000f;
        public static final int welberex_subscriber_error_title=0x7f040012;
        public static final int welberex_subscriber_info=0x7f040009;
        public static final int welberex_subscriber_invalid_email_text=0x7f040013;
        public static final int welberex_subscriber_name_hint=0x7f040010;
        public static final int welberex_subscriber_ok=0x7f040015;
        public static final int welberex_subscriber_privacy=0x7f04000a;
        public static final int welberex_subscriber_request_failed=0x7f040014;
        public static final int welberex_subscriber_subscribe=0x7f04000b;
        public static final int welberex_subscriber_thank_you1=0x7f04000c;
        public static final int welberex_subscriber_thank_you2=0x7f04000d;
        public static final int welberex_subscriber_title=0x7f040008;
        public static final int welberex_subscriber_wait=0x7f040011;
        public static final int app_name=0x7f040016;
        public static final int error_dialog_caption=0x7f040007;
        public static final int loader_checking_progress=0x7f040002;
        public static final int loader_downloading_progress=0x7f040000;
        public static final int loader_megabytes=0x7f040003;
        public static final int loader_wifi_message=0x7f040001;
        public static final int no_free_memory_message=0x7f040005;
        public static final int no_memory_message=0x7f040004;
        public static final int no_wifi_connection=0x7f040006;
    }
}
