/*
 * Collects request parameters and renders them as a sorted, URL-encoded query string. When the
 * user has a username it appends an MD5 signature over the query and the password, and the
 * password goes into the hash only. setUser must run before formURL, which reads the user without
 * a null check.
 */
package com.calsatra.lib.API;

import com.calsatra.lib.User.CalsatraUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApiRequestParams 
{
	private Map<String,String> _parameters = new HashMap<String,String>();
	private CalsatraUser _user;
	private Object _extras;
	
	public void setUser(CalsatraUser user)
	{
		_user = user;
		
		// The username is added only when non-empty, the same test formURL uses to choose signing.
		if(_user.getUsername()!=null && _user.getUsername().length() > 0)
			_parameters.put("username", _user.getUsername()!=null ? _user.getUsername() : "");
	}
	
	public void addParams(Map<String,String> params) {_parameters.putAll(params);}
	public void addParam(String key,String value) {_parameters.put(key, value);}
	public void setReturnType(String returnType) {_parameters.put("type", returnType);}
	public void setAgent(String agent) {_parameters.put("agent",agent);}
	public void setExtras(Object extras) { _extras = extras; }
	
	public Object getExtras()
	{
		return _extras;
	}
	
	public String formURL()
	{
		if(_user.getUsername()!=null && _user.getUsername().length() > 0)
			return formSignedURL();
		else return formAnonymouseURL();
	}
	
	private String formSignedURL()
	{
		String password = "";
		
		if(_user.getPassword() != null) password = _user.getPassword();
		
		StringBuilder urlBuilder = new StringBuilder();
		
		urlBuilder.append(formAnonymouseURL());
   		
		// signature is the MD5 hex of the sorted query plus the password
		try {
			// The hash input is the sorted query, which already ends in '&', followed by
			// '&password=' and the encoded password.
			String queryByBytes = urlBuilder.toString() + "&password=" +
					URLEncoder.encode(password, "UTF8");

			queryByBytes = queryByBytes.replace("*", "%2A");
    		byte[] b = queryByBytes.getBytes("UTF-8");
		
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		b = md.digest(b);
            
    		StringBuilder buf = new StringBuilder();
    		for (byte aB : b) {
                // Masking with 0xFF makes the byte unsigned and the '0' pads single digits, so
                // byte 0x0A gives "0a" and -1 gives "ff", 32 hex characters in all.
                String tmp = Integer.toHexString(aB & 0xFF);
                if (tmp.length() == 1) {
                    buf.append('0');
                }
                buf.append(tmp);
            }
    		
    		// The signature goes straight after the trailing '&' and is the last parameter, with
    		// no '&' after it.
    		urlBuilder.append("signature=");
    		urlBuilder.append(URLEncoder.encode(buf.toString(), "UTF8"));
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
		
		return urlBuilder.toString();
	}
	
	private String formAnonymouseURL()
	{
		StringBuilder urlBuilder = new StringBuilder();
    	
   		Object[] keys = _parameters.keySet().toArray();
   		// Sorting gives the same order whatever the HashMap iteration order; e.g. keys {username,
   		// action} render as 'action=...&username=...&'.
   		Arrays.sort(keys);
   		
   		try {
   			for(Object key : keys)
       		{
   				urlBuilder.append(key);
   				urlBuilder.append("=");
       			// URLEncoder leaves '*' unescaped and encodes spaces as '+'; '*' is turned into
       			// %2A here.
       			String url = 
       					URLEncoder.encode(_parameters.get(key), "UTF8").replace("*", "%2A");

       			urlBuilder.append(url);    			
       			urlBuilder.append("&");
       		}
   		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
   			
    	return urlBuilder.toString();
	}
}
