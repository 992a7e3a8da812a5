/*
 * Tests VersionChecker under Robolectric. Each test first shapes the shadow package manager:
 * system features, an AZS package with a chosen version code, services owned by given packages, or
 * per-package resources. It then checks the state the checker returns, the dialog it shows, or the
 * provider package it picks. Dialogs are read back as the latest one ShadowAlertDialog saw. Button
 * presses reach a shared listener that logs each click with its state, so a test can check both
 * which button fired and which state it carried.
 */
package com.teltario.azs.version.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.TextView;
import com.teltario.azs.version.checker.VersionChecker.VERSION_STATUS;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {
    /**
     * Class name given to every service that installService registers; the provider tests vary
     * only the package that owns it.
     */
    private static final String SERVICE = "com.teltario.server.snm.SocialNetworkManagerService";

    private Activity activity;
    private ShadowPackageManager pm;
    private String appName;
    /**
     * Clicks in the order they happened, as "ok N" or "cancel N"; assertDialog clears it after
     * each state so later checks do not see earlier clicks.
     */
    private final List<String> clicks = new ArrayList<>();
    /**
     * Passed to popupVersionResult and checkVersionAndPopupDialog; each callback logs the state
     * the dialog was shown for, not a state the test supplies.
     */
    private final VersionChecker.OnDialogEventListener listener = new VersionChecker.OnDialogEventListener() {
        @Override
        public void onPositiveClick(int versionState) {
            clicks.add("ok " + versionState);
        }

        @Override
        public void onNagativeClick(int versionState) {
            clicks.add("cancel " + versionState);
        }
    };

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle up to resumed, so dialogs can be shown
        // from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The client app's label, which the update messages name.
        activity.getApplicationInfo().labelRes = android.R.string.unknownName;
        // Read through the same resource the label now points at, so expected messages need not
        // hard-code the framework string.
        appName = activity.getString(android.R.string.unknownName);
        // Shadow of the activity's own package manager, so features, packages and services added
        // here are what VersionChecker sees.
        pm = shadowOf(activity.getPackageManager());
    }

    private void addFeature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        pm.addSystemAvailableFeature(feature);
    }

    /**
     * The version-check test calls this several times, relying on each install replacing the
     * earlier AZS entry's version code.
     */
    private void installAZS(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = VersionChecker.AZS_PACKAGE;
        info.versionCode = versionCode;
        pm.installPackage(info);
    }

    private void installService(String pkg) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg;
        service.name = SERVICE;
        pm.addOrUpdateService(service);
    }

    /**
     * Also asserts that popupVersionResult returns the state it was given; for states that show
     * nothing, the dialog returned is whatever was shown earlier, or null.
     */
    private AlertDialog popup(Context context, int state) {
        assertEquals(state, VersionChecker.popupVersionResult(context, state, listener));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // The message sits in a TextView inside the dialog's custom view, so it is read by id
        // rather than from the dialog's own message.
        return ((TextView) dialog.findViewById(R.id.tv)).getText().toString();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs work queued on the main looper so click handlers have finished before the click
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The installed AZS package's own resources: its strings, given as name and value pairs. */
    private Resources azsResources(String... namesAndValues) {
        final List<String> strings = Arrays.asList(namesAndValues);
        Resources local = activity.getResources();
        // getIdentifier returns index + 1 only for a name at an even position; for example, with
        // ("vc_version", "3.0", "alert_title", "AZS title"), "alert_title" is at index 2, gives id
        // 3, and getString(3) returns "AZS title". An absent name gives indexOf -1, which is odd,
        // so the id is 0.
        return new Resources(local.getAssets(), local.getDisplayMetrics(), local.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                int index = strings.indexOf(name);
                boolean found = index % 2 == 0 && "string".equals(type) && VersionChecker.AZS_PACKAGE.equals(pkg);
                return found ? index + 1 : 0;
            }

            @Override
            public String getString(int id) {
                return strings.get(id);
            }
        };
    }

    @Test
    public void featureCheck_findsOnlyTheAZSFeature() {
        // A null context gives false rather than throwing.
        assertFalse(VersionChecker.isAZSFeatureExist(null));
        // An unrelated feature alone must not count.
        addFeature("asus.software");
        assertFalse(VersionChecker.isAZSFeatureExist(activity));
        addFeature(VersionChecker.AZS_FEATURE);
        assertTrue(VersionChecker.isAZSFeatureExist(activity));
        // The AZCS check passes on the same feature.
        assertTrue(VersionChecker.isAZCSFeatureExist(activity));
    }

    @Test
    public void versionCheck_givesEachStateByItsRule() {
        // The steps build on each other: no feature, then feature without the package, then AZS at
        // version codes 2100, 2105, 3000 and 1999, each giving its own state.
        assertEquals(VERSION_STATUS.DEVICE_NOT_SUPPORT, VersionChecker.checkVersion(activity));
        addFeature(VersionChecker.AZS_FEATURE);
        assertEquals(VERSION_STATUS.APK_NOT_FOUND, VersionChecker.checkVersion(activity));
        installAZS(2100);
        assertEquals(VERSION_STATUS.MATCH, VersionChecker.checkVersion(activity));
        installAZS(2105);
        assertEquals(VERSION_STATUS.COMPATABLE, VersionChecker.checkVersion(activity));
        installAZS(3000);
        assertEquals(VERSION_STATUS.CLIENT_NOT_SUPPORT, VersionChecker.checkVersion(activity));
        installAZS(1999);
        assertEquals(VERSION_STATUS.SERVER_NOT_SUPPORT, VersionChecker.checkVersion(activity));
        // With the client's own package gone, the result is APK_NOT_FOUND even though AZS is
        // installed.
        pm.deletePackage(activity.getPackageName());
        assertEquals(VERSION_STATUS.APK_NOT_FOUND, VersionChecker.checkVersion(activity));
    }

    @Test
    public void resultDialog_showsEachFailureAndHandsItsStateToTheButtons() {
        assertDialog(VERSION_STATUS.APK_NOT_FOUND, "AZS not found",
                "AZS is not installed on this device. Please install AZS.");
        assertDialog(VERSION_STATUS.CLIENT_NOT_SUPPORT, "Update required",
                appName + " needs an update to work with AZS. Please update the app.");
        assertDialog(VERSION_STATUS.SERVER_NOT_SUPPORT, "Update required",
                "AZS needs an update to work with " + appName + ". Please update AZS.");
        // With no label resource, the app name comes from nonLocalizedLabel instead.
        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = "Literal App";
        assertEquals("Literal App needs an update to work with AZS. Please update the app.",
                message(popup(activity, VERSION_STATUS.CLIENT_NOT_SUPPORT)));
    }

    /**
     * Checks one failure state: the dialog shows, cannot be cancelled, has the given texts, and
     * both the positive button and the negative button of a second dialog report that state.
     */
    private void assertDialog(int state, String title, String message) {
        AlertDialog dialog = popup(activity, state);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(title, title(dialog));
        assertEquals(message, message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        click(popup(activity, state), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("ok " + state, "cancel " + state), clicks);
        clicks.clear();
    }

    @Test
    public void resultDialog_showsNothingForGoodStatesOrWithoutAnActivity() {
        // These states must still return themselves but show no dialog.
        popup(activity, VERSION_STATUS.MATCH);
        popup(activity, VERSION_STATUS.COMPATABLE);
        popup(activity, VERSION_STATUS.DEVICE_NOT_SUPPORT);
        // An application context is not an Activity, so this overload without a listener returns 0
        // and shows nothing; null does the same.
        assertEquals(0, VersionChecker.popupVersionResult(activity.getApplicationContext(), VERSION_STATUS.CLIENT_NOT_SUPPORT));
        assertEquals(0, VersionChecker.popupVersionResult(null, VERSION_STATUS.CLIENT_NOT_SUPPORT));
        // Null proves no dialog was shown at any point in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resultDialog_takesAZSStringsOnlyWhenAZSDefinesItsVersion() {
        installAZS(3000);
        // AZS resources without "vc_version": the dialog keeps the client's own title.
        ShadowPackageManager.resources.put(VersionChecker.AZS_PACKAGE,
                azsResources("alert_title", "AZS title", "alert_msg_not_found", "AZS message"));
        AlertDialog dialog = popup(activity, VERSION_STATUS.APK_NOT_FOUND);
        assertEquals("AZS not found", title(dialog));

        // Adding "vc_version" makes the checker take the title and message from AZS's resources.
        ShadowPackageManager.resources.put(VersionChecker.AZS_PACKAGE,
                azsResources("vc_version", "3.0", "alert_title", "AZS title", "alert_msg_not_found", "AZS message"));
        dialog = popup(activity, VERSION_STATUS.APK_NOT_FOUND);
        assertEquals("AZS title", title(dialog));
        assertEquals("AZS message", message(dialog));
    }

    @Test
    public void checkAndShow_showsTheCheckedState() {
        addFeature(VersionChecker.AZS_FEATURE);
        // Overload without a listener; the test only checks that the dialog appeared.
        VersionChecker.checkVersionAndPopupDialog(activity);
        assertEquals("AZS not found", title(ShadowAlertDialog.getLatestAlertDialog()));

        installAZS(3000);
        // This overload returns the state it found and wires the listener to the dialog's buttons.
        assertEquals(VERSION_STATUS.CLIENT_NOT_SUPPORT, VersionChecker.checkVersionAndPopupDialog(activity, listener));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("ok " + VERSION_STATUS.CLIENT_NOT_SUPPORT), clicks);
    }

    @Test
    public void socialNetworkProvider_prefersAZSThenAnEnabledSNMService() {
        // With no feature and no service, there is no provider.
        assertNull(VersionChecker.getSNSPackage(activity));
        installService(VersionChecker.SNM_PACKAGE);
        assertEquals(VersionChecker.SNM_PACKAGE, VersionChecker.getSNSPackage(activity));
        // Disabling the SNM package removes it as a provider even though its service stays
        // registered.
        activity.getPackageManager().setApplicationEnabledSetting(VersionChecker.SNM_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        assertNull(VersionChecker.getSNSPackage(activity));
        // The AZS feature alone, with no AZS package installed, makes AZS the provider.
        addFeature(VersionChecker.AZS_FEATURE);
        assertEquals(VersionChecker.AZS_PACKAGE, VersionChecker.getSNSPackage(activity));
    }

    @Test
    public void cloudStorageProvider_prefersAZSThenTheCFSService() {
        // An SNM service does not count as a cloud storage provider.
        installService(VersionChecker.SNM_PACKAGE);
        assertNull(VersionChecker.getCFSPackage(activity));
        installService(VersionChecker.CFS_PACKAGE);
        assertEquals(VersionChecker.CFS_PACKAGE, VersionChecker.getCFSPackage(activity));
        addFeature(VersionChecker.AZS_FEATURE);
        assertEquals(VersionChecker.AZS_PACKAGE, VersionChecker.getCFSPackage(activity));
    }

    @Test
    public void updateIntents_openTheStorePages() {
        Intent client = VersionChecker.getClientUpdateIntent("com.example.client");
        assertEquals(Intent.ACTION_VIEW, client.getAction());
        assertEquals("market://details?id=com.example.client", client.getDataString());
        Intent azs = VersionChecker.getAZSUpdateIntent();
        assertEquals(Intent.ACTION_VIEW, azs.getAction());
        assertEquals("market://details?id=" + VersionChecker.getAZSPackageName(), azs.getDataString());
    }
}
