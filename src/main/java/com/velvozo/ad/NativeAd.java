/*
 * Loads one native ad and exposes its text and image fields to the host app. setAdID starts the
 * chain: a background task reads the advertising ID, and its onPostExecute stores it in Andid and
 * posts to handler. handler then builds the request URL from the zone and DeviceInfo values and
 * runs WebServiceConnect, with GetAdHandler receiving the reply. GetAdHandler routes the reply by
 * banner type: it fills this object's fields, forwards bannerFBContent to the listener, or reports
 * failure. A native result triggers impression requests through feebackURL, and
 * registerViewForInteraction sends a click request and opens the target address.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvozo.ad.Listener.AdNativeListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NativeAd {

	private static final String TAG = "CFNativeAd";
	/**
	 * Every callback site checks this for null, so results, clicks and failures are dropped until
	 * setOnNativeListener has been called.
	 */
	private AdNativeListener mAdNativeListener;
	
	/**
	 * setNativeAD copies this from the result item's p. feebackURL replaces its colons with commas
	 * in impression and click URLs, so it must be set before types 1 and 2 run.
	 */
	private String P;
	private String zone;
	private String advertiser;
	private String adTitle;
	private String adContent;
	private String adCoverImage;
	private String adButtonText;
	/**
	 * Holds the item's bannerUrl, which is the address opened on click.
	 */
	private String adClickTarck;
	private String adImpTarck;
	
	public Context context;	
	public boolean outputDebugInfo;
	/**
	 * Written in getWebAd's onPostExecute before the request is posted. getConnParameter turns
	 * null into adid=0, whereas MessageFormat in feebackURL prints null as the text null.
	 */
	String Andid;
	
	public NativeAd(Context context) {
		this.context = context;
		this.outputDebugInfo = false;
	}
	
	public void setAdID(String zStr) {
		zone = zStr;
		// Setting the zone starts a fetch at once, and each call starts a new one. The listener
		// has to be in place before the reply arrives or the result is lost.
		getWebAd();
	}
	
	private String getConnParameter (Context mContext) {
		String strAdid;
		
		// Builds the query tail. Each piece already carries its key, so the pieces are joined with
		// ampersands, e.g. &adid=0&lat=...&tcn=0. Each field below calls getConnectionPara again,
		// so the device lookups run once per field.
		if (Andid == null) {
			strAdid = String.format("adid=%s", "0");
		} else {
			strAdid = String.format("adid=%s", Andid);
		}
		
		DeviceInfo mConnectionHelper = new DeviceInfo();
		
		String strLat = mConnectionHelper.getConnectionPara(mContext).lat;    //緯度
		String strLng = mConnectionHelper.getConnectionPara(mContext).lng;    //經度
		String strAnid = mConnectionHelper.getConnectionPara(mContext).anID;  //anid
		String strTcn = mConnectionHelper.getConnectionPara(mContext).strTcn; //電信業者
		String strNet = mConnectionHelper.getConnectionPara(mContext).net;    //網路類型
		String strAppid = mConnectionHelper.getConnectionPara(mContext).appID; //程式識別碼
		String strO = mConnectionHelper.getConnectionPara(mContext).osID; //作業系統類型
		String strD = mConnectionHelper.getConnectionPara(mContext).deviceID; //裝置類型
		String strI = mConnectionHelper.getConnectionPara(mContext).ipsID; //運營商編碼
		String strV = mConnectionHelper.getConnectionPara(mContext).versionNum; //API 版本
		String strDn = mConnectionHelper.getConnectionPara(mContext).deviceBrand; //裝置品牌
		String strW = mConnectionHelper.getConnectionPara(mContext).screenWidth; //螢幕尺寸
		String strH = mConnectionHelper.getConnectionPara(mContext).screenHigh;
		String strDip = mConnectionHelper.getConnectionPara(mContext).dip;       //DPI設定
		// Order of the tail: adid, lat, lng, anid, n, appid, o, d, i, v, dn, w, h, dip, tcn. osVer
		// is collected but not sent.
		return String.format("&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s",
				strAdid, strLat, strLng, strAnid, strNet, strAppid, strO, strD, strI, strV, strDn,
				strW, strH, strDip, strTcn);
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this NativeAd. It ignores the message contents and reads zone and Andid from
	 * fields.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
				String strPara = getConnParameter(context);
				// 代入網路api
				WebServiceConnect wscWSConn = new WebServiceConnect(context, GetAdHandler);
				WebServiceDO.WebServiceFuncDO wscWSFuncDO = (new WebServiceDO()).new WebServiceFuncDO();
				wscWSFuncDO.FuncName = "";
				wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserAd;
				// Example: zone 123 gives app.json?z=123&adid=...; String.valueOf turns a null
				// zone into the text null.
				wscWSFuncDO.WebServiceUrl = "http://serve.bannerhub.example/adserver/app.json?z="+ String.valueOf(zone) + strPara;
		        List<BasicNameValuePair> lstParams = new ArrayList<BasicNameValuePair>();    
		        wscWSFuncDO.lstParams = lstParams;                                    // 打api的參數集合
		        wscWSConn.execute(wscWSFuncDO);
		};
	};
	
	private void getWebAd() {
		   // Any failure to read the advertising ID leaves the result null, and the request still
		   // goes out, with adid=0.
		   AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			    @Override
			    protected String doInBackground(Void... params) {
			    	AdvertisingIdClient.Info adinfo = null;
			    	try {
			    		adinfo = AdvertisingIdClient.getAdvertisingIdInfo(context);  
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}  
			    	String id = null;
			    	try {
			    		id = adinfo.getId();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}  
			        return id;
			    }

			    @Override
			    protected void onPostExecute(String result) {
			    	Message message = Message.obtain();
			    	message.obj = result;
					message.what = 0;
					// Andid is stored before the message is sent, so getConnParameter in handler
					// already sees the new value.
					Andid = result;
					handler.sendMessage(message);
			    };
			};  
			  
		 task.execute(); 
	}
	
	/**
	 * Overrides dispatchMessage, so every message comes here directly. A ResultDO with an item is
	 * routed by bannerType: 9 fills the native fields and 8 goes to setFBNative. Any other type,
	 * or a missing message, object or item, reports failure.
	 */
	private Handler GetAdHandler = new Handler() {
		
		@Override
		public void dispatchMessage(Message msg) {
			// 網路成功拿回資料後 自行解析
			
				if (msg != null && msg.obj != null) {
					WebServiceDO.ResultDO resultDo = (WebServiceDO.ResultDO)msg.obj;
					
					if (outputDebugInfo) {
	                	// jsonValue is read through the class name, so it is a static field of
	                	// WebServiceConnect rather than part of this reply.
	                	Log.d(TAG, WebServiceConnect.jsonValue);
	                }
					
					if (resultDo.item != null) {
						
						// 依照廣告型式呼回不同Method
						switch (resultDo.item.bannerType) {
						
							case 9:  //Sponsored ad jsonObject
								setNativeAD(resultDo.item);
								break;
								
							case 8:  //Sponsored ad fb
								setFBNative(resultDo.item);
								break;
						
							default:
								if (mAdNativeListener != null) {
				            		mAdNativeListener.onNativeAdOnFailed();
				            	}
								break;
						}
						
					} else {
						if (mAdNativeListener != null) {
		            		mAdNativeListener.onNativeAdOnFailed();
		            	}
					}
				} else if (mAdNativeListener != null) {
					mAdNativeListener.onNativeAdOnFailed();
				}
			
		}};
	
	private void setFBNative(WebServiceDO.ItemDO resultDo) {
		// Only a mediaType of exactly "FB Native" forwards bannerFBContent; any other type does
		// nothing and no failure is reported.
		if (resultDo.mediaType.equals("FB Native") && mAdNativeListener != null) {
			mAdNativeListener.getFBNativeID(resultDo.bannerFBContent);
		}
	}
	
	private void setNativeAD(WebServiceDO.ItemDO resultDo) {
		adTitle = resultDo.tilte;
		adContent = resultDo.body;
		advertiser = resultDo.advertiser;
		adButtonText = resultDo.buttonText;
		adCoverImage = resultDo.imagURL;
		adImpTarck = resultDo.impTarck;
		adClickTarck = resultDo.bannerUrl;
		P = resultDo.p;
		
		// The fields are copied first because feebackURL reads P and adImpTarck. The listener
		// receives this object only after both requests have been started.
		feebackURL(1);   // impression
		feebackURL(3);   // CF Impression Do
		
		if (mAdNativeListener != null) {
    		mAdNativeListener.onNativeAdResult(this);
    	}
	}
	
	public void downloadAndDisplayImage(final String coverImg, final ImageView imageView) {
		// The image is fetched in the background and set on the view on the main thread; a failed
		// fetch passes a null bitmap, which clears the view.
		AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Bitmap doInBackground(String... arg0) {
				return getBitmapFromURL(coverImg);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}

		};
		task.execute();
	}
	
	private static Bitmap getBitmapFromURL(String strURL) {
		Bitmap bitmap = null;
		// The result stays null on an IOException, or when BitmapFactory cannot decode the stream
		// as an image.
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public void registerViewForInteraction(LinearLayout cell) {// onClick 事件 
		cell.setOnClickListener(new View.OnClickListener() {
			// 開啟廣告導向的網址
		    @Override
		    public void onClick(View v) {
        		// adClickTarck is set only by setNativeAD, so a click needs an earlier type 9
        		// result. The click request uses the same P and Andid as the impression and is
        		// started before the viewer opens.
        		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickTarck));
        		feebackURL(2);  // Click hit
        		context.startActivity(it);
        		if (mAdNativeListener != null) {
            		mAdNativeListener.onNativeAdClick();
            	}
		    }
		});
	}
	
	/**
	 * Impression && Click && CF Impression Do 回傳
	 * @param type 1:Impression , 2:Click , 3:CF Impression Do
	 */
	
	private void feebackURL(int type) {
		
		// Types 1 and 2 build a tracking URL with MessageFormat. info holds P with colons turned
		// into commas, gl is fixed at 0,0, and the last slot receives the whole tcn=... pair. Type
		// 3 sends the item's own impression URL unchanged, and any other type leaves WebServiceUrl
		// unset.
		String strOSVersion = android.os.Build.VERSION.RELEASE;
		String strBrand = android.os.Build.BRAND; // 裝置品牌
		
		WebServiceConnect wscWebService = new WebServiceConnect(context, null);
        WebServiceDO.WebServiceFuncDO wscWSFuncDO = (new WebServiceDO()).new WebServiceFuncDO();
        wscWSFuncDO.FuncName = "";
        wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
        
        DeviceInfo deviceInfo = new DeviceInfo();
        if (type == 1) {
        	// Example: a P of 12:34 becomes info=12,34. getConnectionPara here also needs context
        	// to be an Activity.
        	wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://metrics.tracker.example/dmpreceiver/viewreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&{6}",
        															P.replace(":", ","),Andid,"0,0", strBrand, strOSVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn );
        } else if (type == 2) {
        	wscWSFuncDO.WebServiceUrl = MessageFormat.format("https://metrics.tracker.example/dmpreceiver/clickreceiver?DMP_SR=clickforce&DMP_TYPE=APP&info={0}&appid={1}&gl={2}&os=Android&brand={3}&release={4}&nt={5}&{6}",
															P.replace(":", ","),Andid,"0,0", strBrand, strOSVersion, deviceInfo.getNetWork(context), deviceInfo.getConnectionPara(context).strTcn );
        } else if (type == 3) {
        	wscWSFuncDO.WebServiceUrl = adImpTarck;
        }
        
        List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
        wscWSFuncDO.lstParams = lstFeebackParams;
        wscWebService.execute(wscWSFuncDO);
	}
	
	/**
	 * 接口：取得target ad tilte
	 * @return adTitle
	 */
	
	public String getAdTitle() {
		// This getter and the ones below return null until setNativeAD has run for a type 9
		// result.
		return adTitle;
	}
	
	/**
	 * 接口:取得target ad body
	 * @return adContent
	 */
	
	public String getAdContent() {
		return adContent;
	}
	
	/**
	 * 接口:取得advertiser name
	 * @return advertiser
	 */
	
	public String getAdvertiser() {
		return advertiser;
	}
	
	/**
	 * 接口:取得ad call to action text
	 * @return adButtonText
	 */
	
	public String getAdButtonText() {
		return adButtonText;
	}
	
	/**
	 * 接口:取得ad image
	 * @return adCoverImage
	 */
	
	public String getAdCoverImage(){
		return adCoverImage;
	}
	
	/**
	 * eventlistener callback
	 * @param l listener
	 */
	
	public void setOnNativeListener(AdNativeListener l){
		// Replaces any earlier listener; passing null silences all callbacks.
		mAdNativeListener = l;
	}
}
