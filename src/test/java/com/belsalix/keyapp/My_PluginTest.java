package com.belsalix.keyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class My_PluginTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void gateWithoutKeyAppOffersItsStorePage() {
		assertFalse(My_Plugin.unityValidateSubscription(activity, activity.getPackageName()));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.NO_EL_KEY_ERROR_HEADER), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.NO_EL_KEY_ERROR_MESSAGE), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.NO_EL_KEY_ERROR_BUTTON),
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.belsalix.keyapp&referrer=utm_source%3DEL01-the-human-body-app"
				+ "%26utm_medium%3Dpop-up", started.getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
