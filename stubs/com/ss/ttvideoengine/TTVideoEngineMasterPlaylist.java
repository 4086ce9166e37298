// Stand-in for the video engine SDK's HLS master playlist: the variant streams that it lists.
package com.ss.ttvideoengine;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTVideoEngineMasterPlaylist {
    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+x\\d+)");

    public String url;
    public List<Variant> variants = new ArrayList<>();

    public static class Variant {
        public String url;
        public long bandwidth;
        public String resolution;
    }

    /** The variants of the playlist at url, or null when the text is no master playlist. */
    static TTVideoEngineMasterPlaylist parse(String url, String text) throws Exception {
        if (!text.startsWith("#EXTM3U") || !text.contains("#EXT-X-STREAM-INF")) {
            return null;
        }
        TTVideoEngineMasterPlaylist master = new TTVideoEngineMasterPlaylist();
        master.url = url;
        Variant variant = null;
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = new Variant();
                Matcher bandwidth = BANDWIDTH.matcher(line);
                Matcher resolution = RESOLUTION.matcher(line);
                variant.bandwidth = bandwidth.find() ? Long.parseLong(bandwidth.group(1)) : 0;
                variant.resolution = resolution.find() ? resolution.group(1) : null;
            } else if (variant != null && !line.isEmpty() && !line.startsWith("#")) {
                variant.url = new URL(new URL(url), line).toString();
                master.variants.add(variant);
                variant = null;
            }
        }
        return master;
    }
}
