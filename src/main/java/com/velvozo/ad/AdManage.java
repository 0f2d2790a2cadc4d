/*
 * Fetches an ad description as JSON over HTTP, turns it into WebServiceDO objects and passes them
 * to a listener. It also requests tracking URLs and detects tablets. webserviceConnect reads the
 * response body on a worker thread, reports 4xx and 5xx statuses through the listener's error
 * callback, then in onPostExecute stores the raw text in a shared static field and passes
 * parserAd's result to getJsonObj. Call setOnAdManageLoaded before execute, or neither callback
 * fires. feebackURL requests a URL and only reads its status code.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.velvozo.ad.Listener.AdManageListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class AdManage {
	
	public static class webserviceConnect extends AsyncTask<String, Void, String>
	{
		AdManageListener mAdManageListener;
		public Context context;
		private AsyncTask mMyTask;
		/**
		 * Static, so every instance shares it. It holds the last completed response body, and an
		 * empty string after a failed request.
		 */
		public static String jsonValue;
		public webserviceConnect(Context context)
		{
			this.context = context;
		}

		@Override
		protected String doInBackground(String... requestURL) 
		{
			HttpURLConnection conn = null;
			StringBuilder jsonString = new StringBuilder();
			try {
				URL url = new URL(requestURL[0]);
				conn = ( HttpURLConnection ) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				int status = conn.getResponseCode();
				// Only status 200 is read. Any other status leaves the body empty, so
				// onPostExecute hands "" to parserAd, which returns null.
				if(status == 200) {
					InputStream is = conn.getInputStream();
					InputStreamReader isReader = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isReader);
					String line;
					// readLine drops line breaks, so the lines are joined into one string, which
					// is harmless for JSON.
					while ((line = br.readLine()) != null) {
						jsonString.append(line);
					}
				}else{
					// 無廣告
					// 檢查什麼狀況
					// 0 沒名稱
					// 1 file not found 4xx
					// 2 ex error
					// 3 not online
					// 4 not found
					// 5 server error
					if (status >= 400 && status < 500) {
						// 404
						String errorUrl = MessageFormat.format("http://t.adserver.example/e?p={0}&errorType={1}", "0", "4");
						if(mAdManageListener != null){
							// This callback runs on the AsyncTask worker thread, not the UI
							// thread. Statuses below 400 other than 200 report nothing.
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					} 
					else if (status >= 500) 
					{
						// 500
						String errorUrl = MessageFormat.format("http://t.adserver.example/e?p={0}&errorType={1}", "0", "5");
						if(mAdManageListener != null){
							mAdManageListener.getOnRequestErrorURL(errorUrl);
						}
					}
				}
			} catch (IOException e) {
				// A network failure is only printed, and the empty body then follows the same null
				// path as a non-200 status.
				e.printStackTrace();
			}finally{
				if (conn != null) {
					conn.disconnect();
				}
			}
			return jsonString.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			jsonValue = result;
			// adobj is null whenever the body was empty or not a JSON object, so getJsonObj must
			// accept null.
			WebServiceDO.ResultDO adobj = parserAd(result);
			if(mAdManageListener != null){
				mAdManageListener.getJsonObj(adobj);
			}
		}
		public void setOnAdManageLoaded(AdManageListener listener) {
	        mAdManageListener = listener;
	    }
	}
	
	
	/**
	 * Sends a GET with the platform's default User-Agent and returns the status code, or -1 when
	 * an IOException occurs.
	 */
	public static class feebackURL extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
		}
		
	    @Override
	    protected Integer doInBackground(String... urls) {
	        int responseCode = -1;
	        HttpURLConnection conn = null;
	        try {
				URL url = new URL(urls[0]);
				conn = ( HttpURLConnection ) url.openConnection();
				conn.setDoInput(true);
				conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
				conn.connect();
				responseCode = conn.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if (conn != null) {
					conn.disconnect();
				}
			}
	        return responseCode;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	if(result == 200){
	    		
	    	}else if(result >= 400 && result < 500){
	    		//404
	    		
	    	}else if(result < 500){
	    		
	    	}
	    }
	}
	
	/**
	 * Missing keys read as "" through optString and as 0 through optInt. bannerType decides how
	 * bannerContent is read: 6 and 9 read fields from an object, 8 keeps the raw string, and any
	 * other value treats it as the banner image string. A body that is not a JSON object returns
	 * null.
	 */
	static WebServiceDO.ResultDO parserAd(String response){
		WebServiceDO.ResultDO wsdo = new WebServiceDO().new ResultDO();
		JSONObject jo = null;
		try {
			jo = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jo == null){
			
			wsdo = null;
		}else{
			wsdo.result = jo.optString("result");
			wsdo.error_msg = jo.optString("error_msg");
			wsdo.p = jo.optString("p");
			JSONObject joItem = jo.optJSONObject("item");
			if(joItem != null){
				wsdo.item = new WebServiceDO().new ItemDO();
				wsdo.item.bannerUrlType = joItem.optString("bannerUrlType");
				wsdo.item.bannerUrl = joItem.optString("bannerUrl");
				wsdo.item.mediaType = joItem.optString("mediaType");
				wsdo.item.impTarck = joItem.optString("impTarck");
		    	wsdo.item.icon = joItem.optString("icon");
		    	wsdo.item.iconDisplay = joItem.optString("iconDisplay");
		    	wsdo.item.iconUrl = joItem.optString("iconUrl");
		    	wsdo.item.bannerType = joItem.optInt("bannerType");
		    	if(wsdo.item.bannerType == 6){
		    		JSONObject content = joItem.optJSONObject("bannerContent");
		    		// A missing or non-object bannerContent becomes an empty object, so every
		    		// field below reads as "".
		    		if (content == null) content = new JSONObject();
		    		wsdo.item.bannerImage = content.optString("background");
		    		wsdo.item.videoUrl = content.optString("video");
		    		wsdo.item.leftImage = content.optString("lBtnImg");
		    		wsdo.item.rightImage = content.optString("rBtnImg");
		    		wsdo.item.leftUrl = content.optString("lBtnUrl");
		    		wsdo.item.rightUrl = content.optString("rBtnUrl");
		    		wsdo.item.topUrl = content.optString("topUrl");
		    		wsdo.item.vTrack = content.optString("vTrack");
		    		// For type 6, topUrl replaces the bannerUrl value set above.
		    		wsdo.item.bannerUrl = wsdo.item.topUrl;
		    	}
		    	else if(wsdo.item.bannerType == 8){
		    		wsdo.item.bannerFBContent = joItem.optString("bannerContent");
		    	}
		    	else if(wsdo.item.bannerType == 9){
		    		JSONObject content = joItem.optJSONObject("bannerContent");
		    		if (content == null) content = new JSONObject();
		    		wsdo.item.tilte = content.optString("title");
		    		wsdo.item.body = content.optString("content");
		    		wsdo.item.advertiser = content.optString("advertiser");
		    		wsdo.item.buttonText = content.optString("button_text");
		    		wsdo.item.imagURL = content.optString("image");
		    	}
		    	else{			    		
		    		wsdo.item.bannerImage = joItem.optString("bannerContent");
		    	}
				wsdo.item.hasTrack = joItem.optString("hasTrack");
				wsdo.item.trackUrl = joItem.optString("trackUrl");
				// Always "0" here, whatever the response says.
				wsdo.item.hasAction = "0";
				// The item key is uppercase "P", unlike the top-level "p".
				wsdo.item.p = joItem.optString("P");
				int colon = wsdo.item.p.indexOf(":");
				// bannerCode is the text before the first colon, so "AB12:xyz" gives "AB12". With
				// no colon the whole value is kept, and "" stays "".
				wsdo.item.bannerCode = colon < 0 ? wsdo.item.p : wsdo.item.p.substring(0, colon);
			}
		}
		return wsdo;
	}
	
	/**
	 * True only when the screen size class is at least LARGE and densityDpi equals one of the
	 * listed buckets; any other density returns false. The context must be an Activity, or the
	 * cast throws ClassCastException.
	 */
	public static boolean isTabletDevice(Context activityContext) {
        // Verifies if the Generalized Size of the device is at least LARGE to be
        // considered a Tablet
        boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) activityContext;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // If large, checks if the density is one of the known density buckets
        if (xlarge) {
            // MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
            // DENSITY_TV=213, DENSITY_XHIGH=320
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_280
                    || metrics.densityDpi == DisplayMetrics.DENSITY_400 || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_560 || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return true;
            }
        }
        return false;
    }
}
