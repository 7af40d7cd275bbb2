/*
 * Checks OAIDGetter against Robolectric's settings, telephony and permission shadows. GetOAID
 * sends the device id to the target named by Init, logged under the Unity tag as
 * target.method(value). GetIMEICode reads the phone id only when READ_PHONE_STATE is granted, and
 * uses the older device-id call below API 26.
 */
package com.sdk.oaidgetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OAIDGetterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String unityMessages() {
        // All messages under the tag, joined by newlines, so contains finds a single one and an
        // empty string means none were sent.
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void initThenGetOaidSendsDeviceIdToUnityTarget() {
        // The value GetOAID is expected to forward is taken from ANDROID_ID here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        OAIDGetter getter = new OAIDGetter();
        getter.Init(app, "OaidReceiver", "OnOaid");
        getter.GetOAID(app);
        assertTrue(unityMessages(), unityMessages().contains("OaidReceiver.OnOaid(a1b2c3)"));

        // The target is shared: the latest Init names it for every instance.
        new OAIDGetter().Init(app, "Other", "OnId");
        getter.GetOAID(app);
        assertTrue(unityMessages(), unityMessages().contains("Other.OnId(a1b2c3)"));
    }

    @Test
    public void getOaidSendsNothingWhenIdUnsupported() {
        OAIDGetter getter = new OAIDGetter();
        getter.Init(app, "OaidReceiver", "OnOaid");
        getter.GetOAID(app);
        // With no ANDROID_ID stored, nothing is logged under the tag at all.
        assertEquals("", unityMessages());
    }

    @Test
    public void getImeiCodeNeedsReadPhoneState() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        OAIDGetter getter = new OAIDGetter();
        // Without the permission the IMEI is not read, and the result is an empty string rather
        // than null.
        assertEquals("", getter.GetIMEICode(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("356938035643809", getter.GetIMEICode(app));
    }

    @Test
    public void getImeiCodeUsesDeviceIdBeforeApi26() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setImei("356938035643809");
        shadowOf(tm).setDeviceId("358240051111110");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // SDK_INT is forced to 25, below 26, so the device id 358240051111110 is returned instead
        // of the IMEI. Both ids are set so the two paths give different answers.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        assertEquals("358240051111110", new OAIDGetter().GetIMEICode(app));
    }
}
