package org.cocos2dx.scr888ma;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
