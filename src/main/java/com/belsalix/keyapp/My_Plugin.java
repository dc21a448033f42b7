/*
 * Checks whether a subscription stored by a separate key app is still current and, if it is not,
 * asks the user to open or install that app. The expiry is read from the key app's
 * SharedPreferences through a package context created for that app, parsed as epoch milliseconds
 * and compared with the current time. unityValidateSubscription is the entry point: it returns
 * true for a future expiry, otherwise it shows one of two dialogs whose button calls launchApp.
 * launchApp starts the key app or a store page, then kills the current process. Small helpers
 * cover backup requests, locale, launch arguments and install time.
 */
package com.belsalix.keyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

public class My_Plugin {
	/**
	 * Created from the application context on the first backup call and reused after that.
	 */
	static BackupManager backupManager;

	public static void backup(Activity activity) {
		Context context = activity.getApplicationContext();
		if (backupManager == null) {
			backupManager = new BackupManager(context);
		}
		backupManager.dataChanged();
	}

	public static final String PREFS_NAME = "com.belsalix.keyapp";

	/**
	 * True only when the stored expiry is strictly later than now; a missing or unparsable value
	 * becomes 0, so it counts as expired.
	 */
	public static boolean hasValidSubscription(Activity activity) {
		return getExpiry(activity) > getEpochTime();
	}

	/**
	 * Counts a package as installed only if it has a launch intent, so an installed package with
	 * no launchable activity returns false.
	 */
	public static boolean isAppInstalled(Activity activity, String packageName) {
		Context context = activity.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		return (intent != null);
	}

	public static String deviceLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * Returns false as soon as a dialog is shown, before the user responds; the result is true
	 * only for a valid subscription.
	 */
	public static boolean unityValidateSubscription(
			final Activity activityReference, final String unityPackageName) {

		if (hasValidSubscription(activityReference)) {
			return true;
		} else if (!isAppInstalled(activityReference,
				"com.belsalix.keyapp")) {
			// Key app has no launch intent: the button calls launchApp with an empty argument,
			// which leads to the store page.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityReference);
			builder.setTitle(R.string.NO_EL_KEY_ERROR_HEADER)
					.setMessage(R.string.NO_EL_KEY_ERROR_MESSAGE)
					.setPositiveButton(R.string.NO_EL_KEY_ERROR_BUTTON,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									launchApp(
											activityReference,
											"com.belsalix.keyapp",
											"");
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}

					});

			builder.create();
			builder.show();

		} else {
			Context context = activityReference.getApplicationContext();
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage("com.belsalix.keyapp");

			// Key app is present but the subscription has expired: the button opens it and passes
			// unityPackageName as EXTRA_TEXT, the extra that getArgument reads.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activityReference);
			builder.setTitle(R.string.NO_SUBSCRIPTION_ERROR_HEADER)
					.setMessage(R.string.NO_SUBSCRIPTION_ERROR)
					.setPositiveButton(R.string.NO_SUBSCRIPTION_BUTTON,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									launchApp(
											activityReference,
											"com.belsalix.keyapp",
											unityPackageName);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}

					});

			builder.create();
			builder.show();

		}
		return false;
	}

	/**
	 * An empty string or the "Error: ..." text from getPreferenceString fails to parse; the
	 * exception is caught and expiry stays 0, while "5000" would give 5000.
	 */
	public static long getExpiry(Activity activity) {
		// get subscription expiration timestamp with PREFS_NAME
		long expiry = 0L;
		try {
			expiry = Long.parseLong(getPreferenceString(activity, "key"));
		} catch (NumberFormatException e) {
			System.out.println("NumberFormatException: " + e.getMessage());
		}
		return expiry;
	}

	public static void finish(Activity activity) {
		activity.finish();
	}

	public static void launchApp(Activity activity, String packageName, String arg) {
		Context context = activity.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);

		if (intent == null) {
			String referrerValue = activity.getApplicationContext()
					.getPackageName();
			// Checks run in order and the first case-sensitive match wins; a package name that
			// matches none is used unchanged as the referrer.
			if (referrerValue.contains("keyapp")) {
				referrerValue = "explorers-pass-app";
			} else if (referrerValue.contains("Homes")) {
				referrerValue = "EL03-homes-app";
			} else if (referrerValue.contains("machines")) {
				referrerValue = "EL04-simple-machines-app";
			} else if (referrerValue.contains("Earth")) {
				referrerValue = "EL05-earth-app";
			} else if (referrerValue.contains("weather")) {
				referrerValue = "EL06-weather-app";
			} else if (referrerValue.contains("Skyscrapers")) {
				referrerValue = "EL07-skyscrapers-app";
			} else if (referrerValue.contains("HumanBody")) {
				referrerValue = "EL01-the-human-body-app";
			}

			String url = "market://details?id=" + packageName + "&referrer=utm_source%3D" + referrerValue + "%26utm_medium%3Dpop-up";
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			System.out.println("URL: " + url);

		}
		// NEW_TASK is needed because the intent is started from the application context rather
		// than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_TEXT, arg);
		context.startActivity(intent);

		// Ends this process right after starting the other app, so nothing after the launchApp
		// call runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Returns null when the launching intent carries no EXTRA_TEXT.
	 */
	public static String getArgument(Activity activity) {

		Intent intent = activity.getIntent();
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * A missing key gives "", and a missing package gives text starting with "Error: " instead of
	 * an exception.
	 */
	public static String getPreferenceString(Activity activity, String key) {
		Context context = activity.getApplicationContext();
		try {
			Context sharedContext = getSharedContext(activity);
			SharedPreferences pref = sharedContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return pref.getString(key, "");
		} catch (NameNotFoundException e) {
			return "Error: " + e.toString();
		}
	}

	/**
	 * Builds a context for the package named PREFS_NAME, so preferences come from that package's
	 * files rather than this app's; it throws if that package is not installed.
	 */
	static Context getSharedContext(Activity context) throws NameNotFoundException {
		return context.getApplicationContext().createPackageContext(PREFS_NAME, Context.CONTEXT_INCLUDE_CODE);
	}

	public static void initSharedPreferencesBackup() {
		}

	public static long getEpochTime() {
		// get current time as UTC (1970-01-01T00:00:00Z == 0)
		return System.currentTimeMillis(); // Epoch in millis
	}

	/**
	 * Uses the recorded first install time and falls back to the APK file's modification time;
	 * returns null if both fail.
	 */
	public static Date getInstallTime(PackageManager pm, String packageName) {
		return firstNonNull(installTimeFromPackageManager(pm, packageName),
				apkUpdateTime(pm, packageName));
	}
	private static Date apkUpdateTime(PackageManager pm, String packageName) {
		Date d = null;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			// sourceDir is the APK path, so this reports when that file was last written.
			File sourceFile = new File(ai.sourceDir);
			if (sourceFile.exists()) {
				d = new Date(sourceFile.lastModified());
			}
		} catch (NameNotFoundException ignored) {
		}
		return d;
	}
	private static Date installTimeFromPackageManager(PackageManager pm, String packageName) {
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			// The field is read by reflection, and every lookup or access failure is swallowed so
			// that null lets getInstallTime fall back.
			Field firstInstallTimeField = PackageInfo.class.getField("firstInstallTime");
			long timestamp = firstInstallTimeField.getLong(packageInfo);

			return new Date(timestamp);
		} catch (NameNotFoundException ignore) {
		} catch (IllegalAccessException ignore) {
		} catch (NoSuchFieldException ignore) {
		} catch (IllegalArgumentException ignore) {
		} catch (SecurityException ignore) {
		}
		return null;
	}

	/**
	 * Returns the first non-null argument in order, or null if all are null or none are given.
	 */
	private static Date firstNonNull(Date... dates) {
		for (Date date : dates) {
			if (date != null) {
				return date;
			}
		}
		return null;
	}

}
