/*
 * Runs the preview module as its caller would: each test writes template files under a temporary
 * files root, builds a parse-result JSON with data(), and render() waits for the callback's
 * Object[] of code, content and msgId. The cases cover the rendered tree and its mapData, each
 * refusal message, property overrides, preloading, dropping a cached render after a template
 * update, the thread on which readTemp answers, and the shared pool. Templates live at
 * layout/layout_<num>.txt, the path DexUtil.getFilePath resolves under the xy.sdk.files root.
 */
package cn.com.xy.sms.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.ui.imp.UrlPreviewImp;
import cn.com.xy.sms.sdk.ui.render.UrlPreview;
import cn.com.xy.sms.sdk.ui.template.local.LocalTempManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the module as a caller does, through UrlPreviewImp. UrlPreview's caches are
 * static, so each test has its own urls and template numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlPreviewTest {

	/**
	 * A fresh folder for each test, so template files one test writes are not on disk in the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File root;
	private final UrlPreviewImp preview = new UrlPreviewImp();

	@Before
	public void setUp() throws Exception {
		// Pointing xy.sdk.files here makes DexUtil read templates from this folder; clearing
		// xy.sdk.updates makes DexUtil.checkUpdate return without copying unless a test sets it
		// again.
		root = folder.newFolder("files");
		System.setProperty("xy.sdk.files", root.getPath());
		System.clearProperty("xy.sdk.updates");
	}

	@Test
	public void rendersTemplateDataThenAnswersFromCache() throws Exception {
		// Each viewRoot entry sends a data key to a "<group>_<field>" slot: title "Hi" lands in
		// mapData.t1.text, color "red" in t1.color, and the url in t2.text.
		write(root, "00011", "{'viewRoot':{'title':'t1_text','color':'t1_color','url':'t2_text'},'viewTree':{'type':'card'}}");
		JSONObject data = data(0, "http://a.test/1", "00011").put("title", "Hi").put("color", "red");

		Object[] result = render(data);
		assertEquals(1, result[0]);
		JSONObject tree = (JSONObject) result[1];
		assertEquals("card", tree.getString("type"));
		JSONObject mapData = tree.getJSONObject("mapData");
		assertEquals("Hi", mapData.getJSONObject("t1").getString("text"));
		assertEquals("red", mapData.getJSONObject("t1").getString("color"));
		assertEquals("http://a.test/1", mapData.getJSONObject("t2").getString("text"));
		assertEquals("m1", result[2]);
		assertEquals(24, result[3]);

		// The same url, code and template answer from the data cache, before the call returns.
		new File(root, "layout/layout_00011.txt").delete();
		BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
		preview.renderUrlPreview(null, data, results::add);
		// poll() does not wait, so this passes only if the callback ran inside renderUrlPreview;
		// with the file deleted, the same tree object must come from the cache.
		Object[] cached = results.poll();
		assertNotNull(cached);
		assertSame(tree, cached[1]);
	}

	@Test
	public void codesPickTheShippedTemplates() throws Exception {
		// Without xy.sdk.files, DexUtil falls back to src/main/assets, the templates shipped with
		// the module.
		System.clearProperty("xy.sdk.files");
		JSONObject mapData = ((JSONObject) render(data(0, "http://b.test/1", "").put("title", "T"))[1]).getJSONObject("mapData");
		assertEquals("T", mapData.getJSONObject("title").getString("text"));

		// Code 5 with title_num 00011 gives a url slot and no title, while code 0 with an empty
		// title_num gave a title slot.
		mapData = ((JSONObject) render(data(5, "http://b.test/2", "00011"))[1]).getJSONObject("mapData");
		assertEquals("http://b.test/2", mapData.getJSONObject("url").getString("text"));
		assertFalse(mapData.has("title"));
	}

	@Test
	public void refusesWhatCannotBeShown() throws Exception {
		// Every refusal comes back as code -2 with a message compared exactly, spelling included,
		// so rewording a message in the module breaks these checks.
		assertResult(render(data(-3, "http://c.test/1", "")), -2, "url is invalid");
		assertResult(render(data(6, "http://c.test/2", "")), -2, "blacklist url");
		// A String rather than a JSONObject; only the message in result[1] is checked.
		assertEquals("parseresult to json failed", render("{}")[1]);
		// No code field at all, unlike data(), which always sets one.
		assertResult(render(new JSONObject().put("url", "http://c.test/0").put("msgId", "m1")), -2, "code is invalid");
		// Template 00031 is never written, so the file read fails.
		assertResult(render(data(0, "http://c.test/3", "00031")), -2, "read templatel failed");
		write(root, "00032", "not json");
		assertResult(render(data(0, "http://c.test/4", "00032")), -2, "parse temp to json failed");
		write(root, "00033", "{'viewTree':{}}");
		assertResult(render(data(0, "http://c.test/5", "00033")), -2, "viewRoot is null");
	}

	@Test
	public void propertyEntriesReplaceTheirGroup() throws Exception {
		write(root, "00041", "{'viewRoot':{'title':'t1_text','url':'t2_text'},'viewTree':{}}");
		JSONObject data = data(0, "http://d.test/1", "00041").put("title", "Hi")
				.put("property", new JSONObject("{'t1':{'color':'red'},'bg':{'image':'x'}}"));

		JSONObject mapData = ((JSONObject) render(data)[1]).getJSONObject("mapData");
		assertEquals("red", mapData.getJSONObject("t1").getJSONObject("property").getString("color"));
		// The property entry for t1 replaces the whole group, so the title text mapped to t1_text
		// is gone; bg appears although no viewRoot entry names it.
		assertFalse(mapData.getJSONObject("t1").has("text"));
		assertEquals("x", mapData.getJSONObject("bg").getJSONObject("property").getString("image"));
		assertEquals("http://d.test/1", mapData.getJSONObject("t2").getString("text"));
	}

	@Test
	public void preloadedTemplatesNeedNoFile() throws Exception {
		write(root, "00051", "{'viewRoot':{'title':'t1_text'},'viewTree':{'type':'preloaded'}}");
		// The preload runs on the pool, so the test must wait for it before deleting the file that
		// it read.
		preview.preloadTemplate(10);
		awaitPreload();

		new File(root, "layout/layout_00051.txt").delete();
		Object[] result = render(data(0, "http://e.test/1", "00051"));
		assertEquals(1, result[0]);
		assertEquals("preloaded", ((JSONObject) result[1]).getString("type"));
	}

	@Test
	public void updatedTemplateDropsCachedRender() throws Exception {
		File updates = folder.newFolder("updates");
		System.setProperty("xy.sdk.updates", updates.getPath());
		preview.preloadTemplate(0);
		write(root, "00061", "{'viewRoot':{'title':'t1_text'},'viewTree':{'type':'old'}}");
		write(root, "00062", "{'viewRoot':{'title':'t1_text'},'viewTree':{'type':'other'}}");
		JSONObject data = data(0, "http://f.test/1", "00061");
		assertEquals("old", ((JSONObject) render(data)[1]).getString("type"));

		// The next template read checks for updates, and the listener drops the old render.
		write(updates, "00061", "{'viewRoot':{'title':'t1_text'},'viewTree':{'type':'new'}}");
		// A render of a different template is enough to trigger the template read;
		// DexUtil.checkUpdate then copies the changed layout_00061.txt and notifies the listeners.
		render(data(0, "http://f.test/2", "00062"));
		assertEquals("new", ((JSONObject) render(data)[1]).getString("type"));
	}

	@Test
	public void readTempOnAndOffTheMainThread() throws Exception {
		// The expected content "{'a':1}" shows that the file's line break is dropped when it is
		// read.
		write(root, "00071", "{'a':\n1}");
		String path = new File(root, "layout/layout_00071.txt").getPath();
		JSONObject data = new JSONObject().put("msgId", "m7");
		BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
		Thread[] callbackThread = new Thread[1];
		XyCallBack callback = obj -> {
			callbackThread[0] = Thread.currentThread();
			results.add(obj);
		};

		// Called from the test thread, which is the main looper thread here; the callback must
		// arrive on another thread.
		LocalTempManager.getInstance().readTemp(path, callback, data);
		Object[] result = results.poll(5, TimeUnit.SECONDS);
		assertResult(result, 1, "{'a':1}");
		assertEquals("m7", result[2]);
		assertNotSame(Looper.getMainLooper().getThread(), callbackThread[0]);

		// From a thread other than main, the callback runs on that same thread before readTemp
		// returns, so poll() after join() needs no wait.
		Thread caller = new Thread(() -> LocalTempManager.getInstance().readTemp(path + ".missing", callback, data));
		caller.start();
		caller.join();
		assertSame(caller, callbackThread[0]);
		assertResult(results.poll(), -2, "read templatel failed");

		LocalTempManager.getInstance().readTemp("", callback, data);
		assertResult(results.poll(), -2, "template absolute file path is null");
	}

	@Test
	public void executeRunsOnThePool() throws Exception {
		BlockingQueue<Thread> ran = new LinkedBlockingQueue<Thread>();
		UrlPreview.execute(() -> ran.add(Thread.currentThread()));
		Thread thread = ran.poll(5, TimeUnit.SECONDS);
		assertNotNull(thread);
		assertNotSame(Thread.currentThread(), thread);
	}

	/**
	 * A null template path and a five-second wait; a missing callback fails the test with "no
	 * callback".
	 */
	private Object[] render(Object data) throws InterruptedException {
		BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
		preview.renderUrlPreview(null, data, results::add);
		Object[] result = results.poll(5, TimeUnit.SECONDS);
		assertNotNull("no callback", result);
		return result;
	}

	/** Returns once both pool threads are free, so the preload queued before is done. */
	private static void awaitPreload() throws Exception {
		// Three parties, the two pool tasks and this thread, so the barrier trips only while both
		// tasks run at once; with a busy or single pool thread the timed await throws.
		CyclicBarrier bothFree = new CyclicBarrier(3);
		for (int i = 0; i < 2; i++) {
			UrlPreview.execute(() -> {
				try {
					bothFree.await();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		bothFree.await(5, TimeUnit.SECONDS);
	}

	private static JSONObject data(int code, String url, String titleNum) throws Exception {
		// The code goes in as a string, and msgId is always "m1".
		return new JSONObject().put("code", String.valueOf(code)).put("url", url)
				.put("msgId", "m1").put("title_num", titleNum);
	}

	private static void write(File dir, String num, String template) throws Exception {
		File file = new File(dir, "layout/layout_" + num + ".txt");
		// Creates the layout folder, which a fresh root or update folder lacks.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), template.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertResult(Object[] result, int code, Object content) {
		assertNotNull(result);
		// The int is boxed, so result[0] must be an Integer; a Long 1 would fail.
		assertEquals(code, result[0]);
		assertEquals(content, result[1]);
	}
}
