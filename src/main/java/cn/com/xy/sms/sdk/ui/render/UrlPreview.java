/*
 * Turns a parsed URL-preview result into render-ready template data and reports it through an
 * XyCallBack. renderUrlPreview picks a layout path from the result code and title_num. On a hit it
 * answers from an LRU cache of finished data; otherwise it hands the work to ViewData and caches
 * its success output. A second static map holds raw template text by layout path, and ViewData and
 * preloadTemplate fill it. preloadTemplate also registers, once, a listener that evicts entries of
 * both caches when layout files are updated.
 */
package cn.com.xy.sms.sdk.ui.render;

import android.text.TextUtils;
import android.util.LruCache;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.dex.DexJarUpdateListener;
import cn.com.xy.sms.sdk.dex.DexUtil;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.util.XyUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UrlPreview {

	/**
	 * Capacity is one eighth of the heap limit, charged per entry by its JSON text length in
	 * characters; a 64 MB limit allows about 8,388,608 characters before least-recently-used
	 * entries are evicted.
	 */
	private static LruCache<String, JSONObject> sTemplateDataCache = new LruCache<String, JSONObject>((int) (Runtime
			.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, JSONObject value) {
			return value.toString().length();
		}
	};
	private static ExecutorService sLoadTemplateThreadPool = Executors.newFixedThreadPool(2);
	/**
	 * Raw template text keyed by layout path, e.g. layout/layout_00001.txt; accessed in this class
	 * under the class lock.
	 */
	public static Map<String, String> sTemplateCache = new HashMap<String, String>();
	public static final int DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS = 1;
	public static final int DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR = -2;
	private static final String DUOQU_URL_PREVIEW_DEFAULT_TEMPLATE = "00001";
	private static final String DUOQU_URL_PREVIEW_NET_EFFECTED_TEMPLATE = "00002";
	private static final int DUOQU_URL_PREVIEW_SUCCESS_URL_CODE = 0;
	private static final int DUOQU_URL_PREVIEW_INVALID_URL_CODE = -3;
	private static final int DUOQU_URL_PREVIEW_BLACKLIST_URL_CODE = 6;
	public static final String DUOQU_URL_PREVIEW_TEMPLATE_TYPE = "layout/layout_";
	public static final String DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION = ".txt";
	public static final String DUOQU_URL_PREVIEW_LAYOUT_WORD = "layout";
	private static boolean sIsRegisterUpdate = false;
	public static void execute(Runnable runnable){
		sLoadTemplateThreadPool.execute(runnable);
	}
	
	/**
	 * Each outcome is reported to xyCallBack as code, payload, msgId and 24; null data or a null
	 * callback returns with no report.
	 */
	public static void renderUrlPreview(String templatePath, Object dataMap, final XyCallBack xyCallBack) {
		
		if(dataMap == null || xyCallBack == null){
			return;
		}
		
		JSONObject jsonVal = null;
		
		try{
			// A dataMap that is not a JSONObject throws here and is reported as an error with no
			// msgId.
			jsonVal = (JSONObject)dataMap;
		}catch(Throwable t){
			t.printStackTrace();
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "parseresult to json failed", null, 24});
			return;
		}
		
		if(jsonVal == null){
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "jsonVal is null", null, 24});
			return;
		}
		
		int code;
		try{
			// A missing code gives an empty string from optString, so parseInt throws and the
			// error path runs.
			code = Integer.parseInt(jsonVal.optString("code"));
		}catch(NumberFormatException e){
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "code is invalid", jsonVal.optString("msgId"), 24});
			return;
		}
		String templateRelativePath = null;
		// Codes other than 0, -3 and 6 keep this value, so both the path and the cache key use
		// layout_00002.
		String titleNum = DUOQU_URL_PREVIEW_NET_EFFECTED_TEMPLATE;
		// Code 0: title_num 00007 gives layout/layout_00007.txt; an empty title_num falls back to
		// layout_00001.
		if (code == DUOQU_URL_PREVIEW_SUCCESS_URL_CODE) {
			 titleNum = jsonVal.optString("title_num");
			if (TextUtils.isEmpty(titleNum)) {
				titleNum = DUOQU_URL_PREVIEW_DEFAULT_TEMPLATE;
				templateRelativePath = DUOQU_URL_PREVIEW_TEMPLATE_TYPE + titleNum + DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION;
				
			} else {
				templateRelativePath = DUOQU_URL_PREVIEW_TEMPLATE_TYPE + titleNum + DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION;
			}
		} else if(code == DUOQU_URL_PREVIEW_INVALID_URL_CODE
				|| code == DUOQU_URL_PREVIEW_BLACKLIST_URL_CODE){
			String errorMsg =  "blacklist url";
			if(code == DUOQU_URL_PREVIEW_INVALID_URL_CODE){
				errorMsg = "url is invalid";
			}
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, errorMsg, jsonVal.optString("msgId"), 24});
			return;
		} 
		else {
			templateRelativePath = DUOQU_URL_PREVIEW_TEMPLATE_TYPE + DUOQU_URL_PREVIEW_NET_EFFECTED_TEMPLATE + DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION;
		}
		
		// Example: url u, code 0 and title_num 00007 give u_0_layout_00007.txt; the suffix lets
		// removeTemplateDataCache match updated file names.
		final String templateDataCacheKey = jsonVal.optString("url")
				+ "_"
				+ jsonVal.optString("code")
				+ "_layout_" + titleNum + DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION;
		
		if(checkCacheData(templateDataCacheKey, jsonVal.optString("msgId"), xyCallBack)){
			return;
		}
		
		final JSONObject finalJsonVal = jsonVal;
		
		// ViewData reports p[0] as the status and p[1] as either the view tree or an error
		// message; only success results are cached here.
		new ViewData(jsonVal, templateRelativePath).parseViewData(new XyCallBack() {
			@Override
			public void execute(Object... p) {
				if(p != null && p.length > 1){
					int rs = (Integer)p[0];
					if(rs == DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS){
						LogManager.e("xiaoyuanxiaoyuan", "templateData:key:"+templateDataCacheKey);
						sTemplateDataCache.put(templateDataCacheKey, (JSONObject)p[1]);
						XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS, p[1], finalJsonVal.optString("msgId"), 24});
					}else{
						XyUtil.doXycallBackResult(xyCallBack, p);
					}
				}else{
					XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR,
							"parse template data error", finalJsonVal.optString("msgId"), 24});
					return;
				}
			}
		});
	}

	/**
	 * Returns true only after delivering the cached entry to the callback, so the caller must stop
	 * on true.
	 */
	private static boolean checkCacheData(String templateDataCacheKey, String msgid, XyCallBack xyCallBack) {
		JSONObject templateData = sTemplateDataCache.get(templateDataCacheKey);
		LogManager.e("xiaoyuanxiaoyuan", "check templateData:key:"+templateDataCacheKey);
		if (templateData != null) {
			LogManager.e("xiaoyuanxiaoyuan", "check templateData:"+templateData.toString());
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS, templateData, msgid, 24});
			return true;
		}
		return false;
	}

	/**
	 * Reads up to ten recently used layout files into sTemplateCache on the pool so later renders
	 * skip file reads; a limit of 25 becomes 10.
	 */
	public static void preloadTemplate(final int limit) {
		checkIsRegisterUpdate();
		execute(new Runnable() {
			@Override
			public void run() {
				LogManager.e("xiaoyuanxiaoyuan", "start pre load");
				int length = limit > 10 ? 10 : limit;
				List<String> temNames = DexUtil.getRecentlyUsedFiles(DUOQU_URL_PREVIEW_LAYOUT_WORD, length);
				if (temNames == null) {
					LogManager.e("xiaoyuanxiaoyuan", "RecentlyUsedFiles null");
					return;
				} else if (temNames.size() == 0) {
					LogManager.e("xiaoyuanxiaoyuan", "RecentlyUsedFiles size 0");
					return;
				}
				
				int len = temNames.size();
				for (int i = 0; i < len; i++) {
					// A name N gives layout/N.txt, the same key form that ViewData looks up.
					String key = DUOQU_URL_PREVIEW_LAYOUT_WORD + "/" + temNames.get(i) + DUOQU_URL_PREVIEW_TEMPLATE_EXTENSION;
					String path = DexUtil.getFilePath(key);
					String template = readTempTask(path);
					LogManager.e("xiaoyuanxiaoyuan", "readTemplaterResult:"+template);
					if(!TextUtils.isEmpty(template)){
						putTemplateCache(key, template);
					}
				}
			}
		});
	}

	/**
	 * readLine drops line terminators, so lines are joined with nothing between them; a read
	 * failure leaves result null.
	 */
	private static String readTempTask(String path) {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		StringBuilder returnString = new StringBuilder();
		String result = null;
		try {
			fis = new FileInputStream(path);
			isr = new InputStreamReader(fis, "UTF-8");
			reader = new BufferedReader(isr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				returnString.append(line);
			}
			result = returnString.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// a failure while closing discards the content read
		try {
			if (isr != null) {
				isr.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (reader != null) {
				reader.close();
			}
		} catch (Throwable t1) {
			return null;
		}
		return result;
	}

	// put in memory cache
	public synchronized static void putTemplateCache(String key, String template) {
		if(!TextUtils.isEmpty(key)){
			LogManager.e("xiaoyuanxiaoyuan", "putTemplateCache: ---"+key+"----:"+template);
			sTemplateCache.put(key, template);
		}
	}

	/**
	 * Uses the same class monitor as putTemplateCache and the listener's removal block, so HashMap
	 * reads and writes never overlap.
	 */
	public synchronized static String getTemplateCache(String key) {
		if(TextUtils.isEmpty(key)){
			return null;
		}
		LogManager.e("xiaoyuanxiaoyuan", "getTemplateCache: ---"+key+"----:"+sTemplateCache.get(key));
		return sTemplateCache.get(key);
	}
	
	/**
	 * For each updated file name, the listener drops data-cache keys ending in that name and the
	 * raw-text entry at layout/ plus the name.
	 */
	private static void checkIsRegisterUpdate(){
		if(!sIsRegisterUpdate){
			DexUtil.registerDexJarUpdateListener(new DexJarUpdateListener(){

				@Override
				public void onJarOrFilesUpdated(String jarFileName,
						List<String> arraylist) {
					int len = arraylist.size();
					for(int i = 0; i < len; i++){
						removeTemplateDataCache(arraylist, i);
						synchronized (UrlPreview.class) {
							sTemplateCache.remove(DUOQU_URL_PREVIEW_LAYOUT_WORD + "/" + arraylist.get(i));
						}
					}
				}
						
			});
			sIsRegisterUpdate = true;
		}
	}

	private static void removeTemplateDataCache(List<String> arraylist, int i) {
		// Iterating a snapshot copy lets entries be removed from the live cache mid-loop;
		// layout_00007.txt matches u_0_layout_00007.txt.
		Set<String> keySet = sTemplateDataCache.snapshot().keySet(); 
		for(String key : keySet){
			if(key.endsWith(arraylist.get(i))){
				sTemplateDataCache.remove(key);
			}
		}
	}
}
