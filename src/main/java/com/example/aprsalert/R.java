package com.example.aprsalert;

/**
 * Resource ID constants referenced by the code. Android generates this file.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_bg = 0x7f05006a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_aprs_alert = 0x7f07009b;
    }

    public static final class id {
        private id() {}

        // Main activity
        public static int tvConnectionStatus = 0x7f0801fa;
        public static int tvGpsStatus = 0x7f080201;
        public static int btnToggleMonitor = 0x7f08006d;
        public static int btnSettings = 0x7f08006c;

        // Friends list
        public static int rvFriends = 0x7f080186;
        public static int tvEmptyFriends = 0x7f0801fb;
        public static int tvFriendsHeader = 0x7f080200;

        // Recent log
        public static int tvRecentLog = 0x7f080203;

        // Friend row
        public static int tvFriendDistance = 0x7f0801fd;
        public static int tvFriendVoice = 0x7f0801ff;
        public static int tvFriendCallsign = 0x7f0801fc;
        public static int tvFriendHeard = 0x7f0801fe;
        public static int btnFriendTest = 0x7f08006b;
        public static int btnFriendEdit = 0x7f08006a;
        public static int btnFriendDelete = 0x7f080069;

        // Add friend dialog
        public static int etFriendCallsign = 0x7f0800c1;
        public static int btnAddFriend = 0x7f080067;

        // Settings dialog
        public static int etMyCallsign = 0x7f0800c3;
        public static int etPasscode = 0x7f0800c4;
        public static int etServer = 0x7f0800c5;
        public static int btnDialogTestVoice = 0x7f080068;
        public static int etMaxKm = 0x7f0800c2;
        public static int swUseMiles = 0x7f0801c8;
        public static int tvPitchLabel = 0x7f080202;
        public static int sbPitch = 0x7f08018a;
        public static int spVoice = 0x7f0801ae;
        public static int swPopupNotifications = 0x7f0801c6;
        public static int swSpeakAlerts = 0x7f0801c7;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_friend = 0x7f0b002d;
        public static int dialog_settings = 0x7f0b002e;
        public static int item_friend = 0x7f0b0031;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_APRSAlert = 0x7f10020b;
    }
}
