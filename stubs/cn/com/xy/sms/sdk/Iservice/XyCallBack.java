/*
 * Stand-in for the core SDK's XyCallBack (stubs/): the callback through which results are handed on.
 */
package cn.com.xy.sms.sdk.Iservice;

public interface XyCallBack {

	void execute(Object... obj);
}
