package com.welbevik.lite.launch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title of an ICY (Shoutcast) stream from its first metadata block.
 */
public class StreamTitleFetcher {
    private final String url;
    private String title = "";

    public StreamTitleFetcher(String url) {
        this.url = url;
    }

    /**
     * Requests the stream with ICY metadata, skips icy-metaint audio bytes and reads one metadata
     * block. Throws when the stream can't be read.
     */
    public void connect() throws IOException {
        title = "";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            InputStream stream = connection.getInputStream();
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null)
                return;
            DataInputStream input = new DataInputStream(stream);
            input.readFully(new byte[Integer.parseInt(metaInt.trim())]);
            byte[] metadata = new byte[input.readUnsignedByte() * 16];
            input.readFully(metadata);
            // The bytes are kept as ISO-8859-1 chars; the caller decides their real charset.
            Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(metadata, "ISO-8859-1"));
            if (matcher.find())
                title = matcher.group(1);
        } finally {
            connection.disconnect();
        }
    }

    public String getTitle() {
        return title;
    }
}
