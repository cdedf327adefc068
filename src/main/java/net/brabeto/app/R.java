package net.brabeto.app;

public final class R {
    private R() {
    }

    public static final class string {
        public static int default_web_client_id = 2131689826;
        public static int gcm_defaultSenderId = 2131689829;
        public static int google_api_key = 2131689830;
        public static int google_app_id = 2131689831;
        public static int google_crash_reporting_api_key = 2131689832;
        public static int google_storage_bucket = 2131689833;
        public static int project_id = 2131689835;

        private string() {
        }
    }
}
