/*
 * Lets the user bind this device to a mobile number, or unbind it, through a remote service,
 * depending on a stored "activated" flag. onCreate reads that flag once and adjusts the form, and
 * the apply button checks the number, then starts ActivateTask. ActivateTask calls the service off
 * the UI thread and shares the actived and activeCode fields with the activity. On success it
 * updates the stored state and preferences and finishes; on failure it shows the server's message.
 */
package com.brivozo.webapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brivozo.util.JFPlatformService;
import com.brivozo.util.MsgCarrier;
import com.brivozo.util.UserInfo;

import org.json.JSONObject;

public class ActiveActivity extends Activity
{
	/**
	 * Read once in onCreate. It picks the bind or unbind path in both doActivation and
	 * onPostExecute.
	 */
	boolean actived;
	/**
	 * Filled from storage when already activated. In the bind path the background thread sets it
	 * from the server reply, and onPostExecute then saves it.
	 */
	String activeCode;
	EditText customInput;
	EditText mobileInput;	
	UserInfo userInfo;
	
	protected void onCreate(Bundle savedInstanceState) 
	{	
		setContentView(R.layout.active);
		
		userInfo = UserInfo.getInstance();
		actived = userInfo.getActived(this);
		
		Button btnApply = findViewById(R.id.btn_apply);		
		customInput = findViewById(R.id.edt_custom);
		mobileInput = findViewById(R.id.edt_mobile);
				
		// When already bound, the custom field is hidden and the same button becomes the unbind
		// action. Only the mobile hint differs between the two modes.
		if (actived)
		{	
			activeCode = userInfo.getActiveCode(this);
						
			LinearLayout llCustom = findViewById(R.id.ll_custom);
			llCustom.setVisibility(View.INVISIBLE);
			btnApply.setText("解除绑定");
			
			mobileInput.setHint("要激活的手机号码");
		}
		else
		{
			mobileInput.setHint("本机手机号码");
		}
						
		btnApply.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View view) 
			{
				String custom = customInput.getText().toString();
				String mobile = mobileInput.getText().toString().trim();
				
				// Only the length is checked: a trimmed value shorter than 11 characters is
				// rejected. Longer or non-digit input passes.
				if (mobile.length() < 11)
				{
					Toast.makeText(ActiveActivity.this, "手机号码错误", Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				// params[0] is the custom text and params[1] the mobile number. The unbind path
				// reads only params[1].
				new ActivateTask().execute(new String[]{custom,mobile});	
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	private class ActivateTask extends AsyncTask<String,Integer,Boolean>
	{
		MsgCarrier<String> msgCarrier = new MsgCarrier<String>();
		/**
		 * Shown when the task object is built, on the UI thread inside the click handler, so it is
		 * already up before execute() starts the background work.
		 */
		ProgressDialog progressDialog = ProgressDialog.show(ActiveActivity.this,"示例", "请稍后...",false);
		
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			progressDialog.dismiss();			
			
			// True only when the server reply parsed and its "err" field was empty.
			if (result)
			{
				SharedPreferences.Editor editor;					
				
				// Bind success saves the code and flag and returns result 1 to the caller. It
				// stores the mobile and custom values, read again from the input fields.
				if (!actived)
				{						
					userInfo.saveActiveCode(activeCode, ActiveActivity.this);
					userInfo.saveActived(true, ActiveActivity.this);	
					
					setResult(1);
					
					String mobile = mobileInput.getText().toString().trim();
					String custom = customInput.getText().toString();		
					
					editor = PreferenceManager.getDefaultSharedPreferences(ActiveActivity.this).edit()
								.putString("mobile", mobile)
								.putString("custom", custom);							
				}
				else
				{
					// Unbind clears the flag and removes only "mobile". The "custom" preference
					// and the saved code are kept.
					userInfo.saveActived(false, ActiveActivity.this);
					
					editor = PreferenceManager.getDefaultSharedPreferences(ActiveActivity.this).edit()
								.remove("mobile");
				}						
				
				// commit() writes synchronously, so the preferences are stored before the activity
				// closes.
				editor.commit();					
				finish();
			}
			else
			{
				// A failure with no message set shows nothing, and the activity stays open for
				// another try.
				if (msgCarrier.getMsg() != null)
					Toast.makeText(ActiveActivity.this, msgCarrier.getMsg(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			return doActivation(params);
		}
		
		private Boolean doActivation(String...params)
		{
			if (!actived)
			{
				// Bind path: a null response counts as failure, with any message left in
				// msgCarrier.
				String response = JFPlatformService.applyActive(userInfo.getMachineID(),  params[0], params[1], msgCarrier);	

				if (response == null)
				{
					return false;
				}

				try
				{
					JSONObject results = new JSONObject(response);
					// getString throws when a key is missing, and the catch turns that into
					// failure. Because "err" is read before "code", a reply missing "code" also
					// fails.
					msgCarrier.setMsg(results.getString("err"));

					activeCode = results.getString("code");

					// An empty "err" means success. A non-empty one stays in msgCarrier and falls
					// through to the final false, so it is shown as a toast.
					if (msgCarrier.getMsg() == null || msgCarrier.getMsg().length() == 0)
						return true;								
				}
				catch (Exception e)
				{
					return false;
				}
			}
			else
			{
				// If no code was stored, it is queried from the service first. A null answer
				// aborts the unbind.
				if (activeCode == null)
				{
					activeCode = JFPlatformService.queryRegCode(userInfo.getMachineID(), msgCarrier);
					if (activeCode == null)
						return false;
				}

				String response = JFPlatformService.unbindActive(userInfo.getMachineID(), activeCode, params[1], msgCarrier);
				if (response == null)
				{
					return false;
				}

				try
				{
					JSONObject results = new JSONObject(response);
					msgCarrier.setMsg(results.getString("err"));

					if (msgCarrier.getMsg() == null || msgCarrier.getMsg().length() == 0)
						return true;	
				}
				catch (Exception e)
				{	
					return false;
				}				
			}

			// Reached when the server returned a non-empty "err".
			return false;
		}
	}
}
