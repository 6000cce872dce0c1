/*
 * Stand-in for the core SDK's UrlPreviewInterface (stubs/): the entry that the core SDK calls in
 * this module, implemented by UrlPreviewImp.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.content.Context;

import org.json.JSONObject;

public interface UrlPreviewInterface {

	Object createCell(Context context, JSONObject jsonData, Object templateViewMap);

	void renderUrlPreview(String templatePath, Object dataMap, XyCallBack callback);

	void preloadTemplate(int num);
}
