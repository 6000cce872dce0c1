/*
 * Builds the data a URL-preview template needs. It takes the template JSON text from UrlPreview's
 * raw-text cache or, on a miss, from LocalTempManager. It then fills a mapData object from the
 * preview result and attaches it to the template's viewTree. parseViewData is the entry point: the
 * steps chain through parseTempToMap, createMapData and createDataJson, and results reach the
 * caller's callback through dealCallBack with the result's msgId.
 */
package cn.com.xy.sms.sdk.ui.render;

import android.text.TextUtils;
import android.util.LruCache;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.ui.template.local.LocalTempManager;
import cn.com.xy.sms.sdk.util.XyUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewData {

	private LruCache<String, String> mTemplateCache;
	private JSONObject mJsonData;
	private String mTempPath;
	/**
	 * Template text, set from the cache or the file load before parseTempToMap reads it.
	 */
	private String mTempJson;

	public ViewData(JSONObject data, String tempPath) {
		mJsonData = data;
		mTempPath = tempPath;
	}

	public void parseViewData(XyCallBack xyCallBack) {
		
		LogManager.e("xiaoyuanxiaoyuan", "mTempPath--------: "+mTempPath);
		
		if(!TextUtils.isEmpty(mTempPath)){
			// Checks the shared cache first, which preloadTemplate or an earlier load may have
			// filled.
			mTempJson = UrlPreview.getTemplateCache(mTempPath);
			if(TextUtils.isEmpty(mTempJson)){
				loadIOTempData(xyCallBack);
			}else{
				parseTempToMap(xyCallBack);
			}
		}else{
			String error = "template relative file path is null";
			dealCallBack(xyCallBack, UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, error);
		}
		
	}

	private void createMapData(XyCallBack xyCallBack, JSONObject template)
			throws JSONException {
		JSONObject dataJson = null;
		String error = "";
		
		if(template == null){
			error = "tempObj is null";
			dealCallBack(xyCallBack,  UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR,  error);
			return;
		}else{
			dataJson =  createDataJson(template, xyCallBack);
		}
		
		if(dataJson == null){
			error = "dataJson is null";
			dealCallBack(xyCallBack,  UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, error);
			return;
		}
		
		// The reported view tree carries the built data as an extra mapData field alongside its
		// own content.
		JSONObject treeObj = template.optJSONObject("viewTree");
		if(treeObj == null){
			error = "viewTree is null";
			dealCallBack(xyCallBack,  UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, error);
			return;
		}
		treeObj.put("mapData", dataJson);
		LogManager.e("xiaoyuanxiaoyuan", "treeObj:"+treeObj);
		dealCallBack(xyCallBack, UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS, treeObj);
	}

	private void loadIOTempData(final XyCallBack xyCallBack) {
		// Example: layout/layout_00007.txt gives the file name layout_00007 for the update check;
		// the path is then resolved to a file location for reading.
		DexUtil.checkUpdate(getFileName(mTempPath), UrlPreview.DUOQU_URL_PREVIEW_LAYOUT_WORD);
		String path = DexUtil.getFilePath(mTempPath);
		LocalTempManager.getInstance().readTemp(path, new XyCallBack() {
			public void execute(Object... p) {
				
				String errMsg = "";
				if(p == null || p.length <= 0){
					errMsg = "read template return null";
					dealCallBack(xyCallBack, UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, 
							  errMsg);
					return;
				}
				
				int rs = (Integer)p[0];
				if(p.length > 1){
					if(rs == UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS){
						// Successful text is stored under mTempPath so later ViewData instances
						// skip the file read.
						mTempJson = (String) p[1];
						if(!TextUtils.isEmpty(mTempJson)){
							UrlPreview.putTemplateCache(mTempPath, mTempJson);
						}
						parseTempToMap(xyCallBack);
					}else if(rs == UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR){
						dealCallBack(xyCallBack, rs, (String) p[1]);
					}
				}
			}
		}, mJsonData);

	}

	private void parseTempToMap(XyCallBack xyCallBack) {
		JSONObject tempObj;
		try {
			// Throwable here covers malformed template text as well as JSONException from
			// createMapData's put call.
			tempObj = new JSONObject(mTempJson);
			createMapData(xyCallBack, tempObj);
		} catch (Throwable e) {
			e.printStackTrace();
			String error = "parse temp to json failed";
			dealCallBack(xyCallBack, UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, 
					  error);
			return;
		}
	}

	private JSONObject createDataJson(JSONObject template,
			XyCallBack xyCallBack) {
		// 构造需要的Json
		JSONObject dataJson = new JSONObject();
		try {
			// viewRoot maps result fields to group_valueKey strings; viewRoot {title:
			// text1_content} with result {title: Hi} gives dataJson {text1: {content: Hi}}.
			JSONObject rootObj = template.optJSONObject("viewRoot");
			if(rootObj == null){
				String error = "viewRoot is null";
				dealCallBack(xyCallBack, UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, 
						 error);
				return null;
			}
			
			Iterator<String> iterator = rootObj.keys();
			String key;
			while (iterator.hasNext()) {
				key = iterator.next();
				if (!dataJson.has(key)) {
					dataJson.put(getDataKey(rootObj.optString(key)),
							new JSONObject());
				}
			}

			Iterator<String> iterator1 = rootObj.keys();
			String key1;
			while (iterator1.hasNext()) {
				key1 = iterator1.next();
				JSONObject groupObj = dataJson.optJSONObject(getDataKey(rootObj
						.optString(key1)));
				// Result fields that are absent leave their group as an empty object.
				if (mJsonData.has(key1)) {
					groupObj.put(getDataValueKey(rootObj.optString(key1)),
							mJsonData.optString(key1));
				}
			}
			// Each property entry becomes {property: ...} under its own key, replacing any group
			// of the same name built above.
			if (mJsonData.has("property")) {
				JSONObject property = mJsonData.optJSONObject("property");
				Iterator<String> iterator2 = property.keys();
				while (iterator2.hasNext()) {
					String k = iterator2.next();
					JSONObject propertyObj = new JSONObject();
					propertyObj.put("property", property.optJSONObject(k));
					dataJson.put(k, propertyObj);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return dataJson;
	}

	private String getDataKey(String key) {
		// Keeps the text before the first underscore; with no underscore, indexOf is -1 and
		// substring throws.
		int sign = key.indexOf("_");
		key = key.substring(0, sign);
		return key;
	}

	private String getDataValueKey(String key) {
		// Keeps the text after the first underscore; with none, sign + 1 is 0 and the whole string
		// is returned.
		int sign = key.indexOf("_");
		key = key.substring(sign + 1, key.length());
		return key;
	}

	private String getFileName(String pathandname) {

		// Returns the part between the last slash and the last dot, or null if either is missing.
		int start = pathandname.lastIndexOf("/");
		int end = pathandname.lastIndexOf(".");
		if (start != -1 && end != -1) {
			return pathandname.substring(start + 1, end);
		} else {
			return null;
		}

	}
	
	/**
	 * Adds the original result's msgId and the trailing 24, so ViewData reports match the format
	 * UrlPreview sends.
	 */
	public void dealCallBack(XyCallBack xyCallBack, int code, Object content) {
		XyUtil.doXycallBackResult(xyCallBack, new Object[]{code, content, mJsonData.optString("msgId"), 24});
		
	}
}
