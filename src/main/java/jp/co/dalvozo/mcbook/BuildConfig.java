package jp.co.dalvozo.mcbook;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
