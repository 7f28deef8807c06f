package cn.talvotro.guanzhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyzeActivity extends Activity {

	/**
	 * Set to this in onCreate so the dialog, built inside anonymous Runnables, gets the activity
	 * as its context.
	 */
	Activity hostActivity;

	public void openOrDownload(String url) {
		Intent intent = null;
		// The paid package is checked first, so it wins when both are installed; the URL travels
		// as EXTRA_TEXT to that app's editor activity.
		if (PackageUtils.isPackageInstalled(this, "com.dv.adm.pay")) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url);
			intent.setClassName("com.dv.adm.pay",
					"com.dv.adm.pay.AEditor");
		} else if (PackageUtils.isPackageInstalled(this, "com.dv.adm")) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url);
			intent.setClassName("com.dv.adm",
					"com.dv.adm.AEditor");
		} else {
			Uri uri = Uri.parse(url);
			// The fallback needs no other app: the download shows in the system Downloads UI and
			// the file can be indexed by the media scanner.
			DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setVisibleInDownloadsUi(true);
			request.allowScanningByMediaScanner();
			request.setDescription("正在下载知乎视频");
			downloadManager.enqueue(request);
		}
		// intent stays null only on the DownloadManager path, so nothing is launched there.
		if (intent != null) 
			startActivity(intent);
	}

	public String[] buildItemLabels(int num) {
		String[] itemLabels = new String[num];
		for (int i = 0; i < num; i++) {
			// Labels are 1-based for the user: num 3 gives items 1, 2, 3, while the tapped index
			// stays 0-based and maps directly to list.get(which).
			itemLabels[i] = "下载第 " + (i + 1) + " 个视频";
		}
		return itemLabels;
	}

	public void fetchZhihuLinks(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The network call runs off the main thread; null means a failed request or a body
				// that was not a JSON array.
				final List<String> list = JsonFetcher.fetchUrlList("http://api.example/letter/api/v1/zhihu.php?url=" + Uri.encode(url));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (list == null) {
							finish();
							return;
						}
						if (list.size() == 1) {
							openOrDownload(list.get(0));
							finish();
						} else {
							new AlertDialog.Builder(hostActivity)
									.setTitle("选择下载")
									.setItems(buildItemLabels(list.size()), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											openOrDownload(list.get(which));
											finish();
										}
									})
									.setPositiveButton("全部下载", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Every link is passed to openOrDownload before the
											// activity closes.
											for (String url : list) {
												openOrDownload(url);
											}
											finish();
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// Dismissing the dialog closes the activity, since it
											// has no other UI.
											finish();
										}
									})
									.show();
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		Intent parentIntent = getIntent();
		String action = parentIntent.getAction();
		String type = parentIntent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String text = parentIntent.getStringExtra(Intent.EXTRA_TEXT);
				Pattern urlPattern = Patterns.WEB_URL;
				// Null text is matched as empty, so nothing is found and the activity finishes.
				Matcher m = urlPattern.matcher(text == null ? "" : text);
				boolean found = false;
				while (m.find()) {
					String match = m.group();
					// Each matching URL starts its own fetch; the first callback to call finish()
					// closes the activity.
					if (match.startsWith("https://www.zhihu.com")) {
						fetchZhihuLinks(match);
						found = true;
					}
				}
				if (!found)
					finish();
			}
		}
	}
}
