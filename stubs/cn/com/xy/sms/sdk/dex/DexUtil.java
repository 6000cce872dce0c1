/*
 * Stand-in for the core SDK's DexUtil (stubs/): its template store and its update service.
 * Files live under the root that system property xy.sdk.files names (by default the templates
 * that ship in src/main/assets); updates come from the folder that xy.sdk.updates names.
 */
package cn.com.xy.sms.sdk.dex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DexUtil {

	private static final List<DexJarUpdateListener> sListeners = new CopyOnWriteArrayList<DexJarUpdateListener>();

	private static File getRoot() {
		return new File(System.getProperty("xy.sdk.files", "src/main/assets"));
	}

	/** "layout/layout_00001.txt" gives that file's path under the files root. */
	public static String getFilePath(String relativePath) {
		return new File(getRoot(), relativePath).getPath();
	}

	/** Names without extension of the files of a type, last modified first; null without the folder. */
	public static List<String> getRecentlyUsedFiles(String type, int num) {
		File[] files = new File(getRoot(), type).listFiles(File::isFile);
		if (files == null) {
			return null;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.length && i < num; i++) {
			String name = files[i].getName();
			int dot = name.lastIndexOf('.');
			names.add(dot == -1 ? name : name.substring(0, dot));
		}
		return names;
	}

	public static void registerDexJarUpdateListener(DexJarUpdateListener listener) {
		sListeners.add(listener);
	}

	/**
	 * Copies each file of the type in the update folder that is new or changed into the files
	 * root, then tells every listener the copied names, e.g. "layout_00001.txt".
	 */
	public static synchronized void checkUpdate(String name, String type) {
		String updates = System.getProperty("xy.sdk.updates");
		File[] files = updates == null ? null : new File(updates, type).listFiles(File::isFile);
		if (files == null) {
			return;
		}
		List<String> updated = new ArrayList<String>();
		try {
			File dir = new File(getRoot(), type);
			dir.mkdirs();
			for (File file : files) {
				File target = new File(dir, file.getName());
				if (!target.exists() || !Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(target.toPath()))) {
					Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					updated.add(file.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!updated.isEmpty()) {
			for (DexJarUpdateListener listener : sListeners) {
				listener.onJarOrFilesUpdated(type, updated);
			}
		}
	}
}
