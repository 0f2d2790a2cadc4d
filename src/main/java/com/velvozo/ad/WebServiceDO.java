/*
 * Plain data types for the ad web service: a request description (name, parser kind, URL,
 * parameters) and a parsed reply whose ItemDO holds one ad's fields. The nested classes are inner
 * rather than static, so they must be created through a WebServiceDO instance, as in new
 * WebServiceDO().new ResultDO().
 */
package com.velvozo.ad;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 網路api的資料物件
 */
public class WebServiceDO {

	public enum ParserType {
		ParserAd, ParserFeeBack
	}

	public class WebServiceFuncDO {
		public String FuncName;
		public ParserType ParserType;
		public String WebServiceUrl;
		public List<BasicNameValuePair> lstParams;
	}

	public class ResultDO {
		public String result;
		public String error_msg;
		public String p;
		public ItemDO item;
	}

	public class ItemDO {
		public String bannerUrlType;
		public String bannerUrl;
		public String mediaType;
		public String impTarck;
		public String icon;
		public String iconDisplay;
		public String iconUrl;
		public int bannerType;
		public String bannerImage;
		public String videoUrl;
		public String leftImage;
		public String rightImage;
		public String leftUrl;
		public String rightUrl;
		public String topUrl;
		public String vTrack;
		public String bannerFBContent;
		public String tilte;
		public String body;
		public String advertiser;
		public String buttonText;
		public String imagURL;
		public String hasTrack;
		public String trackUrl;
		public String hasAction;
		public String p;
		public String bannerCode;
	}
}
