/*
 * Decides whether the AZS host is usable from this app and shows a dialog when it is not.
 * checkVersion first looks for the AZS system feature, then resolves both the AZS package and this
 * app's own package, and finally compares the host's versionCode with the major and minor numbers
 * compiled into this class, giving a VERSION_STATUS code. popupVersionResult turns three of those
 * codes into a non-cancelable dialog whose buttons report back through OnDialogEventListener. Its
 * strings come from the AZS package when that package carries a non-empty "vc_version" string, and
 * from this app's resources otherwise. getSNSPackage and getCFSPackage pick a package to talk to,
 * and the update methods build store intents. All members are static, and the only mutable field
 * is the deprecated dialog flag that accessPreferences loads and saves.
 */
package com.teltario.azs.version.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class VersionChecker {
	/**
	 * Each button callback receives the same versionState the dialog was shown for, not a button
	 * code.
	 */
	public interface OnDialogEventListener {
		void onPositiveClick(int versionState);
		void onNagativeClick(int versionState);
	}
	/**
	 * DEVICE_NOT_SUPPORT means the AZS feature is absent. APK_NOT_FOUND means the feature exists
	 * but the host or client package could not be resolved; it is also returned for a null
	 * context.
	 */
	public static class VERSION_STATUS {
		public static final int APK_NOT_FOUND = 0;
		public static final int MATCH = 1;
		public static final int COMPATABLE = 2;
		public static final int CLIENT_NOT_SUPPORT = 3;
		public static final int SERVER_NOT_SUPPORT = 4;
		public static final int DEVICE_NOT_SUPPORT = 5;
	}
	/**
	 * These client numbers are what the host's versionCode is compared against in isVersionMatch.
	 */
	private static final int MAJOR_VERSION_CODE = 2;
	private static final int MINOR_VERSION_CODE = 100;
	private static final int JAR_RELEASE_DATE = 150113; // yyMMdd
	/**
	 * Packs the version as major*1000+minor, for example 2*1000+100 = 2100. Host codes are split
	 * the same way, so minor must stay below 1000 for the split to give back the same pair.
	 */
	private static final int VERSION_CODE = (MAJOR_VERSION_CODE * 1000) + (MINOR_VERSION_CODE);
	/**
	 * Gives "2.100.0.150113" with the current constants; it appears only in debug logging.
	 */
	private static final String VERSION_NAME = String.format("%d.%d.%d.%d", MAJOR_VERSION_CODE, MINOR_VERSION_CODE, 0, JAR_RELEASE_DATE);
	
    private static final String TAG = "VersionChecker";
    /*
     * SharedPreference
     */
    private static final String VC_PREF = "azs_vc_pref";
    /**
     * These keys name values already saved on disk, so renaming one makes earlier saved values
     * unreadable.
     */
    private static final String VC_PREF_IS_DIALOG_HIDDEN_KEY = "is_dailog_hidden";
    private static final String VC_PREF_JAR_MAJOR_VERSION_CODE = "jar_major_version_code";
    /**
     * These are the two values of accessPreferences' mode argument: true reads and false writes.
     */
    private static final boolean MODE_READ = true;
    private static final boolean MODE_WRITE = false;
    /**
     * Set from preferences on a read and persisted on a write, both by accessPreferences.
     */
    @Deprecated
    private static boolean isDialogHidden = false; // true: NOT show dialog.
    
    /**
     * This name is matched against the system's available features, not against installed
     * packages.
     */
    public static final String AZS_FEATURE = "asus.software.azs";
    /**
     * The Name was changed, use {@link #AZS_FEATURE} instead.
     */
    @Deprecated
    public static final String AZCS_FEATURE = "asus.software.azs";
    
    public static final String AZS_PACKAGE = "com.teltario.server.azs";
    /**
     * The Name was changed, use {@link #AZS_PACKAGE} instead.
     */
    @Deprecated
    public static final String AZCS_PACKAGE = "com.teltario.server.azs";
    public static final String SNM_PACKAGE = "com.teltario.server.snm";
    public static final String CFS_PACKAGE = "com.teltario.service.cloudstorage";
    
    /**
     * isServiceExist looks for this same class name in both the SNM and CFS packages.
     */
    private static final String SERVICE_CLASS_NAME = "com.teltario.server.snm.SocialNetworkManagerService";
    /**
     * A package name is appended to this prefix to form a store details URI.
     */
    private static final String MARKET_HEAD = "market://details?id=";
    private static final boolean DEBUG = true;
    
    
	
    /**
     * Scans every feature the PackageManager reports and skips null entries and entries without a
     * name. A null context or an empty feature list gives false.
     */
    public static boolean isAZSFeatureExist(Context context) {
        if (context == null) return false;
        
        FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
        if(featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo feature : featureInfos) {
                if(feature != null && feature.name != null) {
                    // Matches only the AZS feature itself. The first match ends the scan.
                    if (AZS_FEATURE.equals(feature.name)) {
                        Log.d(TAG, "Got software feature = " + feature.name);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * The Name was changed, use {@link #isAZSFeatureExist} instead.
     */
    @Deprecated
    public static boolean isAZCSFeatureExist(Context context) {
        return isAZSFeatureExist(context);
    }
    
	/**
	 * The state starts at DEVICE_NOT_SUPPORT and drops to APK_NOT_FOUND once the feature is found.
	 * It is replaced by a version comparison only when both package lookups succeed.
	 */
	public static int checkVersion(Context context) {
		if (context == null) return VERSION_STATUS.APK_NOT_FOUND;
		
		int versionState = VERSION_STATUS.DEVICE_NOT_SUPPORT;
		PackageManager pm = context.getPackageManager();
        if(isAZSFeatureExist(context)) {
        	versionState = VERSION_STATUS.APK_NOT_FOUND;
            if (pm != null) {
            	PackageInfo hostPackageInfo = getPackageInfoFromPkgName(pm, AZS_PACKAGE);
            	// This app's own package is also required, so if that lookup fails the result
            	// stays APK_NOT_FOUND.
            	PackageInfo clientPackageInfo = getPackageInfoFromPkgName(pm, context.getPackageName());
                if (hostPackageInfo != null && clientPackageInfo != null) {
                	versionState = isVersionMatch(hostPackageInfo);
                }
            }
        }
		return versionState;
	}
	
	/**
	 * Shows the dialog without a listener and discards the returned state.
	 */
	public static void checkVersionAndPopupDialog(Context context) {
		int versionState = checkVersion(context);
	    popupVersionResult(context, versionState);
	}
	/**
	 * Check whether version is matched, and process listener for dialog event.
	 * Note: Return value is different from 'onDialogEventListener'.
	 * @param context
	 * @param onDialogEventListener
	 * @return VERSION_STATUS.APK_NOT_FOUND, MATCH, COMPATABLE, CLIENT_NOT_SUPPORT, SERVER_NOT_SUPPORT, DEVICE_NOT_SUPPORT
	 */
	public static int checkVersionAndPopupDialog(Context context, OnDialogEventListener onDialogEventListener) {
		int versionState = checkVersion(context);
	    return popupVersionResult(context, versionState, onDialogEventListener);
	}
    
    /**
     * Uses flags 0, so only basic package fields are filled. Returns null when pm is null or the
     * package is not installed; the exception is printed, not rethrown.
     */
    private static PackageInfo getPackageInfoFromPkgName(PackageManager pm, String packageName) {
        PackageInfo pi = null;
        if(pm != null) {
	        try {
	            pi = pm.getPackageInfo(packageName, 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
        }
        return pi;
    }
    
    /**
     * Splits the host code by integer division. For example, 2105 gives major 2 and minor 105,
     * which against client 2/100 returns COMPATABLE. A code of 3000 gives major 3 and returns
     * CLIENT_NOT_SUPPORT, and 1999 gives major 1 and returns SERVER_NOT_SUPPORT.
     */
    private static int isVersionMatch(PackageInfo host) {
		int hostMajorCode;
		int hostMinorCode;
		int hostCode = host.versionCode;
		
		hostMajorCode = hostCode / 1000;
		hostMinorCode = hostCode - (1000 * hostMajorCode);
		
        // TODO: Version code rule, make sure compatible with JAR
		int clientMajorCode = MAJOR_VERSION_CODE;
		int clientMinorCode = MINOR_VERSION_CODE;
		
		if (DEBUG) {
			Log.d(TAG, "AZS package = " + host.packageName + ", versionName = " + host.versionName + ", versionCode = " + hostCode + ", MajorCode = " + hostMajorCode + ", MinorCode = " + hostMinorCode);
			Log.d(TAG, "Client version code = " + VERSION_CODE);
			Log.d(TAG, "Client version name = " + VERSION_NAME);
		}
		
		if (hostMajorCode > clientMajorCode) return VERSION_STATUS.CLIENT_NOT_SUPPORT;
		if (clientMajorCode > hostMajorCode) return VERSION_STATUS.SERVER_NOT_SUPPORT;
		
		// After the two unequal cases the majors must be equal, so the final return is reached
		// only to satisfy the compiler.
		if (clientMajorCode == hostMajorCode) {
			if (hostMinorCode == clientMinorCode) return VERSION_STATUS.MATCH;
			return VERSION_STATUS.COMPATABLE;
		}
        return VERSION_STATUS.APK_NOT_FOUND;
	}
	
	public static int popupVersionResult(Context context, int versionState) {
	    return popupVersionResult(context, versionState, null);
	}
	/**
	 * Popup dialog and process listener for dialog event.
	 * Note: Return value is different from 'onDialogEventListener'.
	 * @param context
	 * @param versionState The value returned whether check version is matched or mismatched, and different from parameter of event listener.
	 * @param onDialogEventListener
	 * @return VERSION_STATUS.APK_NOT_FOUND, MATCH, COMPATABLE, CLIENT_NOT_SUPPORT, SERVER_NOT_SUPPORT, DEVICE_NOT_SUPPORT
	 */
	public static int popupVersionResult(Context context, final int versionState, final OnDialogEventListener onDialogEventListener) {
	    // Returns 0, which is the value of APK_NOT_FOUND, without showing anything when the
	    // context is null or is not an Activity, because an AlertDialog is built from this
	    // context.
	    if (context == null) return 0;
	    if (!(context instanceof Activity)) {
	        Log.d(TAG, "Wrong context: Activity context is required.");
	        return 0;
	    }
	    
	    Resources localRes = context.getResources();
        // The app label, from labelRes or a literal label, fills the %s in the update messages.
        String clientAppName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // This is null when AZS is not installed or lacks a non-empty "vc_version" string, and
        // then every string falls back to this app's resources.
        Resources azsRes = getAZSResources(context);
        String title = null;
        String message = null;
        // MATCH, COMPATABLE, DEVICE_NOT_SUPPORT and any unknown value leave title and message
        // null, and the check below shows no dialog for them.
        switch (versionState) {
        case VERSION_STATUS.APK_NOT_FOUND:
            title = getStringFromRes(localRes, azsRes, "alert_title", R.string.alert_title);
            message = getStringFromRes(localRes, azsRes, "alert_msg_not_found", R.string.alert_msg_not_found);
            break;
        case VERSION_STATUS.CLIENT_NOT_SUPPORT:
            title = getStringFromRes(localRes, azsRes, "alert_title_update", R.string.alert_title_update);
            // The AZS or local format string is expected to hold one %s, which is filled with this
            // app's label.
            message = String.format(getStringFromRes(localRes, azsRes, "alert_msg_client_update", R.string.alert_msg_client_update), clientAppName);
            break;
        case VERSION_STATUS.SERVER_NOT_SUPPORT:
            title = getStringFromRes(localRes, azsRes, "alert_title_update", R.string.alert_title_update);
            message = String.format(getStringFromRes(localRes, azsRes, "alert_msg_azs_update", R.string.alert_msg_azs_update), clientAppName);
            break;
        default:
            break;
        }
        
        // Only these three states show a dialog. The method returns versionState whether or not a
        // dialog appears, and does not wait for a button press.
        if (versionState == VERSION_STATUS.APK_NOT_FOUND
                || versionState == VERSION_STATUS.CLIENT_NOT_SUPPORT
                || versionState == VERSION_STATUS.SERVER_NOT_SUPPORT) {
            // One listener serves both buttons and tells them apart by the which argument; without
            // a listener, a press simply closes the dialog.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (onDialogEventListener != null) onDialogEventListener.onPositiveClick(versionState);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onDialogEventListener != null) onDialogEventListener.onNagativeClick(versionState);
                        break;
                    default:
                        break;
                    }
                }
            };
            // The layout and view id come from this library's own resources, never from AZS. If
            // inflation yields null, no dialog is shown.
            View view = View.inflate(context, R.layout.azs_vc_dialog, null);
            if (view != null) {
                TextView tv = (TextView) view.findViewById(R.id.tv);
                if (tv != null) tv.setText(message);
                
                // setCancelable(false) stops the back key from dismissing the dialog, so a button
                // press is the only way to close it.
                new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setCancelable(false)
                .show();
            }
        }

		return versionState;
	}
	
	/**
	 * AZS wins whenever the feature exists, even if the SNM service is also installed. Returns
	 * null when neither applies.
	 */
	public static String getSNSPackage(Context context) {
	    if (isAZSFeatureExist(context)) return AZS_PACKAGE;
	    if (isServiceExist(context, SNM_PACKAGE)) return SNM_PACKAGE;
	    return null;
	}
	/**
	 * Uses the same order as getSNSPackage, with the CFS package as the fallback.
	 */
	public static String getCFSPackage(Context context) {
	    if (isAZSFeatureExist(context)) return AZS_PACKAGE;
	    if (isServiceExist(context, CFS_PACKAGE)) return CFS_PACKAGE;
        return null;
	}
	/**
	 * Checks for the service class named by SERVICE_CLASS_NAME inside the given package. The
	 * package's enabled setting must also allow it.
	 */
	private static boolean isServiceExist(Context context, String pkg) {
	    if (pkg == null || context == null) return false;
	    
	    try {
	        // The package is taken from the caller, but the class name is fixed, so each candidate
	        // package must ship that exact service class.
	        ComponentName compName = new ComponentName(pkg, SERVICE_CLASS_NAME);
            // Throws NameNotFoundException when the component is absent, which is caught below and
            // ends in false.
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(compName, PackageManager.GET_META_DATA);
            
            if (serviceInfo != null 
                    && isEnable(context.getPackageManager()
                                     .getApplicationEnabledSetting(pkg)))
                    return true;
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
	    return false;
	}
	/**
	 * DEFAULT, meaning no override has been set, counts as enabled. Any state not listed falls
	 * through to false.
	 */
	private static boolean isEnable(int state) {
        switch (state) {
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            return false;
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            return false;
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            return false;
        case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            return true;
        case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            return true;
        }
	    return false;
	}
	
	/**
	 * Java string concatenation turns a null packageName into the text "null" in the URI.
	 */
	public static Intent getClientUpdateIntent(String packageName) {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(MARKET_HEAD + packageName));
	    return intent;
	}
	public static Intent getAZSUpdateIntent() {
	    Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MARKET_HEAD + AZS_PACKAGE));
        return intent;
	}
	public static String getAZSPackageName(){
		return AZS_PACKAGE;	
	}
	/**
	 * Returns the AZS resources only when they resolve a non-empty "vc_version" string. Otherwise
	 * it returns null, and callers then use local strings.
	 */
	private static Resources getAZSResources(Context context) {
	    Resources res = null;
        PackageManager pm = context.getPackageManager();
	    try {
	        res = pm.getResourcesForApplication(AZS_PACKAGE);
	        if (res == null) return null;
	        
            int versionId = getAZSStringId(res, "vc_version");
            // getAZSStringId returns 0 when the name is not found, so a value of 0 or below means
            // the string is missing.
            if (versionId <= 0) return null;
            
            String vcString = res.getString(versionId);
            if (vcString == null || vcString.length() <= 0) return null;
            
            return res;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "AZS not found.");
        }
        return null;
	}
	
	/**
	 * Tries the AZS string found by name first, then the local resource id. It returns null only
	 * when both Resources are null, and returns "NONE" if the local lookup yields null.
	 */
	private static String getStringFromRes(Resources localRes, Resources azsRes, String name, int id) {
	    if (azsRes == null) {
	        Log.w(TAG, "AZS Resources not found, use local Recources");
	        if (localRes == null) {
	            Log.e(TAG, "local Recources not found.");
	            return null;
	        }
	    }
	    if (name != null) {
	        // When azsRes is null this gives 0, so the AZS branch is skipped.
	        int azsId = getAZSStringId(azsRes, name);
	        if (azsId > 0) {
	            String azsString = azsRes.getString(azsId);
	            if (azsString != null) return azsString;
	        }
	    }
	        
	    String localString = localRes.getString(id);
	    if (localString != null) return localString;
	    return "NONE";
	}
	
    /**
     * Looks the name up as a "string" resource in the AZS package namespace; 0 means not found.
     */
    private static int getAZSStringId(Resources res, String name) {
        if (res == null || name == null) return 0;
        
        return res.getIdentifier(name, "string", AZS_PACKAGE);
    }
    
    @Deprecated
    private static void accessPreferences(Context context, boolean mode) {
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(VC_PREF, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (mode) {
                // A stored flag only counts if it was written under the same major version.
                int majorVersionCode = sharedPreferences.getInt(VC_PREF_JAR_MAJOR_VERSION_CODE, MAJOR_VERSION_CODE);
                if (majorVersionCode == MAJOR_VERSION_CODE) {
                    isDialogHidden = sharedPreferences.getBoolean(VC_PREF_IS_DIALOG_HIDDEN_KEY, false);
                } else {
                    isDialogHidden = false;
                }
                if (DEBUG)
                    Log.d(TAG, "accessPreferences(READ) - majorVersionCode = " + majorVersionCode + ", isDialogHidden = " + isDialogHidden);
            } else {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(VC_PREF_IS_DIALOG_HIDDEN_KEY, isDialogHidden);
                // Remember the major number when stored data.
                editor.putInt(VC_PREF_JAR_MAJOR_VERSION_CODE, MAJOR_VERSION_CODE);
                // commit writes synchronously before returning, so the flag and the major number
                // are stored together.
                editor.commit();
                
                if (DEBUG)
                    Log.d(TAG, "accessPreferences(WRITE) - majorVersionCode = " + MAJOR_VERSION_CODE + ", isDialogHidden = " + isDialogHidden);
            }
        }
    }
}
