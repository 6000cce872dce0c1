/*
 * Reads a local template file as UTF-8 text and passes the result to an XyCallBack instead of
 * returning it. readTemp checks the path, then runs readTempTask on a shared four-thread pool when
 * called from the main thread, or directly on the calling thread otherwise. Every outcome reaches
 * the callback as an array of a status code, the text or an error message, jsonData's msgId, and
 * 24.
 */
package cn.com.xy.sms.sdk.ui.template.local;

import android.os.Looper;
import android.text.TextUtils;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.log.LogManager;
import cn.com.xy.sms.sdk.ui.render.UrlPreview;
import cn.com.xy.sms.sdk.util.XyUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LocalTempManager {
	
	/**
	 * Created lazily under the class lock by getInstance; it holds no state of its own.
	 */
	private static LocalTempManager mInstance = null;
	/**
	 * Shared by all instances; only main-thread calls of readTemp use it.
	 */
	private static ExecutorService sFixedThreadPool = Executors.newFixedThreadPool(4);
	
	public static LocalTempManager getInstance(){
		synchronized(LocalTempManager.class){
			if(mInstance == null)
				mInstance = new LocalTempManager();
		}
		return mInstance;
	}
	
	/**
	 * 读取本地模板 
	 */
	public void readTemp(final String path, final XyCallBack xyCallBack, final JSONObject jsonData){
		// An empty or null path is reported through the callback on the calling thread, without
		// using the pool.
		if(TextUtils.isEmpty(path)){
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "template absolute file path is null",
					jsonData.optString("msgId"), 24});
			return;
		}
		// A worker-thread caller blocks until the file is read and the callback has run.
		if(Looper.getMainLooper().getThread() == Thread.currentThread()){
			//主线程
			LogManager.e("xiaoyuanxiaoyuan", "read Thread in main thread");
			sFixedThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					readTempTask(path, xyCallBack, jsonData);
				}
			});
		}else{
			//子线程
			LogManager.e("xiaoyuanxiaoyuan", "read Thread in sub thread");
			readTempTask(path, xyCallBack, jsonData);
		}
		
	}
	
	private void readTempTask(String path, XyCallBack xyCallBack, JSONObject jsonData){
		StringBuilder returnString = new StringBuilder();
		FileInputStream fileStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileStream = new FileInputStream(path);
			inputStreamReader = new InputStreamReader(fileStream , "UTF-8");
			bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;
			// readLine strips line terminators, so lines "a" and "b" yield "ab".
			while((line = bufferedReader.readLine()) != null){
				returnString.append(line);
			}	
		} catch (Throwable t) {
			t.printStackTrace();
			XyUtil.doXycallBackResult(xyCallBack, new Object[]{UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "read templatel failed",
					jsonData.optString("msgId"), 24});
			return;
		}finally{
			// A close failure reports an error and returns, so the success callback is skipped
			// even though the text was read.
			try{
				if(inputStreamReader != null)
					inputStreamReader.close();
				if(fileStream != null)
					fileStream.close();
				if(bufferedReader != null)
					bufferedReader.close();
			}catch(Throwable t){
				XyUtil.doXycallBackResult(xyCallBack, new Object[]{UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_ERROR, "close read templatel failed",
						jsonData.optString("msgId"), 24});
				return;
			}
		}
		// Reached only when reading and closing both succeeded.
		XyUtil.doXycallBackResult(xyCallBack, new Object[]{UrlPreview.DUOQU_URL_PREVIEW_PARSE_TEMPLATE_DATA_SUCCESS, returnString.toString(),
				jsonData.optString("msgId"), 24});
	}
	
}
