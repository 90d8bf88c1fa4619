package com.drasano.kingdoms;

public final class Manifest {
  public static final class permission {
    /**
     * Same permission string as the constant in com.privolin.drasano.sdk.Manifest.
     */
    public static final String C2D_MESSAGE = "com.drasano.kingdoms.permission.C2D_MESSAGE";
  }
}
