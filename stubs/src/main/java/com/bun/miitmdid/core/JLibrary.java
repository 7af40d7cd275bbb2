// Stand-in for the device vendor's advertising-id service (a device service, served by no
// registry): loading its library, which MdidSdkHelper needs first.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    static boolean loaded;

    public static void InitEntry(Context context) {
        // Only sets the flag InitSdk reads.
        loaded = true;
    }
}
