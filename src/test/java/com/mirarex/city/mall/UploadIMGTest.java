/*
 * Checks UploadIMG.newPost against the test server: a small temporary file and a pwd field are
 * posted, the call must return 200, and the server's last recorded upload must hold the same
 * bytes, the field, and the file's name as picName.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.UploadIMG;

import stubserver.ShopServer;

public class UploadIMGTest extends ServerTestBase {

	@Test
	public void postsFieldsAndFileToTheServer() throws Exception {
		File img = File.createTempFile("head", ".png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.write(img.toPath(), bytes);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("pwd", "123456");
		String url = HttpConn.getBase() + "/ExampleService/server/accident";

		assertEquals(200, UploadIMG.newPost(url, fields, img.getPath()));
		// Takes the latest upload the server recorded, which is the one this call made.
		ShopServer.Upload up = server.uploads().get(server.uploads().size() - 1);
		assertArrayEquals(bytes, up.file);
		assertEquals("123456", up.fields.get("pwd"));
		assertEquals(img.getName(), up.fields.get("picName"));

		// A path that does not exist must give 999 rather than throw.
		assertEquals(999, UploadIMG.newPost(url, fields, img.getPath() + ".missing"));
	}
}
