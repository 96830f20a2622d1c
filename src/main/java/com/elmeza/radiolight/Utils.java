package com.elmeza.radiolight;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Utils {

    /**
     * Reads a feed into a string and drops whatever precedes its first '<', such as a byte order
     * mark or blank lines, which the pull parser refuses.
     */
    public static String cleanXml(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        String xml = out.toString("UTF-8");
        int start = xml.indexOf('<');
        return start > 0 ? xml.substring(start) : xml;
    }

    public static void closeHttpConnection(HttpURLConnection connection) {
        connection.disconnect();
    }
}
