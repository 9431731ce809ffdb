/*
 * Holds the intent action strings and the foreground-service notification id used across
 * components. AlarmNotification uses MAIN_ACTION for its LandingPage intent and PREV, PLAY and
 * NEXT for ForegroundService intents.
 */
package com.quavarex.e_shop;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.quavarex.e_shop.action.main";
        public static String PREV_ACTION = "com.quavarex.e_shop.action.prev";
        public static String PLAY_ACTION = "com.quavarex.e_shop.action.play";
        public static String NEXT_ACTION = "com.quavarex.e_shop.action.next";
        public static String STARTFOREGROUND_ACTION = "com.quavarex.e_shop.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.quavarex.e_shop.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        /**
         * Notification id for the foreground service, separate from the id 0 that
         * AlarmNotification posts under.
         */
        public static int FOREGROUND_SERVICE = 101;
    }
}
