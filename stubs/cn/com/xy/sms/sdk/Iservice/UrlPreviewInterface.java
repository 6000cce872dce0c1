/*
 * Stand-in for the core SDK's UrlPreviewInterface (stubs/): the entry that the core SDK calls in
 * this module, implemented by UrlPreviewImp.
 */
package cn.com.xy.sms.sdk.Iservice;

import android.content.Context;

import org.json.JSONObject;

public interface UrlPreviewInterface {

	Object createCell(Context context, JSONObject jsonData, Object tempateViewMap);

	void renderUrlPreview(String temTempPath, Object dataMap, XyCallBack callback);

	void preloadTemplate(int num);
}
