package cn.com.xy.sms.sdk.ui;

import cn.com.xy.sms.sdk.ui.imp.UrlPreviewImp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The caller's part: preloads templates, then renders each URL parse result of the JSON-lines file
 * that -Dexample.data names and prints each result as "code content msgId". Run it alone with
 * -Dtest=UrlPreviewExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlPreviewExample {

	@Test
	public void renderEachLine() throws Exception {
		UrlPreviewImp preview = new UrlPreviewImp();
		preview.preloadTemplate(10);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("example.data", "src/test/resources/url-previews.jsonl")))) {
			BlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
			preview.renderUrlPreview(null, new JSONObject(line), results::add);
			Object[] result = results.poll(5, TimeUnit.SECONDS);
			System.out.println(result == null ? "no result for " + line : result[0] + " " + result[1] + " " + result[2]);
		}
	}
}
