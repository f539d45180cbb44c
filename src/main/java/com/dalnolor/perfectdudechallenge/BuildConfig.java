package com.dalnolor.perfectdudechallenge;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
