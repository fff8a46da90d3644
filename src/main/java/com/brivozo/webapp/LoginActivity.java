/*
 * Runs the login screen: it collects account, password and server, offers a dropdown of saved
 * server/user records, and logs in on a background task. LoginTask first asks the platform for
 * this machine's status. On RES_OK it stores any advertising payload, then calls userInfo.login
 * and, on success, opens MainActivity with the returned auth code. RES_NOREG leads to activation,
 * either through ActiveActivity (request 100) or through ActivateTask with a stored mobile number.
 * RES_OVERDUE offers renewal through RenewTask, and each of these paths calls login again when it
 * succeeds. One main-thread handler serves the popup rows and the background registration-code
 * lookup.
 */
package com.brivozo.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.brivozo.util.Advertise;
import com.brivozo.util.DBHelper;
import com.brivozo.util.JFPlatformService;
import com.brivozo.util.Logger;
import com.brivozo.util.MsgCarrier;
import com.brivozo.util.UserInfo;
import com.brivozo.util.Util;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick handles the dropdown button, the login button and the about text; every other view gets
 * its own anonymous listener in initViews.
 */
public class LoginActivity extends Activity implements
		View.OnClickListener {
	private Button downButton, loginButton;
	private CheckBox rememberCheck;// 记录密码的复选框
	private ProgressDialog waitDialog;// 进度条
	/**
	 * Assigned in onCreate from the UserInfo instance's serverList field, so removals here change
	 * that same list object.
	 */
	public ArrayList<UserInfo.UserRecord> serverList;
	/**
	 * Labels for the popup rows, kept index-aligned with serverList: a delete removes the same
	 * index from both.
	 */
	public ArrayList<String> serverLabels;
	private LinearLayout serverLayout;
	private PopupWindow popupWindow;
	private AlertDialog aboutDialog;
	private TextView applyText, aboutText, activeText;
	/**
	 * True while one background registration-code query is running, so repeated about clicks show
	 * a toast instead of starting more threads; message 4 clears it.
	 */
	private boolean fetchingRegCode = false;
	private UserInfo userInfo;
	/**
	 * Also guards the dropdown button, since popupWindow and optionAdapter stay null until
	 * onWindowFocusChanged builds them.
	 */
	private boolean popupShown = false; // 下拉列表框是否已创建
	/**
	 * Read from the SPLASH intent extra; when there is exactly one saved record, it makes
	 * initPopupWindow fill the fields and log in at once.
	 */
	boolean fromSplash = false;

	private UOptionAdapter optionAdapter;
	private EditText opcodeEdit, passwordEdit, serverEdit;
	public static final String SPLASH = "splash";
	public static final int MSG_SERVER_SELECTED = 1;
	public static final int MSG_SERVER_DEL_REQUEST = 2;
	/**
	 * Created during construction on the main thread, so it runs messages there; it is passed to
	 * the popup's adapter and also gets message 4 from the code-lookup thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			int id;
			// A helper is built for every message, but only the delete case uses it.
			DBHelper dbHelper = new DBHelper(LoginActivity.this);
			switch (msg.what) {
			case MSG_SERVER_SELECTED:
				// The index matches a popup row, since initPopupWindow builds one row per
				// serverList record in the same order.
				id = data.getInt("sel_id");
				if (id < serverList.size()) {
					String server = serverList.get(id).server;

					serverEdit.setText(server);
				}
				opcodeEdit.setText(serverList.get(id).user);
				String pwd = serverList.get(id).pwd == null ? "" : serverList
						.get(id).pwd;
				passwordEdit.setText(pwd);
				popupWindow.dismiss();
				// A record with an empty saved password only fills the fields and waits for manual
				// entry.
				if (pwd == null || "".equals(pwd))
					return;
				// Logins started from a saved record pass true as reuse, as initPopupWindow does;
				// typed logins pass false.
				login(true);
				break;
			case MSG_SERVER_DEL_REQUEST:
				id = data.getInt("del_id");
				if (id < serverList.size()) {
					HashMap<String, String> whereArgs = new HashMap<String, String>();
					whereArgs.put("UserServer", serverList.get(id).server);
					whereArgs.put("UserName", serverList.get(id).user);
					// Rows are matched on server and user name together, so the same user on
					// another server keeps its row.
					dbHelper.delete("LoginInfoEX", whereArgs);
					serverList.remove(id);
					serverLabels.remove(id);
					optionAdapter.notifyDataSetChanged();
					if (serverList.size() == 0)
						popupWindow.dismiss();
				}
				break;
			case 4:
				// A fetched code is stored before it is shown, so the next about click reads it
				// locally instead of querying again. A refusal brings no code.
				if (msg.obj != null)
					userInfo.saveActiveCode(msg.obj.toString(), LoginActivity.this);
				aboutDialog.setMessage("当前绑定激活码：\n" + (msg.obj == null ? "" : msg.obj)
						+ "\n本机机器码：\n"
						+ Util.getMachineID(getBaseContext()));
				aboutDialog.show();
				fetchingRegCode = false;
				break;
			default:
				// Any other what value replaces the wait dialog text, so msg.obj must be non-null
				// for those messages.
				waitDialog.setMessage(msg.obj.toString());
				break;
			}
		}

	};

	/**
	 * Needs userInfo set first, because it prefills the server and the user from the last login;
	 * onCreate calls it after setContentView.
	 */
	private void initViews() {
		serverLayout = findViewById(R.id.server_layout);
		opcodeEdit = findViewById(R.id.login_edit_opcode);
		opcodeEdit.requestFocus();
		passwordEdit = findViewById(R.id.login_edit_password);
		serverEdit = findViewById(R.id.login_edit_server);
		serverEdit.setText(userInfo.getLastServer());
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				Logger.i("JFA->LoginAct", "PW Action: " + actionId);
				// Only the keyboard's Go action logs in; for other actions it returns false so the
				// default handling still runs.
				if (EditorInfo.IME_ACTION_GO == actionId) {
					((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
					login(false);
					return true;
				}
				return false;
			}
		});

		downButton = findViewById(R.id.down_but);
		loginButton = findViewById(R.id.login_but_landing);
		opcodeEdit.setText(userInfo.getLastUser());
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		rememberCheck = findViewById(R.id.login_chk_rec);
		// The rec preference holds the remember choice; it is written on every toggle and read
		// back here on each launch.
		rememberCheck.setChecked(preferences.getBoolean("rec", false));
		rememberCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(LoginActivity.this);
						SharedPreferences.Editor edit = preferences.edit();
						edit.putBoolean("rec", isChecked).commit();

					}
				});
		downButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		aboutText = findViewById(R.id.tvAbout);
		// The label becomes its hint, then a separator, then getVersionName's result, e.g. the
		// hint followed by V2.1.
		aboutText.setText(aboutText.getHint() + "@版本:" + getVersionName());
		aboutText.setOnClickListener(this);
		activeText = findViewById(R.id.tv_active);
		activeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this,
						ActiveActivity.class);
				startActivity(intent);
			}
		});
		applyText = findViewById(R.id.tv_apply);
		applyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the apply page in whichever app handles a VIEW intent for that link.
				Intent intent= new Intent();
		        intent.setAction("android.intent.action.VIEW");
		        Uri content_url = Uri.parse("http://www.vendor.example/ContactUs/mcontactfeedbook.aspx?type=29");   
		        intent.setData(content_url);
		        startActivity(intent);
			}
		});
		
	}

	/**
	 * Checks the trimmed account, password and server in that order and shows a toast for the
	 * first empty one. Otherwise it disables the login button, which the task's onPostExecute or
	 * onCancelled enables again.
	 */
	private void login(boolean reuse) {
		String opcode = opcodeEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		String server = serverEdit.getText().toString().trim();
		if (opcode.isEmpty()) {
			Toast.makeText(this, "账号不能为空!", Toast.LENGTH_LONG).show();
			return;
		} else if (password.isEmpty()) {
			Toast.makeText(this, "密码不能为空!", Toast.LENGTH_LONG).show();
			return;
		} else if (server.isEmpty()) {
			Toast.makeText(this, "服务器地址不能为空!", Toast.LENGTH_LONG).show();
			return;
		}

		loginButton.setEnabled(false);
		Logger.i("JFA->LoginAct", "login()");
		// A new task is built on each call, since an AsyncTask instance can execute only once.
		LoginTask loginTask = new LoginTask(reuse);
		loginTask.execute(opcode, password, server);
	}

	/**
	 * The positive button starts RenewTask, whose constructor shows the wait dialog; the negative
	 * button only closes this dialog.
	 */
	private void showRenewDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_Holo_Dialog);
		LayoutInflater inflater = getLayoutInflater();
		View renewView = inflater.inflate(R.layout.renew, null);
		builder.setTitle("提醒");
		builder.setView(renewView);
		builder.setPositiveButton("续费", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				new RenewTask().execute();
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns V followed by versionName, e.g. V2.1 for versionName 2.1, or a fixed placeholder
	 * label if the package lookup fails.
	 */
	private String getVersionName() {
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			return "V" + packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "暂无";
	}

	public static boolean isIpv4(String host) {
		return true;
	}

	/**
	 * Base64-decodes the message into JSON and acts only when ver is 1: each ad entry goes into
	 * the database and the tabbar array goes to a private file. Any exception ends the method
	 * quietly and keeps the rows already inserted.
	 */
	void saveAdvertisements(String message) {
		try {
			String jsonText = Util.getFromBase64(message);
			JSONObject json = new JSONObject(jsonText);
			DBHelper dbHelper = new DBHelper(this);
			// One Advertise object is reused for every entry; each field is overwritten before
			// insertAD.
			Advertise ad = new Advertise();
			int version = json.getInt("ver");
			JSONArray array;
			if (version == 1) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				array = json.getJSONArray("ad");
				for (int i = 0; i < array.length(); i++) {
					JSONObject child = array.getJSONObject(i);
					ad.setCount(0);
					// Times are parsed in the device's zone and stored as whole seconds: a parse
					// giving 1,700,000,000,500 ms is stored as 1,700,000,000.
					ad.setBegin((int) (format.parse(child.getString("begin_time")).getTime() / 1000));
					ad.setEnd((int) (format.parse(child.getString("end_time")).getTime() / 1000));
					ad.setHeight(child.getInt("image_height"));
					ad.setId(child.getInt("id"));
					ad.setImage(child.getString("image"));
					ad.setInterval(child.getInt("display_interval"));
					ad.setTimes(child.getInt("display_time"));
					ad.setUrl(child.getString("url"));
					ad.setWidth(child.getInt("image_width"));
					dbHelper.insertAD(ad);
				}
				// getJSONArray throws when tabbar is missing, so that case ends in the catch after
				// the ads are stored.
				array = json.getJSONArray("tabbar");
				if (array != null && array.length() > 0) { 
					String tabbarInfo = array.toString();
					
					// MODE_PRIVATE replaces any earlier contents of the tabbar file.
					FileOutputStream output=openFileOutput("tabbar", MODE_PRIVATE);
					output.write(tabbarInfo.getBytes());
					output.close();
				}
			}
		} catch (Exception e) { 

		}
	}

	/**
	 * Invoked from onWindowFocusChanged, when serverLayout has been laid out, so the popup takes
	 * its measured width.
	 */
	public void initPopupWindow() {
		View contentView = getLayoutInflater().inflate(R.layout.poppage, null);
		ListView listView = contentView.findViewById(R.id.list_opcode);
		serverLabels = new ArrayList<String>();
		for (UserInfo.UserRecord item : serverList) { 
			// Each row reads server-user, e.g. host1-op7 for server host1 and user op7.
			serverLabels.add(item.server + "-" + item.user);
		}
		optionAdapter = new UOptionAdapter(this, serverLabels, handler);
		listView.setAdapter(optionAdapter);
		popupWindow = new PopupWindow(contentView, serverLayout.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable lets this focusable popup close on touches outside it.
		popupWindow.setBackgroundDrawable(new ColorDrawable());

		// 在创建PopupWindow的时候确定其指向的默认服务器&用户名
		if (fromSplash && serverList.size() == 1) {
			serverEdit.setText(serverList.get(0).server);
			opcodeEdit.setText(serverList.get(0).user);
			String pwd = serverList.get(0).pwd == null ? "" : serverList.get(0).pwd;
			passwordEdit.setText(pwd);
			if (pwd == null || "".equals(pwd))
				return;
			login(true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning request enables the button again, as the activation screen may have left
		// it disabled.
		loginButton.setEnabled(true);
		switch (requestCode) {
		// Request 100 is ActiveActivity, started when the status check returns RES_NOREG. Result 1
		// retries the login.
		case 100:
			if (resultCode == 1) {
				login(false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.down_but: {
			// Only shows the popup once it is built and has records; the -3 offset moves it 3
			// pixels up, against serverLayout.
			if (popupShown && serverList.size() > 0)
				popupWindow.showAsDropDown(serverLayout, 0, -3);
			break;
		}
		case R.id.login_but_landing:
			login(false);
			break;
		case R.id.tvAbout:
			// A locally saved code is shown at once; otherwise one thread queries the platform by
			// machine ID and posts the result, possibly null, as message 4.
			String s = userInfo.getActiveCode(this);
			if (s != null) {
				aboutDialog.setMessage("当前绑定激活码：\n" + s + "\n本机机器码：\n"
						+ Util.getMachineID(getBaseContext()));
				aboutDialog.show();
			} else if (fetchingRegCode) {
				Toast.makeText(getBaseContext(), "正在获取本机信息,请稍等!",
						Toast.LENGTH_SHORT).show();
			} else {
				fetchingRegCode = true;
				new Thread() {
					@Override
					public void run() {
						super.run();
						MsgCarrier<String> carrier = new MsgCarrier<String>();
						String lastCode = JFPlatformService.queryRegCode(
								Util.getMachineID(getBaseContext()), carrier);
						handler.sendMessage(handler.obtainMessage(4, lastCode));
					}
				}.start();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = UserInfo.getInstance();
		serverList = UserInfo.getInstance().serverList;
		setContentView(R.layout.loginpage);
		waitDialog = Util.getWaitDialog(this, "");
		// Built once; each about click only swaps its message before showing it.
		aboutDialog = new AlertDialog.Builder(this).setTitle("关于本机").create();
		fromSplash = getIntent().getBooleanExtra(SPLASH, false);

		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the whole process instead of finishing only this activity.
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Lifecycle notice to the push library, paired with the one in onResume.
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		// Checked on every resume so the links reflect a binding made in ActiveActivity: a bound
		// device shows activeText and hides applyText, and otherwise the reverse.
		if (userInfo.getActived(this)) {
			activeText.setText("解除绑定");
			activeText.setVisibility(View.VISIBLE);
			applyText.setVisibility(View.GONE);
		} else {
			activeText.setVisibility(View.GONE);
			applyText.setVisibility(View.VISIBLE);
		}
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The popup is built on the first focus gain only, when layout sizes are known.
		if (!this.popupShown) {
			initPopupWindow();
			this.popupShown = true;
		}
	}

	/**
	 * Runs activation for this machine with two arguments: LoginTask passes userInfo.custom and
	 * the stored mobile. On success it saves the code, marks the device activated and logs in
	 * again.
	 */
	private class ActivateTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Shown as soon as the task object is created, before execute.
		 */
		ProgressDialog progressDialog = ProgressDialog.show(LoginActivity.this,
				"示例", "请稍后...", false);
		MsgCarrier<String> carrier = new MsgCarrier<String>();
		String activeCode;

		public ActivateTask() {
		}

		@Override
		protected Boolean doInBackground(String... args) {
			return requestActivation(args);
		}

		protected Boolean requestActivation(String... args) {
			String restr = JFPlatformService.applyActive(
					userInfo.getMachineID(), args[0], args[1], carrier);
			// A null reply counts as failure; the carrier may still hold a message to show.
			if (restr == null)
				return false;
			JSONObject resObj;
			try {
				resObj = new JSONObject(restr);
				// A non-empty err field means refusal even though code was read; a missing err or
				// code key throws and also counts as failure.
				carrier.setMsg(resObj.getString("err"));
				activeCode = resObj.getString("code");
				if ((carrier.getMsg() != null && carrier.getMsg().length() != 0))
					return false;
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result) {
				userInfo.saveActiveCode(activeCode, LoginActivity.this);
				userInfo.saveActived(true, LoginActivity.this);
				login(false);
			} else if (carrier.getMsg() != null)
				Toast.makeText(LoginActivity.this, carrier.getMsg(),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks the activation status, then logs in. status keeps the platform's answer for
	 * onPostExecute: RES_OK lets the login run, RES_NOREG needs activation, RES_OVERDUE needs
	 * renewal.
	 */
	private class LoginTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Passed through to userInfo.login, true when the fields came from a saved record.
		 */
		boolean reuse = false;
		/**
		 * Written on the background thread and read in onPostExecute to choose the failure path.
		 */
		private int status = 0;
		/**
		 * Holds the platform reply: after status it may hold ad data, and after login it holds the
		 * auth code for MainActivity or the error text for the toast.
		 */
		MsgCarrier<String> carrier = new MsgCarrier<String>();

		public LoginTask(boolean reuse) {
			super();
			this.reuse = reuse;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			return loginInBackground(args);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.i("JFA->LoginAct", "Login, Canceled.");
			// Reached through the wait dialog's cancel button, which calls cancel(true).
			waitDialog.dismiss();
			loginButton.setEnabled(true);
			Toast.makeText(LoginActivity.this, "登陆取消!", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			loginButton.setEnabled(true);
			if (result) {
				Logger.i("JFA->LoginAct", "Login, Success.");
				userInfo.saveActived(true, LoginActivity.this);
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				intent.putExtra("authCode", carrier.getMsg());
				startActivity(intent);
				finish();
			} else {
				Logger.i("JFA->LoginAct", "Login, Failed.");
				switch (status) {
				case JFPlatformService.RES_NOREG:
					userInfo.saveActived(false, LoginActivity.this);
					String mobile = userInfo.getMobile(LoginActivity.this);
					// Without a stored mobile, ActiveActivity collects the details under request
					// 100; with one, activation runs directly.
					if (mobile == null) {
						Intent intent = new Intent(LoginActivity.this,
								ActiveActivity.class);
						startActivityForResult(intent, 100);
					} else {
						ActivateTask activateTask = new ActivateTask();
						activateTask.execute(userInfo.custom, mobile);
					}
					break;
				case JFPlatformService.RES_OVERDUE:
					showRenewDialog();
					break;
				default:
					Toast.makeText(LoginActivity.this,
							"登陆失败:" + carrier.getMsg(), Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The positive button is set again on each run, so it cancels this task and not an
			// earlier one.
			waitDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							cancel(true);
						}
					});
			waitDialog.setMessage("正在登陆...");
			waitDialog.show();
		}

		protected Boolean loginInBackground(String... args) {
			Logger.i("JFA->LoginAct", "Start Login.");
			String opcode = args[0];
			String password = args[1];
			String server = args[2];
			// Queries the status before the login; any result other than RES_OK returns false, and
			// onPostExecute switches on status.
			status = JFPlatformService.queryStatus(userInfo.getMachineID(), server,
					carrier);
			Logger.i("JFA->LoginAct", "Login, Activated:" + status);
			if (status == JFPlatformService.RES_OK) {
				// With RES_OK a non-empty message carries the advertising payload, which is
				// stored before logging in.
				if (carrier.getMsg().length() > 0) {
					saveAdvertisements(carrier.getMsg());
				}
				// Passes the remember choice and the push registration ID along with the three
				// field values.
				return userInfo.login(reuse, rememberCheck.isChecked(),
						JPushInterface.getRegistrationID(LoginActivity.this),
						opcode, password, server, carrier);
			}
			return false;
		}

	}

	/**
	 * Renews by machine ID. Its constructor runs where it is created, the dialog click on the main
	 * thread, and it shows the wait dialog there with a cancel button.
	 */
	private class RenewTask extends AsyncTask<String, Void, Boolean> {
		private MsgCarrier<String> carrier = new MsgCarrier<String>();

		public RenewTask() {
			waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							cancel(true);
						}
					});
			waitDialog.setMessage("正在续费...");
			waitDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			return renew(args);
		}

		protected Boolean renew(String... args) {
			return JFPlatformService.renewApp(
					Util.getMachineID(getBaseContext()), carrier);
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			waitDialog.dismiss();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			if (result) {
				Toast.makeText(LoginActivity.this, "续费成功!", Toast.LENGTH_SHORT)
						.show();
				// After a successful renewal it logs in again with the current field values.
				login(false);
			} else
				Toast.makeText(LoginActivity.this, "续费失败:" + carrier.getMsg(),
						Toast.LENGTH_SHORT).show();
		}
	}
}
