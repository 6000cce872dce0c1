/*
 * Stand-in for the core SDK's DexJarUpdateListener (stubs/): told by DexUtil.checkUpdate which
 * files of a type were updated.
 */
package cn.com.xy.sms.sdk.dex;

import java.util.List;

public interface DexJarUpdateListener {

	void onJarOrFilesUpdated(String jarFileName, List<String> arraylist);
}
