/*
 * Posts an image file with extra form fields to an HTTP endpoint as a multipart request and
 * returns the status code. newPost does the blocking work and can be called directly. upLoadImg
 * wraps it in an AsyncTask so the network call runs off the calling thread, and that task passes
 * fixed form fields.
 */
package com.mirarex.city.mall.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadIMG {

	// 请求URL
	private String actionUrl = HttpConn.getBase() + "/ExampleService/server/accident";

	/**
	 * 带参数上传文件
	 */
	public static int newPost(String actionUrl, Map<String,String> paramsMap, String imagepath) {
		// The result stays -1 if an exception is thrown before any status is set. 999 marks a
		// missing file, and a received HTTP code replaces both.
		int status = -1;

		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both ten seconds.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpPost httppost = new HttpPost(actionUrl);
		MultipartEntity mpEntity = new MultipartEntity();

		try {
			// 二进制数据
			File tmpFile = new File(imagepath);
			// A missing file only sets 999 and logs it; the request is still attempted, and if it
			// throws, the catch below returns 999.
			if (!tmpFile.exists()) {
				status = 999;
				Log.d("newPost", "http="+status);
			}
			if (null != paramsMap) {
				// 声明集合
				Set<Map.Entry<String,String>> entrySet = paramsMap.entrySet();
				// 遍历
				for (Map.Entry<String,String> item : entrySet) {
					// A null key or value in the map throws here and ends the whole request in the
					// outer catch.
					String key = item.getKey().toString();
					String val = item.getValue().toString();
					Log.d("newPost", "KEY:" + key);
					// 添加普通参数
					mpEntity.addPart(key, new StringBody(val));
				}
			}
			
			// The server receives the file under picPath and the file's name, taken from this
			// FileBody, under picName.
			FileBody fileBody = new FileBody(tmpFile);
			// 添加二进制参数
			mpEntity.addPart("picPath", fileBody);
			// 添加普通参数
			mpEntity.addPart("picName", new StringBody(fileBody.getFilename()));
			// 模拟表单
			httppost.setEntity(mpEntity);
			// 执行上传
			HttpResponse response = httpclient.execute(httppost);
			status = response.getStatusLine().getStatusCode();
			Log.d("newPost", "statusCode=" + status);
			// The body is read only on 200, and its result field is logged, not returned, so
			// callers see just the status.
			if (status == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				// 执行返回状态码为200
				// 取的返回的字符串
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent()));
					String s = reader.readLine();
					while (s != null) {
						// 读取
						builder.append(s);
						s = reader.readLine();
					}
					Log.d("newPost", "builder.toString()=" + builder.toString());
					// 构造JSON对象
					JSONObject jsonObject = new JSONObject(builder.toString());
					// 取出字段
					String result = jsonObject.getString("result");
					Log.d("newPost", "jsonObject=" + jsonObject);
					Log.d("newPost", "jsonObject.result=" + result);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * 上传图片到服务器，始终上传到 actionUrl
	 */
	public void upLoadImg(String serviceUrl, String filePaths) {
		UploadImageTask uploadImageTask = new UploadImageTask(actionUrl, filePaths);
		// doInBackground takes its URL and file path from the constructor fields, not from this
		// argument.
		uploadImageTask.execute("");
	}

	/**
	 * 上传图片到服务器
	 *
	 */
	private class UploadImageTask extends AsyncTask<String, String, String> {

		String mServiceUrl;
		String mFilePaths;
		public UploadImageTask(String serviceUrl, String filePaths) {
			this.mServiceUrl = serviceUrl;
			this.mFilePaths = filePaths;
		}
		/**
		 * Runs on a background thread, and the status from newPost is not passed on, so the task's
		 * result is always null.
		 */
		@Override
		protected String doInBackground(String... params) {

			// 模拟表单数据
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("username", "\ufffd\ufffd\ufffd\ufffd");	
			paramsMap.put("pwd", "123456");
			paramsMap.put("age", "23");
			
			// 调试上传服务器接口
			newPost(mServiceUrl, paramsMap, mFilePaths);
			
			return null;
		}
	}
}
