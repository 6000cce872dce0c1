/*
 * Stand-in for the core SDK's XyUtil (stubs/): hands a result to a callback.
 */
package cn.com.xy.sms.sdk.util;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;

public class XyUtil {

	public static void doXycallBackResult(XyCallBack xyCallBack, Object... obj) {
		if (xyCallBack != null) {
			xyCallBack.execute(obj);
		}
	}
}
