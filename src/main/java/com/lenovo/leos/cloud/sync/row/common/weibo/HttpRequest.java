/*
 * Static helpers that call the Weibo API through the Weibo singleton, plus one call to the app's
 * own server. attention and publish catch WeiboException and turn it into error JSON, so
 * HttpResultBuilder returns a FAIL result instead of throwing. requestUid and
 * requestAttentionsByUid let WeiboException and JSONException reach the caller.
 * requestFinishedTask needs a LenovoID ST and returns null without one; otherwise it posts the
 * task completion and parses the reply into a TaskResult.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.Weibo;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboException;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboParameters;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest {
    
    /**
     * 微博加关注--安全备份
     */
	public static HttpResult attention(Context context, AccessToken token) {
		
    	Weibo weibo = Weibo.getInstance();
      
    	WeiboParameters parameterMap = new WeiboParameters();
    	// The screen name is fixed, so this always follows the same single account.
    	parameterMap.add("screen_name", "安全备份");
    	
    	String result = null;
    	
    	try {
    	     result = weibo.request(context, Weibo.server + "friendships/create.json", parameterMap, "POST", token);
    	} catch (WeiboException e) {
    	    e.printStackTrace();
    	    // The error JSON carries error_code, so the builder takes its failure branch. If
    	    // buildErrorJson itself returns null, builder returns null as well.
    	    result = HttpResultBuilder.buildErrorJson(e);
    	}
    	return HttpResultBuilder.builder(result);
    }
    
    /**
     * 发送微博消息
     * 
     * @param context
     *            要用的context
     * @param token
     *            token
     * @param content
     *            消息内容
     * @return 发布消息后返回的内容
     * @throws UnsupportedEncodingException
     */
	public static HttpResult publish(Context context, AccessToken token, String content)
	        throws UnsupportedEncodingException {
		Weibo weibo = Weibo.getInstance();
		
		WeiboParameters parameterMap = new WeiboParameters();
		parameterMap.add("status", content);
		String result = null;

		try {
    		result = weibo.request(context, Weibo.server + "statuses/update.json", parameterMap, "POST", token);
		} catch (WeiboException e) {
		    e.printStackTrace();
		    result = HttpResultBuilder.buildErrorJson(e);
		}
		return HttpResultBuilder.builder(result);
    }
    
    /**
     * 获取用户id号
     * 
     * @param context
     * @param token
     * @return
     * @throws WeiboException
     * @throws JSONException
     */
	public static String requestUid(Context context, AccessToken token) throws WeiboException, JSONException  {

		Weibo weibo = Weibo.getInstance();
		
		WeiboParameters parameterMap = new WeiboParameters();
    	// The token string is sent both as an explicit parameter and through the token argument of
    	// request.
    	parameterMap.add("access_token", token.getToken());
  
    	String result = weibo.request(context, Weibo.server + "account/get_uid.json", parameterMap, "GET", token);

    	JSONObject jsonResp = new JSONObject(result);
    	// getString throws JSONException when the reply has no "uid", for example on an error
    	// reply.
    	return jsonResp.getString("uid");
	 }
    
    /**
     * 获取用户关注的人的名字
     * 
     * @param context
     * @param uid
     * @param token
     * @return
     * @throws WeiboException
     * @throws JSONException
     */
	 public static List<String> requestAttentionsByUid(Context context, String uid, AccessToken token)
	         throws WeiboException, JSONException {

		 	Weibo weibo = Weibo.getInstance();
	        
	        WeiboParameters parameterMap = new WeiboParameters();
	        parameterMap.add("uid", uid);
	        // A single request is made with cursor 0 and count 200. The loop below never asks for
	        // a later cursor, so only the names in that one reply are returned.
	        parameterMap.add("count", "200");
	        parameterMap.add("cursor", "0");
	        parameterMap.add("access_token", token.getToken());
	        String result = weibo.request(context, Weibo.server + "friendships/friends.json", parameterMap, "GET", token);

	        JSONObject responses = new JSONObject(result);
	        // getJSONArray throws JSONException if "users" is absent, which aborts the whole call.
	        JSONArray users = responses.getJSONArray("users");
	        List<String> names = new ArrayList<String>();
	        for (int i = 0; i < users.length(); i++) {
		        JSONObject user = users.getJSONObject(i);
		        names.add(user.getString("screen_name"));
	        }
	        return names;
        }
    
    /**
     * 完成任务
     */
	public static TaskResult requestFinishedTask(Context context)
	        throws Exception {

		// A null ST makes the method return null before any request is sent.
		String lpsust = LenovoIDApi.getStData(context, "contact.cloud.lps.lenovo.com", true);
      
		if(lpsust == null)
			return null;
         
		HttpURIMaker urlMaker = Utility.getAppURIMaker(context,"v1/completetask");
		JSONObject body = new JSONObject();
		// Task id 5 equals WeiboConstants.TaskCode.ATTENTION_WEIBO_SINA.
		body.put("task_id", 5);
		body.put("complete_info", "");

		String json = BaseNetWorker.doPost(context, urlMaker, body.toString());

        return TaskResultBuilder.builder(json);
    }
    
    /**
     * 完成任务返回的结果
     */
    public static class TaskResult {
    	/**
    	 * Values the server returns in "result"; TaskResultBuilder only distinguishes SUCCESS from
    	 * everything else.
    	 */
    	public static final int SUCCESS = 0;
    	public static final int REPEAT = 1;
    	public static final int ERROR = -1;
    	
        public int result;
        public int awardType;
        public String award;
        public String error;
    }
    
    public static class TaskResultBuilder {
    	public static TaskResult builder(String json) throws JSONException {
    		JSONObject jsonResp = new JSONObject(json);
    		TaskResult result = new TaskResult();
            result.result = jsonResp.getInt("result");
            
            // awardtype and award are read only on SUCCESS. REPEAT, ERROR or any other code reads
            // "error" instead, and a missing key throws JSONException.
            if (result.result == TaskResult.SUCCESS) {
                result.awardType = jsonResp.getInt("awardtype");
                result.award = jsonResp.getString("award");
            } else {
    		    result.error = jsonResp.getString("error");
    		}
        	
    		return result;
    	}
    }
 
}
