/*
 * Fetches a URL over HttpURLConnection while advertising gzip, and decodes the body as UTF-8,
 * unzipping it first when it starts with the gzip magic bytes. It then parses the body as a JSON
 * array of strings. fetchUrlList drives readBodyMaybeGzip and then parseJsonList, and returns null
 * instead of throwing on an exception or a non-200 status.
 */
package cn.talvotro.guanzhi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

public class JsonFetcher {

	private static int readBigEndianShort(byte[] b) {
		// For bytes 1f 8b: 0x1f << 8 = 7936, OR 0x8b (139) = 8075, the value tested below.
		return (b[0] << 8) | b[1] & 0xFF;
	}

	protected static String readBodyMaybeGzip(InputStream in) {
		String result = null;
		try {
			BufferedInputStream bis = new BufferedInputStream(in);
			// mark and reset let the two header bytes be peeked and then read again by whichever
			// stream decodes the body.
			bis.mark(2);
			byte[] header = new byte[2];
			int bytesRead = bis.read(header);
			bis.reset();
			int headerInt = readBigEndianShort(header);
			InputStream input;
			// An empty stream is read as-is.
			if (bytesRead == -1) {
				input = bis;
			} else if (headerInt == 8075) { // gzip magic bytes 1f 8b
				input = new GZIPInputStream(bis);
			} else {
				input = bis;
			}

			InputStreamReader is = new InputStreamReader(input, "utf-8");
			char[] chars = new char[100];
			StringBuffer sb = new StringBuffer();
			int n;
			while ((n = is.read(chars)) > 0) {
				sb.append(chars, 0, n);
			}
			result = sb.toString();
			bis.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 传入的API网址应该返回一个JSON数组，里面是所有下载链接的列表·
	 */
	public static List<String> fetchUrlList(String urlString) {
		URL url;
		HttpURLConnection conn;
		try {
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// This setter is static and applies to every HttpURLConnection in the process.
			HttpURLConnection.setFollowRedirects(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String body = readBodyMaybeGzip(conn.getInputStream());
				return parseJsonList(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static List<String> parseJsonList(String json) {
		Log.d("guanz", json);
		List<String> list = null;
		try {
			// If the text is not a JSON array, list stays null; if an element fails, the elements
			// added so far are returned.
			JSONArray array = new JSONArray(json);
			list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
