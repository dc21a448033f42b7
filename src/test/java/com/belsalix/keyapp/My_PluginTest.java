/*
 * Tests the plug-in's static helpers under Robolectric. The subscription gate is checked three
 * ways: without the key app, with the key app but no valid key, and with a key holding a future
 * time in milliseconds. Launch, argument, install-check, locale, backup, install-time and finish
 * helpers are checked separately. installApp registers a package and its launcher entry in the
 * shadow package manager, and writeKey stores a key in the key app's preferences. When the gate
 * shows a dialog, pressDialogButton checks its texts, clicks the button, drains the main looper
 * and returns the next started intent.
 */
package com.belsalix.keyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class My_PluginTest {
	/**
	 * Whether this package is installed decides which dialog the gate shows, and its shared
	 * preferences hold the key.
	 */
	private static final String KEY_APP = "com.belsalix.keyapp";
	private static final String OTHER_APP = "com.belsalix.other";
	/**
	 * A fixed first-install time lets installTimeIsFirstInstallTimeOrNull compare an exact Date.
	 */
	private static final long INSTALLED_AT = 1700000000000L;

	/**
	 * Each installed package gets a fresh folder as its data directory, and the rule deletes these
	 * after every test.
	 */
	@Rule
	public TemporaryFolder dataDirs = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test method, so every test gets a fresh activity and
	 * package manager.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final PackageManager packageManager = activity.getPackageManager();

	// Installs a package with a launcher entry, as a device has it.
	private void installApp(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.firstInstallTime = INSTALLED_AT;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.dataDir = dataDirs.newFolder().getPath();
		info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
		shadowOf(packageManager).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".MainActivity";
		// The entry matches only a main/launcher intent restricted to this package, so a launch
		// intent for it resolves to its MainActivity.
		shadowOf(packageManager).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	private void writeKey(String key) throws Exception {
		// commit writes synchronously, so the gate reads the new key on the very next call.
		activity.createPackageContext(KEY_APP, 0)
				.getSharedPreferences(My_Plugin.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("key", key).commit();
	}

	// Checks the dialog that the gate shows, presses its button and gives the intent that started.
	private Intent pressDialogButton(int header, int message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(header), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs main-thread work queued by the click before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return startedActivity();
	}

	private Intent startedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static boolean processEnded() {
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	@Test
	public void gateWithoutKeyAppOffersItsStorePage() {
		// No key app is installed, so the gate refuses and shows the store dialog.
		assertFalse(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));

		Intent started = pressDialogButton(R.string.NO_EL_KEY_ERROR_HEADER, R.string.NO_EL_KEY_ERROR_MESSAGE,
				R.string.NO_EL_KEY_ERROR_BUTTON);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The referrer is URL-encoded: %3D stands for '=' and %26 for '&' inside the referrer
		// value.
		assertEquals("market://details?id=com.belsalix.keyapp&referrer=utm_source%3DEL01-the-human-body-app"
				+ "%26utm_medium%3Dpop-up", started.getDataString());
		// Pressing the button also ends the process, not just the dialog.
		assertTrue(processEnded());
	}

	@Test
	public void gateWithKeyAppButNoKeyOpensKeyAppWithGamePackage() throws Exception {
		installApp(KEY_APP);

		assertFalse(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));

		Intent started = pressDialogButton(R.string.NO_SUBSCRIPTION_ERROR_HEADER, R.string.NO_SUBSCRIPTION_ERROR,
				R.string.NO_SUBSCRIPTION_BUTTON);
		assertEquals(KEY_APP, started.getComponent().getPackageName());
		// The extra is this fixed package name, not the package argument passed to the gate.
		assertEquals("com.belsalix.TheHumanBodyFull", started.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(processEnded());
	}

	@Test
	public void gatePassesFutureKeyWithoutDialog() throws Exception {
		installApp(KEY_APP);
		// 86400000 ms is one day, so the key expires a day from now.
		writeKey(String.valueOf(System.currentTimeMillis() + 86400000L));

		assertTrue(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void gateRefusesPastOrUnreadableKey() throws Exception {
		installApp(KEY_APP);
		// A time one second in the past counts as expired.
		writeKey(String.valueOf(System.currentTimeMillis() - 1000L));
		assertFalse(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));

		// A value that is not a number is refused with false rather than an exception.
		writeKey("forever");
		assertFalse(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));
	}

	@Test
	public void launchAppStartsInstalledAppWithArgument() throws Exception {
		installApp(OTHER_APP);

		// OTHER_APP has a launcher entry from installApp, so the launch resolves to its
		// MainActivity.
		My_Plugin.launchApp(activity, OTHER_APP, "chapter-2");

		Intent started = startedActivity();
		assertEquals(OTHER_APP, started.getComponent().getPackageName());
		assertEquals("chapter-2", started.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(processEnded());
	}

	@Test
	public void getArgumentGivesTheOpeningExtraOrNull() {
		Activity opened = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra(Intent.EXTRA_TEXT, "from-key-app")).setup().get();

		assertEquals("from-key-app", My_Plugin.getArgument(opened));
		// The plain activity was built without extras, so no argument is found.
		assertNull(My_Plugin.getArgument(activity));
	}

	@Test
	public void isAppInstalledOnlyForPackagesWithLaunchEntry() throws Exception {
		installApp(OTHER_APP);

		assertTrue(My_Plugin.isAppInstalled(activity, OTHER_APP));
		// This package was never installed and has no launcher entry.
		assertFalse(My_Plugin.isAppInstalled(activity, "com.belsalix.absent"));
	}

	@Test
	public void deviceLanguageFollowsDefaultLocale() {
		// The default locale is global to the JVM, so it is restored in finally to keep other
		// tests unaffected.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.CANADA_FRENCH);
			// The expected value is Locale.toString's language_COUNTRY form.
			assertEquals("fr_CA", My_Plugin.deviceLanguage());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void backupReportsEachDataChange() {
		My_Plugin.backup(activity);
		My_Plugin.backup(activity);

		// Two calls give a count of two: each call reports a change, with no merging of repeats.
		assertEquals(2, shadowOf(My_Plugin.backupManager).getDataChangedCount());
	}

	@Test
	public void installTimeIsFirstInstallTimeOrNull() throws Exception {
		installApp(OTHER_APP);

		assertEquals(new Date(INSTALLED_AT), My_Plugin.getInstallTime(packageManager, OTHER_APP));
		// An unknown package yields null rather than an exception.
		assertNull(My_Plugin.getInstallTime(packageManager, "com.belsalix.absent"));
	}

	@Test
	public void finishEndsTheActivity() {
		My_Plugin.finish(activity);

		// finish only marks the activity as finishing, so isFinishing is what can be checked here.
		assertTrue(activity.isFinishing());
	}
}
