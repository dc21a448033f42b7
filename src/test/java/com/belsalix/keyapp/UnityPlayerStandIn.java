package com.belsalix.keyapp;

// Stands in for the Unity player, the engine that calls this plug-in; it is not rebuilt. It starts an
// Activity under Robolectric and calls the plug-in as the game does at its start. It is the start, not a
// test: it asserts nothing, and the plain test run leaves it out. Run: mvn test -Dtest=UnityPlayerStandIn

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
public class UnityPlayerStandIn {
	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No package is installed here, so the gate takes the path where the key app is missing.
		boolean valid = My_Plugin.unityValidateSubscription(activity, activity.getPackageName());
		System.out.println("unityValidateSubscription: " + valid);
		// A valid key shows no dialog, so there would be nothing to press.
		if (valid) {
			return;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog title: " + shadowOf(dialog).getTitle());
		System.out.println("dialog message: " + shadowOf(dialog).getMessage());
		System.out.println("dialog button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's activity start run before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// This is null if nothing started, and the next line would then throw.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("started: action=" + started.getAction() + " data=" + started.getDataString()
				+ " component=" + started.getComponent()
				+ " EXTRA_TEXT=" + started.getStringExtra(Intent.EXTRA_TEXT));
		// Robolectric only records the kill, so the run goes on and can print it.
		System.out.println("process ended: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
