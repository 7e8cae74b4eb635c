package com.talvetix.webactivity;

public final class R
{

    public static final class color
    {

        public static final int navigation_bottom = 2131099802;
        public static final int navigation_center = 2131099803;
        public static final int navigation_top = 2131099804;

        private color()
        {
        }
    }

    public static final class drawable
    {

        public static final int browser_arrow_left = 2131230817;
        public static final int browser_arrow_left_normal = 2131230818;
        public static final int browser_arrow_left_selected = 2131230819;
        public static final int browser_arrow_right = 2131230820;
        public static final int browser_arrow_right_normal = 2131230821;
        public static final int browser_arrow_right_selected = 2131230822;
        public static final int browser_close_normal = 2131230823;
        public static final int browser_stop = 2131230824;
        public static final int browser_stop_normal = 2131230825;
        public static final int browser_stop_selected = 2131230826;
        public static final int browser_video_poster = 2131230827;
        public static final int navigation_background = 2131230973;

        private drawable()
        {
        }
    }

    public static final class dimen
    {

        public static final int activity_vertical_margin = 2131165264;

        private dimen()
        {
        }
    }

    public static final class id
    {

        public static final int browserWeb = 2131296460;
        public static final int butBrowserLeft = 2131296466;
        public static final int butBrowserRight = 2131296467;
        public static final int butBrowserStop = 2131296468;
        public static final int butBrowserX = 2131296469;
        public static final int customViewContainer = 2131296523;
        public static final int dialogSplashProgress = 2131296539;
        public static final int layoutBrowser = 2131296737;
        public static final int prgWeb = 2131296838;
        public static final int progressBar1 = 2131296840;
        public static final int progressContainer = 2131296841;
        public static final int videoAdUiContainer = 2131297124;
        public static final int videoButton = 2131297128;
        public static final int videoView = 2131297145;
        public static final int webbackground = 2131297165;
        public static final int webtop = 2131297166;

        private id()
        {
        }
    }

    public static final class layout
    {

        public static final int activity_browser = 2131492893;
        public static final int activity_video_player = 2131492898;
        public static final int browser_video_progress = 2131492912;

        private layout()
        {
        }
    }

    public static final class string
    {

        public static final int browser_activity_close = 2131820598;
        public static final int browser_activity_go_back = 2131820599;
        public static final int browser_activity_go_forward = 2131820600;
        public static final int browser_activity_stop_loading = 2131820601;
        public static final int video_player_error_during_playback = 2131821152;

        private string()
        {
        }
    }

    public static final class style
    {

        public static final int FullScreenBaseTheme = 2131886291;
        public static final int FullScreenTheme = 2131886292;

        private style()
        {
        }
    }


    private R()
    {
    }
}
