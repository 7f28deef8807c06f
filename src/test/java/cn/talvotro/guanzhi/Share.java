/*
 * Drives AnalyzeActivity under Robolectric: start shares text and waits for a result, downloads
 * and started read back queued and launched work, and share runs one case from the text, installed
 * and pick system properties.
 */
package cn.talvotro.guanzhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Launcher: see the README. */
@RunWith(RobolectricTestRunner.class)
public class Share {

	/**
	 * Each installed name is added to the shadow package manager first, so the activity sees it as
	 * present.
	 */
	static AnalyzeActivity start(String text, String... installed) throws Exception {
		for (String name : installed) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(name);
		}
		// A new dialog is detected by the latest dialog no longer being the one remembered here.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		AnalyzeActivity activity = Robolectric.buildActivity(AnalyzeActivity.class, intent).setup().get();
		// Polls up to 100 times, 50 ms apart, idling the main looper so posted results run; it
		// gives up silently after about five seconds.
		for (int i = 0; i < 100 && !activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static List<String> downloads() {
		// "download" is the value of Context.DOWNLOAD_SERVICE.
		ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService("download"));
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < manager.getRequestCount(); i++) {
			list.add(shadowOf(manager.getRequest(i)).getUri() + " " + shadowOf(manager.getRequest(i)).getDescription());
		}
		return list;
	}

	static String started(AnalyzeActivity activity) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through
		// every launch and then give null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().flattenToString() + " " + intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void share() throws Exception {
		String installed = System.getProperty("installed", "");
		// An empty property would split into one empty name, so it becomes no packages instead.
		AnalyzeActivity activity = start(System.getProperty("text"), installed.isEmpty() ? new String[0] : installed.split(","));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String pick = System.getProperty("pick", "cancel");
		if (dialog != null) {
			System.out.println(String.join(", ", shadowOf(dialog).getItems()));
			if (pick.equals("all")) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (pick.equals("cancel")) {
				dialog.cancel();
			} else {
				// pick numbers items from 1, while clickOnItem counts from 0.
				shadowOf(dialog).clickOnItem(Integer.parseInt(pick) - 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String started; (started = started(activity)) != null; ) {
			System.out.println("started " + started);
		}
		System.out.println("queued " + downloads() + ", finished " + activity.isFinishing());
	}
}
