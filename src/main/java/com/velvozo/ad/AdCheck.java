/*
 * Records an ad click in the system clipboard as a "!"-separated text record and later reads it
 * back to decide whether this app was installed from that ad. writeClipboard stores the package
 * name, the current time in milliseconds, an ad id and a URL template. matchDownloadData, run
 * inside the installed app, looks for a record that names this app's package and is under thirty
 * days old; on a match it clears the clipboard and reports through feedBackAppTrack. The report
 * fills the URL template with the ad id, OS release and device id and hands it to
 * WebServiceConnect. Below Honeycomb neither clipboard method touches the clipboard.
 */
package com.velvozo.ad;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class AdCheck {
	/**
	 * Thirty days in milliseconds, 1000*60*60*24*30 = 2,592,000,000; the long literals keep this
	 * from overflowing int.
	 */
	static final long THIRTY_DAYS_MILLIS = 1000L * 60L * 60L * 24L * 30L;
	private Context mContext;

	public AdCheck(Context context) {
		mContext = context;
	}

    /// <summary>
    /// 寫入剪貼簿內容
    /// </summary>
	@SuppressLint("NewApi")
	public void writeClipboard(String PackageName, String AdId, String AdUrl) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Record layout is package!millis!adId!url. The reader splits on "!" and keeps only
			// the fourth field as the URL, so AdUrl must not contain "!".
			ClipData clip = ClipData.newPlainText("AdClip", PackageName + "!" + String.valueOf(new Date().getTime()) + "!" + AdId + "!"
					+ AdUrl);
			ClipboardManager clipboard =(ClipboardManager)mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(clip);
		}
	}

    /// <summary>
    /// 判斷是否安裝app
    /// </summary>
	@SuppressLint("NewApi")
	public boolean matchDownloadData() {
		// Stays true only on the matching path; every other path below sets it to false.
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard =(ClipboardManager) mContext.getSystemService(mContext.CLIPBOARD_SERVICE);
			if (clipboard.getPrimaryClip() != null) {
                // A record whose package is empty or differs from this app's ends the scan with
                // false, so later items are never checked. A matching record older than thirty
                // days is skipped and the scan moves on.
                for(int i = 0; i<clipboard.getPrimaryClip().getItemCount(); i++){
                    CharSequence itemText = clipboard.getPrimaryClip().getItemAt(i).getText();
                    String strItem = itemText != null ? itemText.toString() : null;
                    if (strItem != null && strItem.indexOf("!") > 0 && strItem.split("!").length > 3) {
                        String[] strData = strItem.split("!");
                        // 判斷是否30天內
                        // 套件名稱
                        String strPackageName = strData[0];
                        if (strPackageName == null || strPackageName.equals("") || !mContext.getApplicationInfo().packageName.equals(strPackageName)) {
                            // 當記錄封包名稱有誤
                            break;
                        }
                        // 日期
                        Date dPackageTime = new Date(Long.parseLong(strData[1]));
                        Date dNow = new Date();
                        // A record written ten days earlier gives 864,000,000 < 2,592,000,000 and
                        // matches. A timestamp in the future gives a negative difference and
                        // matches as well.
                        if ((dNow.getTime() - dPackageTime.getTime()) < THIRTY_DAYS_MILLIS) {
                            // 存活日期內剪貼簿清空
                            ClipData clip = ClipData.newPlainText("AdClip", "");
                            clipboard.setPrimaryClip(clip);
                            // 紀錄回饋
                            feedBackAppTrack(strData[2], strData[3]);
                            return result;
                        }
                    }
                }
                result = false;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/// <summary>
    /// 回饋App安裝狀況
    /// </summary>
	private void feedBackAppTrack(String AdId, String AdUrl) {
		// 手機系統版本
		String strOSVersion = android.os.Build.VERSION.RELEASE;
		// 手機ＩＭＥＩ
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String strDeviceId = tm.getDeviceId();
		WebServiceConnect wsc = new WebServiceConnect(mContext,null);
		WebServiceDO.WebServiceFuncDO wscWSFuncDO = new WebServiceDO().new WebServiceFuncDO();
		wscWSFuncDO.FuncName = "apptrack";
		wscWSFuncDO.ParserType = WebServiceDO.ParserType.ParserFeeBack;
		// MessageFormat puts the ad id, OS release and device id into {0}, {1} and {2}. For
		// example "a={0}&v={1}&d={2}" becomes "a=42&v=9&d=X". Single quotes in the template act as
		// MessageFormat quoting.
		wscWSFuncDO.WebServiceUrl = MessageFormat.format(AdUrl, AdId, strOSVersion, strDeviceId);
		// The parameter list is empty, so all reported data travels in the URL itself.
		List<BasicNameValuePair> lstFeebackParams = new ArrayList<BasicNameValuePair>();
		wscWSFuncDO.lstParams = lstFeebackParams;

		wsc.execute(wscWSFuncDO);
	}
}
