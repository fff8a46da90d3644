/*
 * Adds a tab bar and file-opening helpers to the shared web page screen. onCreate reads the JSON
 * array saved in the private "tabbar" file, builds one BaseFragment per entry, and gives them to
 * the IconTabPageIndicator through TabAdapter. Reselecting a tab reloads its url in the inherited
 * webView. The static helpers map a file extension to a MIME type from a fixed table and open the
 * file with ACTION_VIEW. getPageUrl builds the first page from the last server and the intent's
 * authCode.
 */
package com.brivozo.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.Toast;

import com.brivozo.util.IconPagerAdapter;
import com.brivozo.util.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the last server's page, opened with the login's auth code, and the tab bar
 * that the login saved in the "tabbar" file.
 */
public class MainActivity extends WebPageActivity implements IconTabPageIndicator.OnTabReselectedListener {
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		// The array holds extension and MIME type pairs, and the loop reads them two at a time, so
		// its length must be even.
		String[] types = {"pdf", "application/pdf", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel",
				"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint",
				"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"txt", "text/plain"};
		for (int i = 0; i < types.length; i += 2)
			MIME_TYPES.put(types[i], types[i + 1]);
	}

	/**
	 * @return the local path that a file downloaded from url is kept under
	 */
	public static String getFormatFilename(String url) {
		File dir = new File(Environment.getExternalStorageDirectory(), "SampleApp");
		dir.mkdirs();
		return new File(dir, url.substring(url.lastIndexOf('/') + 1)).getPath();
	}

	private static String getMimeType(String path) {
		// The extension is the text after the last dot, lowercased, so Report.PDF gives
		// application/pdf. A path with no dot is looked up whole and finds no entry.
		return MIME_TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
	}

	public static boolean isSupport(String path) {
		return getMimeType(path) != null;
	}

	public static void openfileByExt(Activity activity, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(path));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, a short toast is shown instead of letting the
			// exception escape.
			Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected String getPageUrl() {
		// The parent's onCreate calls this before this class's onCreate body runs. A missing
		// authCode extra is formatted as the text null.
		return String.format("http://%s/%s", UserInfo.getInstance().getLastServer(),
				getIntent().getStringExtra("authCode"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
		// The \A delimiter makes next() return the whole file as one token. A missing file or bad
		// JSON returns before the indicator is set up, so the page is shown without tabs.
		try (Scanner scanner = new Scanner(openFileInput("tabbar"), "UTF-8")) {
			JSONArray tabs = new JSONArray(scanner.useDelimiter("\\A").next());
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject tab = tabs.getJSONObject(i);
				BaseFragment fragment = new BaseFragment();
				// optString gives an empty string for a missing title or url instead of throwing.
				fragment.setTitle(tab.optString("title"));
				fragment.setUrl(tab.optString("url"));
				adapter.tabs.add(fragment);
			}
		} catch (IOException | JSONException e) {
			// No tab bar was saved: the page is shown alone.
			return;
		}
		IconTabPageIndicator indicator = findViewById(R.id.indicator);
		indicator.setAdapter(adapter);
		// This activity receives tab reselections so it can reload that tab's url in the one
		// shared webView.
		indicator.setOnTabReselectedListener(this);
	}

	@Override
	public void onTabReselected(String url) {
		webView.loadUrl(url);
	}

	private static class TabAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		/**
		 * Filled only in onCreate, before the adapter is attached, and list positions are the tab
		 * indexes the indicator uses.
		 */
		final ArrayList<BaseFragment> tabs = new ArrayList<BaseFragment>();

		TabAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return tabs.get(position);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).getTitle();
		}

		@Override
		public int getIconResId(int index) {
			return tabs.get(index).getIconId();
		}

		@Override
		public String getUrl(int index) {
			return tabs.get(index).getUrl();
		}
	}
}
