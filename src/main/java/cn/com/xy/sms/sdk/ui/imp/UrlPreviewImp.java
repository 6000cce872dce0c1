/*
 * Implements the URL-preview interface by forwarding rendering and template preloading to the
 * static UrlPreview helper; createCell returns null.
 */
package cn.com.xy.sms.sdk.ui.imp;

import android.content.Context;

import cn.com.xy.sms.sdk.Iservice.UrlPreviewInterface;
import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.ui.render.UrlPreview;

import org.json.JSONObject;

public class UrlPreviewImp implements UrlPreviewInterface{

	@Override
	public Object createCell(Context context, JSONObject jsonData, Object templateViewMap) {
		return null;
	}

	@Override
	public void renderUrlPreview(String templatePath, Object dataMap, XyCallBack callback) {
		UrlPreview.renderUrlPreview(templatePath, dataMap, callback);
	}

	@Override
	public void preloadTemplate(int num) {
		// The count is capped at ten inside UrlPreview, and the loading runs on its background
		// pool.
		UrlPreview.preloadTemplate(num);
		
	}
	
	
	

}
