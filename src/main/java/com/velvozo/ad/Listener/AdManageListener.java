/*
 * Receives either a parsed ad reply or the URL that reports a failed request.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

public interface AdManageListener {
	void getJsonObj(WebServiceDO.ResultDO result);

	void getOnRequestErrorURL(String errorURL);
}
