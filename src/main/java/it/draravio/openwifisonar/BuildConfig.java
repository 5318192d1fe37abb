package it.draravio.openwifisonar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
