/*
 * Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig (Huawei's push SDK is only on Huawei's own
 * repository and can't be had here). It answers the one setting the app reads, "client/app_id", with a value
 * the stand-in makes from the package name; any other path gives null.
 */
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String path) {
        if ("client/app_id".equals(path)) {
            return "stand-in-" + context.getPackageName();
        }
        return null;
    }
}
