/*
 * Fetches the whole body at a URL into memory as a byte array, returning null instead of throwing
 * when the URL is malformed, the read fails or memory runs out.
 */
package com.velvozo.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Downloads the content of the specified url as a byte array<br>
 */
public class ByteArrayHttpClient {

    @SuppressWarnings("unused")
	private static final String TAG = ByteArrayHttpClient.class.getSimpleName();

    public static byte[] get(String url) {
        InputStream is = null;
        try {
        	String out = URLDecoder.decode(url, "UTF-8");
			URL connection = new URL(out);
            is = connection.openStream();
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                bytestream.write(buf, 0, n);
            }
            return bytestream.toByteArray();
        } catch (MalformedURLException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } catch (UnsupportedEncodingException e) {
        	return null;
		} catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored so it
            // cannot replace the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        
    }

}
