/*
 * Full-screen screen that shows an image handed over through the static bitmap field. A tap opens
 * the intent's URL and closes the screen. An optional close time, in seconds, ends it
 * automatically through closeHandler.
 */
package com.brivozo.webapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class AdvertiseUI extends Activity 
{	
	public static final String KEY_URL = "key_url";
	public static final String KEY_TIME = "key_time";
	
	/**
	 * The caller sets this before starting the activity. onCreate clears it right after display,
	 * so the static field does not keep the image alive.
	 */
	public static Bitmap bitmap;

	protected void onCreate(Bundle savedInstanceState) 
	{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.advertise);
			
        Intent intent = getIntent();		
		final String url = intent.getStringExtra(KEY_URL);
		// The default of 0, or any non-positive value, means no automatic close.
		int closeTime = intent.getIntExtra(KEY_TIME, 0);
		
		try
		{
			ImageView imgView = findViewById(R.id.tv_image);	
			imgView.setImageBitmap(bitmap);
			bitmap = null;
			imgView.setOnClickListener(new View.OnClickListener() 
			{			
				@Override
				public void onClick(View view) 
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The stock browser is targeted first.
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					// Without that browser, whichever app views links opens it.
					if (getPackageManager().resolveActivity(intent, 0) == null)
						intent.setComponent(null);
					startActivity(intent);
					
					// Removes the pending auto-close so the handler does not call finish() again
					// after this tap.
					closeHandler.removeMessages(0);
					
					finish();
				}
			});
			
			if (closeTime > 0)
			{
				// Seconds become milliseconds, for example 5 → 5000.
				closeHandler.sendEmptyMessageDelayed(0, closeTime * 1000);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Any message it receives ends the activity; the code only sends what 0.
	 */
	Handler closeHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			AdvertiseUI.this.finish();
		}
	};	
}
