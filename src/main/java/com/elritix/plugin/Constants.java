package com.elritix.plugin;

public class Constants {
    // Local push defaults, in milliseconds.
    public static final float DURATION_ONE_MONTH = 2.592E09F;
    public static final float RENEW_THREE_DAY = 2.592E08F;

    public static boolean IS_TEST = false;
}
