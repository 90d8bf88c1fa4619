package com.privolin.drasano.sdk;

public final class Manifest {
  public static final class permission {
    /**
     * Holds the same permission name as the Manifest class in com.drasano.kingdoms.
     */
    public static final String C2D_MESSAGE = "com.drasano.kingdoms.permission.C2D_MESSAGE";
  }
}
