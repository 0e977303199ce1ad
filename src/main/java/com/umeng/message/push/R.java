package com.umeng.message.push;

public final class R {

    private R() {
    }

    public static final class string {
        /* 应用名 */
        public static final int app_name = 2131689552;

        private string() {
        }
    }

    public static final class id {
        /* 通知消息提醒 */
        public static final int upush_notification_banner = 2131231663;

        private id() {
        }
    }

    public static final class layout {
        /* 通知消息提醒 */
        public static final int upush_notification_banner_layout = 2131427512;

        private layout() {
        }
    }
}
