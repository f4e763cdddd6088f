/*
 * Appends URL-encoded query parameters to a base address, then POSTs a byte body there and returns
 * the reply as UTF-8 text. A caller builds with the host, adds parameters and an optional body in
 * any order, and calls post last. The body starts as an empty array, so a post with no body set
 * sends zero bytes.
 */
package com.lorrotor.androidplugin.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Http {
    public static class HttpBuilder {
        private final StringBuilder url;
        private byte[] body = new byte[0];

        public HttpBuilder(String host) {
            url = new StringBuilder(host);
        }

        public HttpBuilder queryString(String name, String value) throws IOException {
            url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(name, "utf-8")).append('=')
                    .append(URLEncoder.encode(value, "utf-8"));
            return this;
        }

        public HttpBuilder body(byte[] body) {
            this.body = body;
            return this;
        }

        /**
         * Posts the body and returns the reply as UTF-8 text. Throws when the request fails or the
         * reply is not 2xx.
         */
        public String post() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                // Integer division keeps only 200 to 299: 204/100 is 2, while 404/100 is 4 and
                // throws before any reply is read.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + url);
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read gives -1 at the end of the stream, which stops the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, n);
                    }
                }
                return reply.toString("utf-8");
            } finally {
                // Runs on success and on every throw, so each post releases its connection.
                connection.disconnect();
            }
        }
    }
}
