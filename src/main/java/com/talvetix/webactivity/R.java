package com.talvetix.webactivity;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }
    }

    public static final class dimen {
        private dimen() {
        }
    }

    public static final class drawable {
        public static final int browser_video_poster = 2131230863;
        private drawable() {
        }
    }

    public static final class id {
        public static final int browserWeb = 2131362027;
        public static final int butBrowserLeft = 2131362033;
        public static final int butBrowserRight = 2131362034;
        public static final int butBrowserStop = 2131362035;
        public static final int butBrowserX = 2131362036;
        public static final int customViewContainer = 2131362113;
        public static final int prgWeb = 2131362557;
        public static final int progressContainer = 2131362560;
        public static final int videoAdUiContainer = 2131362883;
        public static final int videoButton = 2131362887;
        public static final int videoView = 2131362904;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_browser = 2131558429;
        public static final int activity_video_player = 2131558434;
        public static final int browser_video_progress = 2131558450;
        private layout() {
        }
    }

    public static final class string {
        public static final int video_player_error_during_playback = 2131952347;
        private string() {
        }
    }

    public static final class style {
        private style() {
        }
    }
}
