package com.brivozo.webapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivozo.util.Advertise;
import com.brivozo.util.DBHelper;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Launcher. Starts the login screen with SPLASH set and, when a saved advertisement is current,
 * shows it over the login screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Advertise ad = currentAdvertise();
		if (ad == null) {
			openLogin(null, null);
		} else {
			new AdvertiseTask(ad).execute();
		}
	}

	/**
	 * The first saved advertisement with begin <= now <= end, in seconds, or null.
	 */
	private Advertise currentAdvertise() {
		Advertise[] ads = new Gson().fromJson(new DBHelper(this).query("Advertise", null), Advertise[].class);
		int now = (int) (System.currentTimeMillis() / 1000);
		for (Advertise ad : ads) {
			if (ad.getBegin() <= now && now <= ad.getEnd())
				return ad;
		}
		return null;
	}

	private void openLogin(Advertise ad, Bitmap image) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(LoginActivity.SPLASH, true);
		startActivity(intent);
		if (image != null) {
			AdvertiseUI.bitmap = image;
			Intent adIntent = new Intent(this, AdvertiseUI.class);
			adIntent.putExtra(AdvertiseUI.KEY_URL, ad.getUrl());
			adIntent.putExtra(AdvertiseUI.KEY_TIME, ad.getTimes());
			startActivity(adIntent);
		}
		finish();
	}

	/**
	 * Loads the advertisement's image; without it only the login screen opens.
	 */
	private class AdvertiseTask extends AsyncTask<Void, Void, Bitmap> {
		private final Advertise ad;

		AdvertiseTask(Advertise ad) {
			this.ad = ad;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			try (InputStream input = new URL(ad.getImage()).openStream()) {
				return BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap image) {
			openLogin(ad, image);
		}
	}
}
