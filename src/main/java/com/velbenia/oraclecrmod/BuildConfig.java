package com.velbenia.oraclecrmod;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
