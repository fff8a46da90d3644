/*
 * Client calls to a remote registration and activation service. Most public requests build a small
 * string map and pass it to sendRequest, which turns the map into JSON with Gson and XOR-encodes
 * it with crypt. It POSTs the result to a fixed base address plus the service name and ".html",
 * then returns the first line of the reply. parseStatus splits "status|payload" replies into a
 * RES_* code and puts the payload into the caller's MsgCarrier, which also carries the exception
 * text when a request fails. queryPelrofenCode runs queryRegCode before its own request, and
 * queryNewMessage posts to a server chosen by the caller.
 */
package com.brivozo.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JFPlatformService {
	
	/**
	 * Codes returned by parseStatus: 0 for "ok", -2 for "overdue", -3 for "noreg", and -1 for any
	 * other status or for a missing reply.
	 */
	public static final int RES_NOREG = -3;
	public static final int RES_OVERDUE = -2;
	public static final int RES_OK= 0;
	public static final int RES_ERROR = -1;
	public final static String TAG="JFA->PlatTool";
	
	
	/**
	 * 申请激活
	 */
	public static String applyActive(String mcode,String name,String phone,MsgCarrier<String> msg){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("tel", phone);
		params.put("mcode", mcode);
		// Returns the raw first reply line without parsing it, or null on an I/O failure, with the
		// exception message left in msg.
		return sendRequest("applyregapp",params,msg);
	}
	
	/**
	 * 读取平台注册码(通用)
	 * @param msg 错误信息
	 */
	public static String queryRegCode(String mcode,MsgCarrier<String> msg){
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("mcode", mcode);
		
		String rtn = sendRequest("queryregcode", arg, msg);
		if (rtn != null)
		{
			// On a reply such as "ok|ABC", parseStatus stores "ABC" in msg and that value is
			// returned. Any other status leaves the reply text in msg and gives null.
			if (parseStatus(rtn, msg) == JFPlatformService.RES_OK)
			{
				return msg.getMsg();
			}
		}
		return null;
	}

	
	/**
	 * 读取平台密钥
	 */
	public static HashMap<String, String> queryPelrofenCode(String mcode,MsgCarrier<String> msg){
		// The result goes into "code" even when it is null, so the second request is still sent
		// after a failed lookup.
		String code = queryRegCode(mcode, msg);
	
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("code", code);
		arg.put("type", String.valueOf(2));
		
		String rtn = sendRequest("queryintsig",arg,msg);
		if(rtn != null){
			// An empty reply counts as failure and msg is left as it is.
			if(rtn.isEmpty())
				return null;
			
			Gson gson = new Gson();
			// The reply must be a flat JSON object of strings. An empty "err" entry marks success
			// and the whole map is returned; otherwise the error text goes into msg.
			HashMap<String, String> ret = gson.fromJson(rtn, new TypeToken<HashMap<String, String>>(){}.getType());
			if(ret.get("err").isEmpty())
				return ret;
			else
				msg.setMsg(ret.get("err"));
		}
		return null;
	}
	
	/**
	 * 读取注册状态
	 * @param msg：注册成功时为返回内容中'|'之后的部分
	 */
	public static int queryStatus(String mcode,String ip,MsgCarrier<String> msg){
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("mcode", mcode);
		arg.put("ip", ip);
		
		String rtn = sendRequest("queryregapp",arg,msg);
		if(rtn != null){
			return parseStatus(rtn,msg);
		}
		return RES_ERROR;
	
	}
	/**
	 * 续费
	 * @return 是否成功
	 */
	public static boolean renewApp(String mcode,MsgCarrier<String> msg){
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("mcode", mcode);
		String rtn=sendRequest("renewapp",arg,msg);
		// rtn can be null here. parseStatus maps null to RES_ERROR and leaves the message set by
		// sendRequest in msg.
		if(parseStatus(rtn,msg)==RES_OK){
			return true;
		}
		return false;
	}
	
	/**
	 * 申请换绑
	 */
	public static String unbindActive(String mcode,String code,String cell,MsgCarrier<String> msg){
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("code", code);
		arg.put("tel", cell);
		arg.put("mcode", mcode);
		
		return sendRequest("applyunbindapp",arg,msg);	
	}
	
	/**
	 * Splits at the first '|': the text before it is the status, matched case-insensitively, and
	 * the text after it (empty when the bar is last) replaces msg. With no bar the whole string is
	 * both status and message. For example, "NoReg" gives RES_NOREG with msg "NoReg", and "ok|"
	 * gives RES_OK with msg "".
	 */
	private static int parseStatus(String str,MsgCarrier<String> msgv){
		if(str == null)
			return RES_ERROR;
		int idx=str.indexOf('|');
		String status;
		String autocode;
		if(idx <0){
			status = str;
			msgv.setMsg(str);
		}
		else{
			status=str.substring(0,idx);
			if(idx == str.length()-1)
				autocode="";
			else
				autocode = str.substring(idx+1);
			msgv.setMsg(autocode);
		}
		if("ok".equalsIgnoreCase(status))
			return RES_OK;
		if("overdue".equalsIgnoreCase(status))
			return RES_OVERDUE;
		if("noreg".equalsIgnoreCase(status))
			return RES_NOREG;
		return RES_ERROR;
	}
	
	/**
	 * 发起POST请求，参数以json编码，数据以crypt传输。
	 * @param service 提供的服务url
	 * @param params 参数数组
	 * @param msg 出错信息
	 * @return 成功时为服务器返回的第一行，出错时返回null;
	 */
	private static String sendRequest(String service,Map<String,String> params,MsgCarrier<String> msg){
		// Null params returns null without setting msg.
		if(params == null)
			return null;
		try{
			Gson gson = new Gson();
			// For example, the service "queryregcode" makes the path end in "queryregcode.html".
			String urlString = String.format("%s%s.html", "http://api.platform.example:8086/api/",
					service);
			URL url = new URL(urlString);

			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Only the connect timeout (20 s) is set; reads use the connection default.
			c.setConnectTimeout(20000);
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setRequestMethod("POST");
			c.connect();

			BufferedOutputStream bos = new BufferedOutputStream(c.getOutputStream());
			// The body is the JSON of params after it passes through crypt; no content-type header
			// is set.
			bos.write(crypt(gson.toJson(params)));
			bos.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));

			// Only the first line is returned and later lines are dropped. An empty body gives
			// null.
			String strret = reader.readLine();
			Log.i(TAG,"ret:" + strret);
			c.disconnect();
			return strret;
		}
		catch (IOException  e) {
			msg.setMsg(e.getMessage());
			e.printStackTrace();
		}
		// Reached only after an IOException, so msg holds that exception's message, which may
		// itself be null.
		Logger.e(TAG, "Exp:%s", msg.getMsg());
		return null;
	}
	
	/**
	 * Sends {"Opcode":"<opcode>"} through crypt to the given host's /AppApi/GetNewMessage and
	 * returns every reply line joined together.
	 */
	public static String queryNewMessage(String opcode, String server, MsgCarrier<String> msg){
		HashMap<String, String> arg  = new HashMap<String, String>();
		arg.put("Opcode", opcode);
		
		String strRet=null;
		String param;
		HttpURLConnection c = null;
		try{
			String urlString = String.format("http://%s%s", server, "/AppApi/GetNewMessage");
			URL url = new URL(urlString);
			c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("POST");
			// Short 1 s connect timeout.
			c.setConnectTimeout(1000);
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setUseCaches(true);
			param = String.format("{\"Opcode\":\"%s\"}", opcode);
			c.connect();
			
			c.getOutputStream().write(crypt(param));
			c.getOutputStream().flush();
			
			// A non-200 status returns null without setting msg; the finally block still
			// disconnects.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(c.getInputStream()));
			String ret = null;
			// Lines are joined with no separator, so "a" and "b" become "ab"; an empty body leaves
			// strRet null.
			while ((ret = reader.readLine()) != null) {
				if (strRet == null)
					strRet = ret;
				else
					strRet += ret;
			}
			return strRet;
		}catch(Exception e){
			// Any exception stores its message. The method then returns whatever lines were read
			// before the failure, which may be null.
			msg.setMsg(e.getMessage());
		}finally{
			if (c != null)
				c.disconnect();
		}
		
		return strRet;
	}
	
	/**
	 * Re-reads the default-charset bytes as UTF-8, encodes them again, then XORs every byte with
	 * 0x7e. Since XOR with the same constant undoes itself, passing the bytes through this loop
	 * twice gives back the input bytes. An empty string gives an empty array.
	 */
	public static byte[] crypt(String str) throws UnsupportedEncodingException{
		str = new String(str.getBytes(),"UTF-8");
		byte[] data = str.getBytes();
		for(int i = 0;i < data.length;i++)
			data[i] ^= 0x7e;
		return data;
	}
}
