/*
 * Process-wide singleton holding login state: the last server and user kept in default
 * SharedPreferences, a machine id, and an in-memory list of saved accounts loaded from the
 * "LoginInfoEX" table. init must run first, since login, loginEX and getMachineID use the stored
 * Context, and isContain and updatePwd walk serverList. login posts credentials, encoded with
 * JFPlatformService.crypt, to the chosen server. On an "ok|" reply it records the last server and
 * user and, unless reuse is set, adds or updates the saved account in both the list and the
 * database. Activation flags and codes are read and written directly in preferences.
 */
package com.brivozo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class UserInfo{
	/**
	 * Makes init run once; later calls return true without reloading anything, even with another
	 * Context.
	 */
	private boolean initialized = false;
	private static UserInfo instance = null;
	/**
	 * Saved accounts, one per user/server pair; null until init has run.
	 */
	public ArrayList<UserRecord> serverList;
	private String lastUser; //is last username
	private String lastServer; //is last url
	/**
	 * Set by isContain to the matched record's password, and compared by login just after that
	 * call.
	 */
	String lastPwd = null;
	private String machineId;
	private Context context;
	public String custom;
	
	private UserInfo(){
	}
	public static UserInfo getInstance(){
		if(instance == null){
			instance = new UserInfo();
		}
		return instance;
	}
	
	/**
	 * 初始化机器码及已保存的登录记录。
	 */
	public boolean init(Context context){
		if(initialized) return true;
		this.context = context;
		// getMachineID reads preferences through context, so context has to be assigned first.
		machineId = getMachineID();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		lastServer = settings.getString("key_server_url", null);
		lastUser = settings.getString("key_last_user", null);
		
		serverList = new ArrayList<UserRecord>();
		DBHelper db= new DBHelper(context);
		String strList =  db.query("LoginInfoEX",null);
		// Stored value is a JSON array of maps with keys UserServer, UserName and pwd; null or
		// empty text leaves the list empty.
		if((strList != null) && (!strList.isEmpty())){
			Gson gson = new Gson();
			ArrayList<HashMap<String, String>> list = 
					gson.fromJson(strList,new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType());
			
			for(HashMap<String, String> item : list){
				String server = item.get("UserServer");
				String user = item.get("UserName");
				// When a user/server pair appears more than once, only the first entry is kept.
				if(!isContain(user, server)){
					UserRecord rec = new UserRecord();
					rec.pwd = item.get("pwd");
					rec.server = server;
					rec.user = user;
					serverList.add(rec);
				}
			}
		}
		initialized = true;
		return true;
	}
	
	/**
	 * Exact, case-sensitive match on both fields; a match also copies that record's password into
	 * lastPwd. username and server must be non-null.
	 */
	public boolean isContain(String username,String server){
		for(UserRecord rec : serverList){
			if(username.equals(rec.user) && server.equals(rec.server)){
				lastPwd = rec.pwd;
				return true;
			}
		}
		return false;
	}
	
	// 转义JSON字符串中的引号和反斜杠
	private static String escapeJson(String value){
		if(value == null)
			return null;
		// Backslashes are doubled first so the ones added for quotes are not doubled again; for
		// example a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Returns true only when the server reply starts with "ok|". msg then holds the reply with
	 * "ok|" replaced by "?authcode="; otherwise it holds the reply or a fixed error text.
	 */
	public boolean login(boolean reuse,boolean recordPwd,String regID, String username, String pwd, String server, MsgCarrier<String> msg){
		String ret = null;
		String message;
		// Needs context from init.
		String verName = Util.getVersionName(context.getApplicationContext());
		
		HttpURLConnection connection = null;
		try {
			boolean rtnValue = false;
			String urlStr = String.format("http://%s%s", server, "/login/VerifyMobileLogin");
			URL url = new URL(urlStr);
			connection =  (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(true);

			// Only username and password are escaped; regID, the machine id and the version name
			// are inserted as they are.
			String strJson = String.format("{\"username\":\"%s\",\"password\":\"%s\",\"type\":\"android\",\"registrationId\":\"%s\",\"code\":\"%s\",\"ver\":\"%s\"}", 
					escapeJson(username),escapeJson(pwd), regID,machineId,verName);
			connection.connect();
			connection.getOutputStream().write(JFPlatformService.crypt(strJson));
			connection.getOutputStream().flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String itemString = null;
			while((itemString = reader.readLine()) != null){
				if(ret == null){
					ret = itemString;
				}else{
					ret += itemString;
				}
			}
			
			// A null reply gives the fixed unknown-error text, and any reply not starting with
			// "ok|" is passed back unchanged as the message.
			if(ret == null)
				message="未知错误!";
			else if(!ret.startsWith("ok|"))
				message=ret;
			else{
				rtnValue = true;
				lastServer = server;
				lastUser = username;
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				setting.edit().putString("key_server_url", lastServer)
							  .putString("key_last_user", lastUser)
							  .putString("key_last_pwd", recordPwd ? pwd : null).commit();
				// For example, "ok|12345" becomes "?authcode=12345"; replace changes every "ok|"
				// in the string.
				message= ret.replace("ok|", "?authcode=");
				
				// With reuse set, the account list and database are left alone, but the
				// preferences above are still written.
				if(reuse)//自动登陆,不保存	
					;
				else{
				if(!recordPwd)
					pwd = null;
				// This isContain call also refreshes lastPwd for the comparison below.
				if(!isContain(username,server)){
					DBHelper db = new DBHelper(context);
					UserRecord rec = new  UserRecord();
					rec.pwd = pwd;
					rec.server = server;
					rec.user = username;
					serverList.add(rec);
					db.insertLoginInfo(username, server,pwd);
				}else if((lastPwd == null && pwd != null)
						||(lastPwd != null && !lastPwd.equals(pwd))){//根据上面的判断，说明已经含有记录
					DBHelper db= new DBHelper(context);
					HashMap<String, String>  arg = new HashMap<String, String>();
					arg.put("UserServer", server);
					arg.put("UserName", username);
					HashMap<String, String> argValue = new HashMap<String, String>();
					argValue.put("pwd", pwd);
					db.update("LoginInfoEX", arg, argValue);
					updatePwd(username,server,pwd);
				}
				}
			}
			msg.setMsg(message);
			return rtnValue;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			msg.setMsg( "登陆地址错误!");
		} catch (IOException e) {
			e.printStackTrace();
			msg.setMsg("通讯错误!");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}
	
	/**
	 * Same request as login but sent to "/login/VerifyMobileLoginByPush/". On success it saves
	 * only lastServer and lastUser, with no password preference and no change to the account list.
	 */
	public boolean loginEX(String regID, String username, String pwd, String server, MsgCarrier<String> msg){
		String ret = null;
		String message;
		String verName = Util.getVersionName(context.getApplicationContext());
		HttpURLConnection connection = null;
		try {
			boolean rtnValue = false;
			String urlStr = String.format("http://%s%s", server, "/login/VerifyMobileLoginByPush/");
			URL url = new URL(urlStr);
			connection =  (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(true);

			String strJson = String.format("{\"username\":\"%s\",\"password\":\"%s\",\"type\":\"android\",\"registrationId\":\"%s\",\"code\":\"%s\",\"ver\":\"%s\"}", 
					escapeJson(username),escapeJson(pwd), regID,machineId,verName);
			connection.connect();
			connection.getOutputStream().write(JFPlatformService.crypt(strJson));
			connection.getOutputStream().flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String itemString = null;
			while((itemString = reader.readLine()) != null){
				if(ret == null){
					ret = itemString;
				}else{
					ret += itemString;
				}
			}
			
			if(ret == null)
				message="未知错误!";
			else if(!ret.startsWith("ok|"))
				message=ret;
			else{
				rtnValue = true;
				lastServer = server;
				lastUser = username;
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
				setting.edit().putString("key_server_url", lastServer)
							  .putString("key_last_user", lastUser)
							  .commit();
				message= ret.replace("ok|", "?authcode=");
			}
			msg.setMsg(message);
			return rtnValue;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			msg.setMsg( "登陆地址错误!");
		} catch (IOException e) {
			e.printStackTrace();
			msg.setMsg("通讯错误!");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * 判断是否需要登录
	 */
	public boolean needLogin(String server, String user) {
		// Returns false only when both user and server equal those of the last successful login.
		// user must be non-null once lastUser is set, and server is checked only after the user
		// matches.
		if( lastUser==null)
		{
			return true;
		}
		if( user.equals(lastUser)==false)
		{
			return true;
		}
		else
		{
			if( server.equals(lastServer)==false)
			{
				return true;
			}else
			{
				// 服务器和用户名都与上次登录一样的话就不用登录了。
				return false;
			}
		}
	}
	
  /**
   * 根据服务器地址和用户名更新缓存中的密码
   */
  public void updatePwd(String username,String server,String pwd){
	  // Only the first matching record is changed; no match leaves the list unchanged.
	  for(UserRecord rec:serverList){
		  if(username.equals(rec.user) && server.equals(rec.server)){
			  rec.pwd = pwd;
			  break;
		  }
	  }
  }
  
  /**
   * Looks in the cached field, then the "machine_id" preference, and finally Util.getMachineID. A
   * newly obtained id is stored so later runs reuse it.
   */
  public String getMachineID(){
	  if(TextUtils.isEmpty(machineId) ){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  machineId =  settings.getString("machine_id", null);
		}
	if(TextUtils.isEmpty(machineId) ){
		  machineId =  Util.getMachineID(context);
		  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		  settings.edit().putString("machine_id", machineId).commit();
		}
	  return machineId;
  }
  
  public String getMobile(Context context){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  // Also refreshes the public custom field from preferences, with "" as the default.
	  custom = settings.getString("custom", "");
	  return settings.getString("mobile", null);
  }
  public ArrayList<UserRecord> getServerList(){
	  // Returns the live list, so changes made by the caller are seen by isContain and login.
	  return this.serverList; 
  }
  public boolean getActived(Context context){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  return settings.getBoolean("isactived",false);
  }
  public void saveActived(boolean active,Context context){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  settings.edit().putBoolean("isactived", active).commit();
  }
  public String getActiveCode(Context context){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  return settings.getString("active_code",null);
  }
  public void saveActiveCode(String activeCode,Context context){
	  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	  settings.edit().putString("active_code",activeCode).commit();
  }
  public String getLastUser(){
	  return lastUser;
  }
  public String getLastServer(){
	  return lastServer;
  }
  /**
   * Inner (non-static) class, so each record is tied to a UserInfo instance; a null pwd means no
   * password is kept.
   */
  public class UserRecord{
	  public String user;
	  public String pwd;
	  public String server;
  } 
}
