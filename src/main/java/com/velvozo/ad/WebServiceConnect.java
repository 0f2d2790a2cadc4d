/*
 * Runs one ad request as an AsyncTask. The background step fetches the URL through AdManage's GET
 * and parses the body only for ParserAd. On the main thread the result, which may be null, goes to
 * the Handler.
 */
package com.velvozo.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * 打網路api: GET WebServiceUrl, 廣告回應交給 Handler (msg.obj = ResultDO)
 */
public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, WebServiceDO.ResultDO> {

	/**
	 * This field is static, so every instance shares the body of the most recent fetch.
	 */
	public static String jsonValue;
	private Context context;
	private Handler handler;

	public WebServiceConnect(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected WebServiceDO.ResultDO doInBackground(WebServiceDO.WebServiceFuncDO... funcDO) {
		// AdManage 的 GET, 已在背景執行緒
		jsonValue = new AdManage.webserviceConnect(context).doInBackground(funcDO[0].WebServiceUrl);
		if (funcDO[0].ParserType == WebServiceDO.ParserType.ParserAd) {
			return AdManage.parserAd(jsonValue);
		}
		// ParserFeeBack, and any other parser type, yields a null result.
		return null;
	}

	@Override
	protected void onPostExecute(WebServiceDO.ResultDO result) {
		if (handler != null) {
			Message message = Message.obtain();
			message.obj = result;
			handler.sendMessage(message);
		}
	}
}
