// Stand-in for Play Core's AppUpdateType (needs the Play Store on a device): see README.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
