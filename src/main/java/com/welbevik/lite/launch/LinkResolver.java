package com.welbevik.lite.launch;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds media links in a fetched page. Both methods answer "error" for a failed fetch or a bad
 * pattern and "notfound" when nothing matches, the words MediaOpener tests for.
 */
public class LinkResolver {

    /**
     * Returns the link linkIndex names among the matches of patternText (its first group where it
     * has one): "last" the last one, a number in range that one from 0, anything else the first.
     */
    public String resolvePattern(String data, String patternText, String linkIndex) {
        if (data == null || data.equals("error"))
            return "error";
        List<String> links = new ArrayList<>();
        try {
            Matcher matcher = Pattern.compile(patternText).matcher(data);
            while (matcher.find()) {
                links.add(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
            }
        } catch (Exception e) {
            return "error";
        }
        if (links.isEmpty())
            return "notfound";
        int index = 0;
        if (linkIndex != null && linkIndex.equals("last")) {
            index = links.size() - 1;
        } else {
            try {
                int i = Integer.parseInt(linkIndex);
                if (i >= 0 && i < links.size())
                    index = i;
            } catch (Exception e) {
                index = 0;
            }
        }
        return links.get(index);
    }

    /**
     * Returns every .m3u8 link in the page as a JSON array string.
     */
    public String resolveLinks(String data) {
        if (data == null || data.equals("error"))
            return "error";
        JSONArray links = new JSONArray();
        Matcher matcher = Pattern.compile("https?://[^\\s\"'<>]+?\\.m3u8[^\\s\"'<>]*").matcher(data);
        while (matcher.find()) {
            links.put(matcher.group().replace("\\/", "/"));
        }
        return links.length() == 0 ? "notfound" : links.toString();
    }
}
