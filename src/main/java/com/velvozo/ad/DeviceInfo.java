/*
 * Gathers location, identity, network, screen and carrier values for an ad request, each formatted
 * as a key=value string so a caller can join them with ampersands. getConnectionPara builds a
 * fresh DeviceDo on each call. It reads system services one step at a time and falls back to a
 * placeholder such as "0" or an empty string when a lookup returns nothing or throws. It uses
 * getBrandId and getTcnSt to turn the build brand and the carrier name into short codes. getAndid
 * and getNetWork are separate lookups for the advertising ID and the connected network's type
 * name; strAndid, written by getAndid's task, is the only state kept between calls.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.List;

public class DeviceInfo {
	
	/**
	 * Holds the advertising ID from the most recent getAndid task to reach onPostExecute; it is
	 * null until one has, and getAndid returns it only when waiting on the task throws.
	 */
	String strAndid;
	
	/**
	 * Holds one set of request parameters. Every field that getConnectionPara fills already
	 * carries its query key, e.g. lat=25.033, so callers append the values as they are;
	 * getConnectionPara leaves nt and adID null. As an inner class it needs an enclosing
	 * DeviceInfo.
	 */
	public class DeviceDo {
		
		public String net;
		public String anID;
		public String lat;
		public String lng;
		public String appID;
		public String osID;
		public String deviceID;
		public String ipsID;
		public String versionNum;
		public String deviceBrand;
		public String screenWidth;
		public String screenHigh;
		public String dip;
		public String strTcn;
		public String nt;
		public String adID;
		public String osVer;
	}
	
	/**
	 * 收集廣告請求所需的裝置參數
	 * @return device parameters
	 */
	
	public DeviceDo getConnectionPara(Context context){
		DeviceDo deviceDo = new DeviceDo();
		/////////////////  lat & lng //////////////////////////////
		try {
			// Providers are tried in the order the LocationManager lists them, and the loop stops
			// at the first enabled one with a cached fix. An enabled provider without a fix writes
			// zero placeholders and the loop goes on, so a later fix overwrites them. If no
			// provider is enabled, lat and lng stay null; any exception thrown here gives lat=0
			// and lng=0.
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        List<String> providers = locationManager.getAllProviders();
	        Location NowLocation = null;
	        for (String provider : providers) {
	            if (locationManager.isProviderEnabled(provider)) {
	        		NowLocation = locationManager.getLastKnownLocation(provider);
	                if (NowLocation != null) {
	                	if (String.valueOf(NowLocation.getLatitude()) != null && String.valueOf(NowLocation.getLongitude()) != null) {
		                	// Example: a fix at 25.0330, 121.5654 yields lat=25.033 and
		                	// lng=121.5654, since String.valueOf drops trailing zeros of a double.
		                	deviceDo.lat = String.format("lat=%s", String.valueOf(NowLocation.getLatitude()));  //緯度
		                	deviceDo.lng = String.format("lng=%s", String.valueOf(NowLocation.getLongitude()));  //經度
		                	break;
	                	} else {
	    	                deviceDo.lat = String.format("lat=%s", String.valueOf(0));  //緯度
	    	                deviceDo.lng = String.format("lng=%s", String.valueOf(0));  //經度
	                	}
	                }  else {
		                deviceDo.lat = String.format("lat=%s", String.valueOf(0));  //緯度
		                deviceDo.lng = String.format("lng=%s", String.valueOf(0));  //經度
	                }
	            }
	        }
		} catch (Exception e) {
			deviceDo.lat = String.format("lat=%s", String.valueOf(0));  //緯度
            deviceDo.lng = String.format("lng=%s", String.valueOf(0));  //經度
		}
		/////////////////  lat & lng //////////////////////////////
		
		/////////////////  anid //////////////////////////////
		try {
			// A null device ID and any exception from the lookup both give anid=0.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			if (tm.getDeviceId() != null) {
            	deviceDo.anID = String.format("anid=%s", tm.getDeviceId()); //anid
			} else {
				deviceDo.anID = String.format("anid=%s", "0"); //anid
			}
		} catch (Exception e) {
			deviceDo.anID = String.format("anid=%s", "0"); //anid
		}
		/////////////////  anid //////////////////////////////
		
		/////////////////  n //////////////////////////////
		try {
			ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A mobile state of CONNECTED or CONNECTING takes precedence over Wi-Fi. Wi-Fi gives
			// n=2 only when mobile is in neither state, and every other outcome ends as n=3. That
			// includes an exception such as a null NetworkInfo for a network type the device
			// lacks.
			NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	
			if (mobile == NetworkInfo.State.CONNECTED|| mobile == NetworkInfo.State.CONNECTING) {
				deviceDo.net = String.format("n=%s", "3"); //網路類型
			} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				deviceDo.net = String.format("n=%s", "2");
			} else {
				deviceDo.net = String.format("n=%s", "3");
			}
		} catch (Exception e) {
			deviceDo.net = String.format("n=%s", "3");
		}
		
		/////////////////  n //////////////////////////////
		
		/////////////////  appID //////////////////////////////
		if (context.getPackageName() != null) {
        	// Example: package com.example.app gives appid=com.example.app.
        	deviceDo.appID = String.format("appid=%s",  context.getPackageName()); //應用程式識別碼  
		} else {
			deviceDo.appID = String.format("appid=%s", "0");
		}
		/////////////////  appID //////////////////////////////
		
		/////////////////  osID //////////////////////////////
		deviceDo.osID = String.format("o=%s", "6");       // 作業系統類型
		/////////////////  osID //////////////////////////////
		
		/////////////////  dId //////////////////////////////
		deviceDo.deviceID = String.format("d=%s", "2");  // 裝置類型
		/////////////////  dId //////////////////////////////
		
		/////////////////  ipsID //////////////////////////////
		try {
			// getSimOperator gives the SIM operator's numeric code (MCC followed by MNC). When it
			// is null or the lookup throws, the key is still sent, as i= with an empty value.
			TelephonyManager tel = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
        	String strOperator = tel.getSimOperator();
        	if (strOperator != null) {
        		deviceDo.ipsID = String.format("i=%s", strOperator); //運營商編碼
        	} else {
        		deviceDo.ipsID = String.format("i=%s", ""); //若不可用時，請填空字串。
        	}
		} catch (Exception e) {
			deviceDo.ipsID = String.format("i=%s", ""); //若不可用時，請填空字串。
		}
		/////////////////  ipsID //////////////////////////////
		
		/////////////////  versionNum //////////////////////////////
		deviceDo.versionNum = String.format("v=%s", "1.2.4");      // API 版本
		/////////////////  versionNum //////////////////////////////
		
		/////////////////  dn deviceBrand //////////////////////////////
		String brand = getBrandId();
		if (brand != null) {
			// getBrandId returns either a code from its table or "0", so a known brand gives a
			// value such as dn=3.
			deviceDo.deviceBrand = String.format("dn=%s", brand);     // 裝置品牌
		} else {
			deviceDo.deviceBrand = String.format("dn=%s", "0");
		}
		/////////////////  dn deviceBrand //////////////////////////////
		
		/////////////////  screenWidth //////////////////////////////
		// 取得螢幕尺寸
        Activity a = (Activity) context; 
        // The context must be an Activity: the cast above throws ClassCastException for any other
        // Context, and no try block here catches it, so it reaches the caller. The default
        // display's metrics give the pixel size in the current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (String.valueOf(dm.widthPixels) != null) {
        	// Example: metrics reporting 1080 by 1920 pixels yield w=1080 here and h=1920 below.
        	deviceDo.screenWidth = String.format("w=%s", String.valueOf(dm.widthPixels)); //取得螢幕尺寸
        } else {
        	deviceDo.screenWidth = String.format("w=%s", "0");
        }
        /////////////////  screenWidth //////////////////////////////
        
        /////////////////  screenHigh  //////////////////////////////
        if (String.valueOf(dm.heightPixels) != null) {
        	deviceDo.screenHigh = String.format("h=%s", String.valueOf(dm.heightPixels));
        } else {
        	deviceDo.screenHigh = String.format("h=%s", "0");
        }
        /////////////////  screenHigh //////////////////////////////
        
        /////////////////  dip //////////////////////////////
        String densityDpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        if (densityDpi != null) {
        	// densityDpi is the screen's density in dots per inch, for example 480, giving
        	// dip=480.
        	deviceDo.dip = String.format("dip=%s", densityDpi);  //DPI設定
        } else {
        	deviceDo.dip = String.format("dip=%s", "0");
        }
        /////////////////  dip //////////////////////////////
        
        /////////////////  strTcn //////////////////////////////
        try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			// getTcnSt maps the operator's display name to a short code or "0", and throws on a
			// null name, which lands in the catch below. %S upper-cases the argument, which leaves
			// the capital codes unchanged.
			String tcnSt = getTcnSt(tm);
            if (tcnSt != null) {
            	deviceDo.strTcn = String.format("tcn=%S", tcnSt);
            } else {
            	deviceDo.strTcn = String.format("tcn=%s", "0");
            }
        } catch (Exception e) {
        	deviceDo.strTcn = String.format("tcn=%s", "0");
        }
        /////////////////  strTcn //////////////////////////////
        
        /////////////////  osVer //////////////////////////////
        try {
            // RELEASE is the user-visible version string, so Android 9 gives osVer=9.
            String strOSVersion = android.os.Build.VERSION.RELEASE;
            if (strOSVersion != null) {
            	deviceDo.osVer = String.format("osVer=%s", strOSVersion);
            } else {
            	deviceDo.osVer = String.format("osVer=%s", "0");
            }
        } catch (Exception e) {
        	deviceDo.osVer = String.format("osVer=%s", "0");
        }
        /////////////////  osVer //////////////////////////////
        
		return deviceDo;
	}
	
	/**
	 * 取得GoogleAdvertisingID
	 * @param context
	 * @return GoogleAdvertisingID
	 */
	
	public String getAndid(final Context context) {
		// Google Play services must be queried off the main thread, so the lookup runs in an
		// AsyncTask. get() below then blocks the caller until the task finishes, and the return is
		// normally the task's own result. Any Play services or I/O failure leaves adInfo null, and
		// the null-pointer catch turns that into a null ID. On the main thread, onPostExecute is
		// queued behind this blocked call, so strAndid is written only after the method returns.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);  
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  
				String id = null;
				try {
					id = adInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}  
				return id;
			}

			@Override
			protected void onPostExecute(String result) {
				strAndid = result;
				Log.d("strAndid", String.valueOf(strAndid));
			};
		};  
		try {
			// get() reports a failed or interrupted task as an exception. In that case the method
			// falls back to strAndid, which is the value from an earlier finished task, or null.
			return task.execute().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strAndid;
	}
	
	/**
	 * 取得網路狀態 (有線,無線,行動)
	 * @return network type name
	 */
	
	public String getNetWork(Context context) {
		
		// The result is the type name of a connected network, such as WIFI or MOBILE, or an empty
		// string when none is connected. From Lollipop on, the method scans getAllNetworks;
		// earlier releases scan getAllNetworkInfo. Each match overwrites strNt, so when several
		// networks are connected the last one listed wins. Any exception, including a null
		// NetworkInfo for a network that has just gone away, yields "wifi".
		String strNt;
		
    	try {
    		strNt = "";
    		
    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			Network[] networks = connectivityManager.getAllNetworks();  
    		    for (Network mNetwork : networks) {  
    		        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(mNetwork);  
    		        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {  
    		        	strNt = networkInfo.getTypeName();  
    		        } 
    		    } 
    		} else {
    			if (connectivityManager != null) {
    				  NetworkInfo[] info = connectivityManager.getAllNetworkInfo();  
    				  if (info != null) {  
    				    for (NetworkInfo anInfo : info) {  
    				      if (anInfo.getState() == NetworkInfo.State.CONNECTED){  
    				    	  strNt = anInfo.getTypeName();  
    				      }  
    				    }  
    				  }  
    				}
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		strNt = "wifi";
    	}
    	
    	return strNt;
    }
	
	/**
	 * transform telecom id to name
	 * @param tm
	 * @return telecom id
	 */
	
	public String getTcnSt(TelephonyManager tm) {
		// The operator's display name is compared exactly against a fixed set of carrier names,
		// and each match becomes a short code; two different names both map to TCC. Any other
		// name, including an empty one, gives "0".
		String tcnSt = tm.getNetworkOperatorName();  //電信業者
        if (tcnSt.equals("遠傳電信")) {
            tcnSt = "FET";
        } else if (tcnSt.equals("台灣大哥大")) {
            tcnSt = "TCC";
        } else if (tcnSt.equals("中華電信")) {
            tcnSt = "CHT";
        } else if (tcnSt.equals("亞太電信")) {
            tcnSt = "APBW";
        } else if (tcnSt.equals("威寶電信")) {
            tcnSt = "VIBO";
        } else if (tcnSt.equals("TW Mobile")) {
            tcnSt = "TCC";
        } else {
        	tcnSt = "0";
        }
        
        return tcnSt;
	}
	
	/**
	 * transform brand to id
	 * @return brand id
	 */
	
	public String getBrandId() {
		 // Build.BRAND is upper-cased so the match ignores case: a brand reported in lower case
		 // still hits its upper-case entry. Twelve names map to the codes "2" through "13", and
		 // any other brand gives "0".
		 String brand = Build.BRAND; // 裝置品牌
         brand = brand.toUpperCase();
		 if (brand.equals("HTC")) {
			 brand = "2";
		 } else if (brand.equals("SAMSUNG")) {
			 brand = "3";
		 } else if (brand.equals("SONY")) {
			 brand = "4";
		 } else if (brand.equals("ASUS")) {
			 brand = "5";
		 } else if (brand.equals("LG")) {
			 brand = "6";
		 } else if (brand.equals("HUAWEI")) {
			 brand = "7";
		 } else if (brand.equals("MI")) {
			 brand = "8";
		 } else if (brand.equals("INFOCUS")) {
			 brand = "9";
		 } else if (brand.equals("OPPO")) {
			 brand = "10";
		 } else if (brand.equals("NOKIA")) {
			 brand = "11";
		 } else if (brand.equals("MOTOROLA")) {
			 brand = "12";
		 } else if (brand.equals("NEXUS")) {
			 brand = "13";
		 } else {
        	brand = "0";
         }
		 
		 return brand;
	}
		
}
