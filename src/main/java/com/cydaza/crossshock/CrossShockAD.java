/*
 * Client for an ad exchange server: one shared instance holds the app key, a per-device user key
 * and the fetched ad list, and each get_ method sends one form-encoded POST to a page under
 * BaseUrl and reads a pipe-separated reply whose first field is 1 on success. init must run before
 * any request, since it creates the ad list and reads the user key; get_GetList then fills the
 * list that the activity and adapter display. Every request blocks its caller for up to the 5
 * second connect and read timeouts, and all failures are logged and turned into false or 0 rather
 * than thrown.
 */
package com.cydaza.crossshock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CrossShockAD
{
    // 본 객체를 싱글톤 객체로 선언합니다.
    public static CrossShockAD crossShock = null;
	
    /**
     * Stored by init and used by get_Click to start the view intent; null until init runs.
     */
    public Context globalContext;
    public String appKey = "YOUR_APP_KEY";
    /**
     * Set by init to the device's Settings.Secure.ANDROID_ID and sent as UserKey with every
     * request.
     */
    public String userKey;
    
    /**
     * Prefix for ad icons; an item's IconName is appended to it to form the download URL.
     */
    public String BaseIconUrl = "http://ads.example/Icon/";
    
    public String BaseUrl = "http://ads.example:9696/Client/";
    
    public static String TAG = "CROSS";
    
    /**
     * Null until init, which replaces it with an empty list; get_GetList appends to it and never
     * clears it, so calling get_GetList twice lists each ad twice.
     */
    public ArrayList<ADItem> mAdList;
    public class ADItem {
    	// Ad Item 구조체 정의합니다.
    	public String Name;
    	public String AppKey;
    	public String IconName;
    	public String Introduce;
    	public int nReward;
    	public Bitmap icon;
    	
    	/**
    	 * Expects at least five '&'-separated fields in the order name, app key, icon name,
    	 * introduction, reward; e.g. "Game&K1&g.png&Fun&10" gives Name Game, AppKey K1, IconName
    	 * g.png, Introduce Fun, nReward 10. Fewer fields throw ArrayIndexOutOfBoundsException and
    	 * a non-numeric reward throws NumberFormatException, both caught by get_GetList; extra
    	 * fields are ignored.
    	 */
    	public ADItem(String data)
    	{
    		String[] ss = data.split("&");
    		Name = ss[0];
    		AppKey = ss[1];
    		IconName = ss[2];
    		Introduce = ss[3];
    		nReward = Integer.parseInt(ss[4]);
    		// icon starts null and nothing in this class sets it.
    		icon = null;
    	}
    }
   
    public CrossShockAD()
    {
        // permitAll lifts StrictMode checks only for the thread running this constructor, the
        // first caller of getInstance, so blocking network calls made on that thread are not
        // stopped by StrictMode; other threads keep their own policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }
    
    public static CrossShockAD getInstance()
    {
        // Created on first call and reused afterwards, so every caller shares the same keys and ad
        // list.
        if (crossShock == null)
        {
        	crossShock = new CrossShockAD();
        }
 
        return crossShock;
    }
    
    
    public ArrayList<ADItem> GetAdList()
    {
    	return mAdList;
    }
    
    
    public ADItem GetAdItem(int pos)
    {
    	// Throws IndexOutOfBoundsException for a position outside the list and
    	// NullPointerException before init.
    	return mAdList.get(pos);
    }
    
    public boolean isInitAD = false;
    public boolean isInitAD()
    {
    	return isInitAD;
    }
    
    public void init(Context mContext)
    {
    	globalContext = mContext;
    	
		isInitAD = true;
		mAdList = new ArrayList<ADItem>();
		
		// ANDROID_ID gives a per-device string used as UserKey in every request.
		userKey = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
    }
    

	// Request POST
	
    public boolean get_GameStart()
    {
    	Log.d(TAG, "get_GameStart");
    	
        String url = BaseUrl + "GameStart.aspx";
           
        // Each request builds a fresh client, so no connection or cookie state carries between
        // calls.
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            
            HttpParams httpParams = http.getParams();
            // 5000 ms to connect and 5000 ms to wait for data; a timeout throws and falls into the
            // catch, returning false.
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            
            // Success only when the whole body is exactly "1"; any other reply, including "1|x" or
            // trailing whitespace, returns false.
            if(retStr.equals("1"))
            	return true;
            else
            {
            	String[] lines = retStr.split("|");
            }
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_GameStart");
            e.printStackTrace();
        }
        
        return false;
    }    
    
    public boolean get_GetList()
    {
    	Log.d(TAG, "get_GetList");
    	
        String url = BaseUrl + "GetList.aspx";
           
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            
            HttpParams httpParams = http.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            // A reply like "1|Game&K1&g.png&Fun&10|Other&K2&o.png&Hi&5" yields status 1 and then
            // one ADItem per remaining token; StringTokenizer skips empty tokens, so "1||x" is
            // read as "1|x".
            StringTokenizer tokens = new StringTokenizer(retStr, "|");
        	// An empty body makes nextToken throw NoSuchElementException and a non-numeric status
        	// throws NumberFormatException; both end in the catch and return false.
        	if(Integer.parseInt(tokens.nextToken()) == 1)
        	{
        		while(tokens.hasMoreTokens())
        		{
        			ADItem item = new ADItem(tokens.nextToken());
        			// Items added before a malformed record stay in the list even though the call
        			// then returns false.
        			mAdList.add(item);
        		}
        		// Status 1 with no records returns true and leaves the list unchanged.
        		return true;
        	}
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_GetList");
            e.printStackTrace();
        }
        
    	return false;
    }
    
    // 광고 클릭.
    public boolean get_Click(String destAppKey)
    {
    	Log.d(TAG, "get_Click : " + destAppKey);
    	
        String url = BaseUrl + "Click.aspx";
           
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            // DestAppKey names the ad that was picked, alongside this app's own AppKey.
            nameValuePairs.add(new BasicNameValuePair("DestAppKey", destAppKey));
            
            HttpParams httpParams = http.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            
            StringTokenizer tokens = new StringTokenizer(retStr, "|");
        	if(Integer.parseInt(tokens.nextToken()) == 1)
        	{
        		// The token after the status is taken as the URL to open; a missing token throws
        		// and returns false.
        		String download_url = tokens.nextToken();
        		
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
        		// startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, and
        		// globalContext is whatever init received, so the flag keeps the launch working
        		// for any context.
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.setData(Uri.parse(download_url));            	
            	// globalContext must have been set by init; otherwise this throws
            	// NullPointerException, caught below as a failed click.
            	globalContext.startActivity(intent);
        		return true;
        	}
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_Click");
            e.printStackTrace();
        }
        
    	return false;
    }

    public int get_RewardCheck(int rewardClear)
    {
    	Log.d(TAG, "get_RewardCheck : " + rewardClear);
    	
        String url = BaseUrl + "RewardCheck.aspx";
           
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            nameValuePairs.add(new BasicNameValuePair("RewardClear", String.valueOf(rewardClear)));
            
            HttpParams httpParams = http.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            StringTokenizer tokens = new StringTokenizer(retStr, "|");
        	// A reply "1|4" returns 4; any failure returns 0, which callers cannot tell apart from
        	// a real count of 0.
        	if(Integer.parseInt(tokens.nextToken()) == 1)
        	{
        		int nCount = Integer.parseInt(tokens.nextToken());
        		
        		return nCount;
        	}
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_RewardCheck");
            e.printStackTrace();
        }
        
    	return 0;
    }

    public boolean get_RankingFeed(int rankingFeed)
    {
    	Log.d(TAG, "get_RankingFeed : " + rankingFeed);
    	
        String url = BaseUrl + "RankingFeed.aspx";
           
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            nameValuePairs.add(new BasicNameValuePair("RankingFeed", String.valueOf(rankingFeed)));
            
            HttpParams httpParams = http.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            
            // Split with the escaped pipe keeps empty fields, but only the first is read, so "1"
            // and "1|anything" both return true; an empty body gives "" here and parseInt throws,
            // returning false.
            String[] lines = retStr.split("\\|");
        	if(Integer.parseInt(lines[0]) == 1)
        	{
        		return true;
        	}
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_RankingFeed");
            e.printStackTrace();
        }
        
    	return false;
    }

    public boolean get_GameFeed(int feedType, String gameFeed)
    {
    	// Only feedType is logged; the gameFeed text is sent but not logged.
    	Log.d(TAG, "get_GameFeed : " + feedType);
    	
        String url = BaseUrl + "GameFeed.aspx";
           
        HttpClient http = new DefaultHttpClient();
        
        try {
        	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
            nameValuePairs.add(new BasicNameValuePair("UserKey", userKey));
            nameValuePairs.add(new BasicNameValuePair("AppKey", appKey));
            nameValuePairs.add(new BasicNameValuePair("FeedType", String.valueOf(feedType)));
            nameValuePairs.add(new BasicNameValuePair("GameFeed", gameFeed));
            
            HttpParams httpParams = http.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            
            HttpPost httpPost = new HttpPost(url);                
            UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8); 
            
            httpPost.setEntity(entityRequest);
            
            HttpResponse responsePost = http.execute(httpPost);
            HttpEntity resEntity = responsePost.getEntity();
            
            String retStr = EntityUtils.toString(resEntity);
            Log.d(TAG, retStr);
            
            String[] lines = retStr.split("\\|");
        	if(Integer.parseInt(lines[0]) == 1)
        	{
        		return true;
        	}
            
        } catch (Exception e) {
            Log.d(TAG, "ERROR get_GameFeed");
            e.printStackTrace();
        }
        
    	return false;
    }
    
}
