package com.privolin.appsflyer;

/**
 * Permission name constant. The same value is held in com.privolin.game.q5.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.drasano.kingdoms.permission.C2D_MESSAGE";
    }
}
