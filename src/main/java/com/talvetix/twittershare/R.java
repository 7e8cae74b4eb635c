package com.talvetix.twittershare;

public final class R {
    private R() {}

    public static final class id {
        public static final int butCancel = 2131296470;
        public static final int butPost = 2131296471;
        public static final int messageBody = 2131296789;
        public static final int msg = 2131296798;
        public static final int switchUser = 2131297005;
        public static final int tweetProgress = 2131297098;
        public static final int twitterDone = 2131297099;
        public static final int twitterWeb = 2131297112;
        public static final int twitterWebLayout = 2131297113;
        public static final int userTwit = 2131297123;

        private id() {}
    }

    public static final class layout {
        public static final int activity_twitter_share = 2131492896;

        private layout() {}
    }

    public static final class string {
        public static final int share_twitter_login_title = 2131821016;
        public static final int share_twitter_no_connection = 2131821018;
        public static final int share_twitter_post_button = 2131821019;
        public static final int share_twitter_posting_as = 2131821020;
        public static final int share_twitter_sent = 2131821021;
        public static final int share_twitter_switch_user = 2131821022;
        public static final int share_twitter_title = 2131821023;
        public static final int share_twitter_too_long = 2131821024;
        public static final int share_twitter_your_message = 2131821025;

        private string() {}
    }

    public static final class style {
        public static final int DialogBaseTheme = 2131886288;
        public static final int DialogTheme = 2131886289;

        private style() {}
    }
}
