// Stand-in for the device vendor's advertising-id service (a device service, served by no
// registry): the device's id here is its Settings.Secure.ANDROID_ID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class MdidSdkHelper {
    /** InitEntry was not called first. */
    public static final int ERROR_NOT_LOADED = 1;
    /** The device has no id to give. */
    public static final int ERROR_NO_ID = 2;

    public static int InitSdk(Context context, boolean isLogEnabled, IIdentifierListener listener) {
        final String id = JLibrary.loaded
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        if (TextUtils.isEmpty(id)) {
            listener.OnSupport(false, null);
            return JLibrary.loaded ? ERROR_NO_ID : ERROR_NOT_LOADED;
        }
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return id;
            }
        });
        return 0;
    }
}
