package com.minotor.tuvision.owner;

public final class R {
    public static final class drawable {
        public static final int owner_icon = 2130771968;
    }
}
