package io.dcloud.feature.oauth.google;

public final class R {

    private R() {
    }

    public static final class string {
        public static int dcloud_feature_oauth_google_plugin_description = 2131689643;

        private string() {
        }
    }
}
