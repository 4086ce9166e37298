/*
 * Converts playback sources between three forms: maps from callers, engine StrategySource objects,
 * and JSON strings. A map is dispatched on its integer sourceType (0 vid and play-auth token, 1
 * direct URLs, 2 video model) to a builder. The video-model path either parses a jsonModel string
 * through VideoRef or collects StreamItem entries into a VideoModelImpl, which createVideoModel
 * turns into a BareVideoModel. strategySource2JSON goes the other way and writes the same
 * sourceType codes. Encode types and resolutions travel as integers and are mapped by the paired
 * converters near the end, which throw on codes they do not know.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.BareVideoInfo;
import com.ss.ttvideoengine.model.BareVideoModel;
import com.ss.ttvideoengine.model.IVideoModel;
import com.ss.ttvideoengine.model.VideoInfo;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.model.VideoRef;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceUtils {
    /**
     * Builds one video-typed BareVideoInfo per stream item, in list order, copying URLs, expiry
     * times, cache key (as file hash), bitrate, resolution, size, format, codec and play auth. It
     * then wraps them in an adaptive segment_base model carrying the VideoModelImpl's id and
     * duration. An empty stream list yields a model with no video infos.
     */
    public static IVideoModel createVideoModel(VideoModelImpl model) {
        List videoInfoList = new ArrayList<>();

        for (StreamItem item : model.getStreamItems()) {
            videoInfoList.add(new BareVideoInfo.Builder()
                    .mediaType(VideoRef.TYPE_VIDEO)
                    .urls(item.getUrls())
                    .urlExpires(item.getUrlExpiredTimes())
                    .fileHash(item.getCacheKey())
                    .bitrate(item.getBitrate())
                    .resolution(item.getResolution())
                    .vWidth(item.getWidth())
                    .vHeight(item.getHeight())
                    .format(item.getFormat())
                    .codecType(item.getCodecType())
                    .spadea(item.getPlayAuth())
                    .build());
        }

        return new BareVideoModel.Builder()
                .duration(model.getDurationInS())
                .vid(model.getVideoId())
                .setVideoInfos(videoInfoList)
                .adaptive(true)
                .dynamicType("segment_base")
                .build();
    }

    @Nullable
    public static VideoModelSource createVideoModelFromJson(String jsonModel, @Nullable Resolution resolution) {
        // Null or empty JSON returns null without any parsing.
        if (TextUtils.isEmpty(jsonModel)) return null;

        VideoRef videoRef = new VideoRef();
        // Any failure while parsing or building is swallowed and reported as null, not only
        // JSONException; map2VideoModelSource turns that null into an IllegalArgumentException.
        try {
            JSONObject json = new JSONObject(jsonModel);
            videoRef.extractFields(json);

            VideoModel videoModel = new VideoModel();
            videoModel.setVideoRef(videoRef);

            // The vid is read back from the model that was just populated, so it comes from the
            // parsed JSON and not from a separate argument.
            VideoModelSource.Builder builder = new VideoModelSource.Builder()
                    .setVid(videoModel.getVideoRefStr(2))
                    .setVideoModel(videoModel);
            // A null resolution leaves the resolution unset on the builder instead of passing
            // null.
            if (resolution != null) {
                builder.setResolution(resolution);
            }
            return builder.build();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Uses the same builder steps as createVideoModelFromJson, but the model comes from
     * createVideoModel, and the vid is read back from that built model in the same way.
     */
    public static VideoModelSource createVideoModelSource(VideoModelImpl model, @Nullable Resolution resolution) {
        IVideoModel videoModel = createVideoModel(model);
        VideoModelSource.Builder builder = new VideoModelSource.Builder()
                .setVid(videoModel.getVideoRefStr(2))
                .setVideoModel(videoModel);
        if (resolution != null) {
            builder.setResolution(resolution);
        }
        return builder.build();
    }

    // strategySource2JSON

    private static String directUrlSource2JSON(@NonNull DirectUrlSource source) {
        // Writes sourceType 1, the code that map2StrategySource routes to map2DirectUrlSource.
        // Only the first URL item is serialized; if there is none, the JSON holds just sourceType
        // and vid.
        try {
            JSONObject json = new JSONObject();
            json.put("sourceType", 1);

            json.put("vid", source.vid());

            DirectUrlSource.UrlItem urlItem = source.firstItem();
            if (urlItem != null) {
                String[] urls = urlItem.getUrls();
                // A null URL array omits the urls key, but the cache key and isHDRSource are still
                // written for the item.
                if (urls != null) {
                    JSONArray jsonArray = new JSONArray();
                    for (String url : urls) {
                        jsonArray.put(url);
                    }
                    json.put("urls", jsonArray);
                }

                json.put("cacheKey", urlItem.getCacheKey());

                if (urlItem.getUrlExpires() != null) {
                    // JSONObject.wrap turns the String[] of expiry times into a JSONArray.
                    json.put("urlExpiredTimes", JSONObject.wrap(urlItem.getUrlExpires()));
                }

                // The encode type is stored as its integer code, so h265 becomes 3. An unknown
                // name throws IllegalArgumentException, which is not a JSONException, so it passes
                // through the catch below unchanged.
                if (urlItem.getEncodeType() != null) {
                    json.put("encodeType", encodeType2Int(urlItem.getEncodeType()));
                }

                json.put("isHDRSource", false);
            }

            return json.toString();
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers never receive partial JSON.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes sourceType 0 with vid and token. The encode type and resolution keys appear only when
     * set, and the resolution is written as Resolution.getIndex().
     */
    private static String vidSource2JSON(@NonNull VidPlayAuthTokenSource source) {
        try {
            JSONObject json = new JSONObject();
            json.put("sourceType", 0);
            json.put("vid", source.vid());
            json.put("playAuthToken", source.playAuthToken());
            if (source.encodeType() != null) {
                json.put("encodeType", encodeType2Int(source.encodeType()));
            }

            if (source.resolution() != null) {
                json.put("resolution", source.resolution().getIndex());
            }

            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Casts to the concrete class that matches the reported type; a type outside the three handled
     * ones yields null.
     */
    @Nullable
    public static String strategySource2JSON(@NonNull StrategySource source) {
        switch (source.type()) {
            case DIRECT_URL_SOURCE:
                return directUrlSource2JSON((DirectUrlSource) source);
            case VID_PLAY_AUTH_TOKEN_SOURCE:
                return vidSource2JSON((VidPlayAuthTokenSource) source);
            case VIDEO_MODEL_SOURCE:
                return videoModelSource2JSON((VideoModelSource) source);
            default:
                return null;
        }
    }

    /**
     * Writes sourceType 2. A null source gives just {"sourceType":2}, and a source without a model
     * adds only its resolution.
     */
    public static String videoModelSource2JSON(VideoModelSource source) {
        try {
            JSONObject json = new JSONObject();
            json.put("sourceType", 2);

            if (source == null) {
                return json.toString();
            }

            IVideoModel videoModel = source.videoModel();

            if (videoModel == null) {
                if (source.resolution() != null) {
                    json.put("resolution", source.resolution().getIndex());
                }

                return json.toString();
            }

            json.put("vid", videoModel.getVideoRefStr(2));
            // The duration is taken from the video info that the model selects for the source's
            // resolution.
            json.put("duration", videoModel.getVideoInfo(source.resolution()).mVideoDuration);

            if (source.resolution() != null) {
                json.put("resolution", source.resolution().getIndex());
            }

            List<VideoInfo> videoInfoList = videoModel.getVideoInfoList();
            // Each non-null VideoInfo becomes one playInfo object using the same key names
            // StreamItem.toJson writes. A null or empty info list omits playInfoList entirely.
            if (videoInfoList != null && !videoInfoList.isEmpty()) {
                JSONArray playInfoList = new JSONArray();
                for (VideoInfo videoInfo : videoInfoList) {
                    if (videoInfo == null) continue;

                    JSONObject playInfo = new JSONObject();
                    // wrap converts the returned string arrays into JSON arrays.
                    playInfo.put("urls", JSONObject.wrap(videoInfo.getValueStrArr(16)));
                    playInfo.put("expires", JSONObject.wrap(videoInfo.getValueStrArr(51)));
                    playInfo.put("cacheKey", videoInfo.getValueStr(15));
                    playInfo.put("codecType", videoInfo.getValueStr(8));
                    playInfo.put("format", videoInfo.getValueStr(6));
                    playInfo.put("width", videoInfo.getValueInt(1));
                    playInfo.put("height", videoInfo.getValueInt(2));
                    playInfo.put("bitrate", videoInfo.getValueInt(3));
                    playInfo.put("playAuth", videoInfo.getValueStr(36));
                    if (videoInfo.getResolution() != null) {
                        playInfo.put("resolution", videoInfo.getResolution().getIndex());
                    }
                    playInfoList.put(playInfo);
                }
                json.put("playInfoList", playInfoList);
            }

            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // map2StrategySource

    @Nullable
    public static StrategySource map2StrategySource(HashMap<?, ?> map) {
        // The cast and unboxing require an Integer value. Codes 1, 0 and 2 select direct-URL,
        // vid/token and video-model sources, matching what the JSON writers emit; any other code
        // returns null.
        int sourceType = (Integer) map.get("sourceType");

        if (sourceType == 1) {
            return map2DirectUrlSource(map);
        } else if (sourceType == 0) {
            return map2VidSource(map);
        } else if (sourceType == 2) {
            return map2VideoModelSource(map);
        }

        return null;
    }

    @Nullable
    public static DirectUrlSource map2DirectUrlSource(HashMap<?, ?> map) {
        // Builds a single URL item. A missing or empty urls list returns null, while vid, expiry
        // times, cache key and play auth may be absent and are passed on as null.
        String vid = (String) map.get("vid");
        List<String> urls = (List<String>) map.get("urls");
        if (urls == null || urls.isEmpty()) return null;

        List<String> urlExpiredTimes = (List<String>) map.get("urlExpiredTimes");
        String cacheKey = (String) map.get("cacheKey");
        // encodeType arrives as an integer code and is turned back into a name, so 4 becomes h266;
        // an unknown code throws.
        String encodeType = map.get("encodeType") != null ? int2EncodeType((Integer) map.get("encodeType")) : null;
        String playAuth = (String) map.get("playAuth");

        return new DirectUrlSource.Builder()
                .setVid(vid)
                .addItem(new DirectUrlSource.UrlItem.Builder()
                        .setUrls(urls.toArray(new String[0]))
                        .setUrlExpires(urlExpiredTimes != null ? urlExpiredTimes.toArray(new String[0]) : null)
                        .setCacheKey(cacheKey)
                        .setEncodeType(encodeType)
                        .setPlayAuth(playAuth)
                        .build())
                .build();
    }

    public static VidPlayAuthTokenSource map2VidSource(HashMap<?, ?> map) {
        String vid = (String) map.get("vid");
        String playAuthToken = (String) map.get("playAuthToken");
        String encodeType = map.get("encodeType") != null ? int2EncodeType((Integer) map.get("encodeType")) : null;
        // The resolution index is mapped through int2Resolution, so 2 gives Resolution.SuperHigh.
        // Absent keys leave the encode type and resolution null.
        Resolution resolution = map.get("resolution") != null ? int2Resolution((Integer) map.get("resolution")) : null;

        boolean isDash = Boolean.TRUE.equals(map.get("isDash"));
        boolean isHLS = Boolean.TRUE.equals(map.get("isHLS"));

        return new VidPlayAuthTokenSource.Builder()
                .setVid(vid)
                .setPlayAuthToken(playAuthToken)
                .setEncodeType(encodeType)
                .setResolution(resolution)
                .build();
    }

    @Nullable
    public static VideoModelSource map2VideoModelSource(HashMap<?, ?> map) {
        // Unlike the other map readers, a null map is rejected here with an explicit message.
        if (map == null) {
            throw new IllegalArgumentException("map2VideoModelSource: map cannot be null");
        }

        Resolution resolution = null;
        // The resolution is optional. An out-of-range index is rethrown with the value in the
        // message, so 30 gives "invalid resolution index '30'".
        Integer resolutionIndex = Utils.getInteger(map, "resolution", null, false);
        if (resolutionIndex != null) {
            try {
                resolution = SourceUtils.int2Resolution(resolutionIndex);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        "map2VideoModelSource: invalid resolution index '" + resolutionIndex + "'", e);
            }
        }

        String jsonModel = Utils.getString(map, "jsonModel", null, false);
        // A non-empty jsonModel takes precedence, and vid, duration and playInfoList are then
        // ignored. A parse failure, reported as null by createVideoModelFromJson, becomes an
        // IllegalArgumentException.
        if (jsonModel != null && !jsonModel.isEmpty()) {
            VideoModelSource source = createVideoModelFromJson(jsonModel, resolution);
            if (source == null) {
                throw new IllegalArgumentException(
                        "map2VideoModelSource: failed to create VideoModelSource from 'jsonModel'");
            }

            return source;
        }

        // Without jsonModel, vid is required and must be a non-empty string. duration defaults to
        // 0, and playInfoList may be absent, which gives a model with no streams.
        String videoId = Utils.getString(map, "vid", null, true);
        long duration = Utils.getLong(map, "duration", 0L, false);
        List<HashMap<String, Object>> playInfoList = Utils.getHashMapList(map, "playInfoList", false);

        List<StreamItem> streamItems = new ArrayList<>();
        if (playInfoList != null) {
            for (HashMap<String, Object> playInfo : playInfoList) {
                // Null entries, which getHashMapList keeps as nulls, are skipped; each remaining
                // map is validated by the StreamItem constructor.
                if (playInfo == null) continue;
                streamItems.add(new StreamItem(playInfo));
            }
        }

        VideoModelSource source = createVideoModelSource(new VideoModelImpl(
                videoId, duration, streamItems), resolution);
        if (source == null) {
            throw new IllegalStateException(
                    "map2VideoModelSource: failed to build VideoModelSource");
        }

        return source;
    }

    public static String getDrmLicenseAuthToken(HashMap<?, ?> map) {
        // Returns null when the key is absent, and a non-string value throws ClassCastException.
        return (String) map.get("drmLicenseAuthToken");
    }

    /**
     * Inverse of int2EncodeType over the three supported names; any other name throws.
     */
    private static int encodeType2Int(@NonNull String encodeType) {
        switch (encodeType) {
            case "h264":
                return 0;
            case "h265":
                return 3;
            case "h266":
                return 4;
            default:
                throw new IllegalArgumentException("unsupported encodeType! " + encodeType);
        }
    }

    public static String int2EncodeType(int encodeType) {
        switch (encodeType) {
            case 0:
                return "h264";
            case 3:
                return "h265";
            case 4:
                return "h266";
            default:
                throw new IllegalArgumentException("unsupported encodeType! " + encodeType);
        }
    }

    /**
     * Maps the codes 0 to 27 to Resolution constants in a fixed table that resolution2Int reverses
     * exactly, so 10 gives TwoK and TwoK gives 10. Any code outside 0 to 27 throws.
     */
    public static Resolution int2Resolution(int resolution) {
        switch (resolution) {
            case 0:
                return Resolution.Standard;
            case 1:
                return Resolution.High;
            case 2:
                return Resolution.SuperHigh;
            case 3:
                return Resolution.ExtremelyHigh;
            case 4:
                return Resolution.FourK;
            case 5:
                return Resolution.Auto;
            case 6:
                return Resolution.Undefine;
            case 7:
                return Resolution.L_Standard;
            case 8:
                return Resolution.H_High;
            case 9:
                return Resolution.HDR;
            case 10:
                return Resolution.TwoK;
            case 11:
                return Resolution.ExtremelyHigh_50F;
            case 12:
                return Resolution.TwoK_50F;
            case 13:
                return Resolution.FourK_50F;
            case 14:
                return Resolution.ExtremelyHigh_60F;
            case 15:
                return Resolution.TwoK_60F;
            case 16:
                return Resolution.FourK_60F;
            case 17:
                return Resolution.ExtremelyHigh_120F;
            case 18:
                return Resolution.TwoK_120F;
            case 19:
                return Resolution.FourK_120F;
            case 20:
                return Resolution.L_Standard_HDR;
            case 21:
                return Resolution.Standard_HDR;
            case 22:
                return Resolution.High_HDR;
            case 23:
                return Resolution.H_High_HDR;
            case 24:
                return Resolution.SuperHigh_HDR;
            case 25:
                return Resolution.ExtremelyHigh_HDR;
            case 26:
                return Resolution.TwoK_HDR;
            case 27:
                return Resolution.FourK_HDR;
            default:
                throw new IllegalArgumentException("unsupported resolution! " + resolution);
        }
    }

    public static int resolution2Int(Resolution resolution) {
        // Null is rejected explicitly because switching on a null enum would otherwise throw
        // NullPointerException.
        if (resolution == null) {
            throw new IllegalArgumentException("resolution cannot be null");
        }

        switch (resolution) {
            case Standard:
                return 0;
            case High:
                return 1;
            case SuperHigh:
                return 2;
            case ExtremelyHigh:
                return 3;
            case FourK:
                return 4;
            case Auto:
                return 5;
            case Undefine:
                return 6;
            case L_Standard:
                return 7;
            case H_High:
                return 8;
            case HDR:
                return 9;
            case TwoK:
                return 10;
            case ExtremelyHigh_50F:
                return 11;
            case TwoK_50F:
                return 12;
            case FourK_50F:
                return 13;
            case ExtremelyHigh_60F:
                return 14;
            case TwoK_60F:
                return 15;
            case FourK_60F:
                return 16;
            case ExtremelyHigh_120F:
                return 17;
            case TwoK_120F:
                return 18;
            case FourK_120F:
                return 19;
            case L_Standard_HDR:
                return 20;
            case Standard_HDR:
                return 21;
            case High_HDR:
                return 22;
            case H_High_HDR:
                return 23;
            case SuperHigh_HDR:
                return 24;
            case ExtremelyHigh_HDR:
                return 25;
            case TwoK_HDR:
                return 26;
            case FourK_HDR:
                return 27;
            default:
                throw new IllegalArgumentException("unsupported resolution! " + resolution);
        }
    }

    /**
     * Immutable holder of the video id, duration and stream items that createVideoModel reads. The
     * no-argument form gives an empty id, zero duration and an empty list.
     */
    public static class VideoModelImpl {
        private final String videoId;
        private final long durationInS;
        private final List<StreamItem> streamItems;

        public VideoModelImpl() {
            videoId = "";
            durationInS = 0;
            streamItems = new ArrayList<>();
        }

        public long getDurationInS() {
            return durationInS;
        }

        public List<StreamItem> getStreamItems() {
            return streamItems;
        }

        public String getVideoId() {
            return videoId;
        }

        public VideoModelImpl(String videoId, long durationInS, List<StreamItem> streamItems) {
            this.videoId = videoId;
            this.durationInS = durationInS;
            // A null list is replaced by an empty one so createVideoModel can iterate without a
            // null check. A non-null list is kept by reference, not copied.
            this.streamItems = streamItems != null ? streamItems : new ArrayList<>();
        }
    }

    /**
     * Describes one playable stream: URLs with their expiry times, cache key, codec, format, size,
     * bitrate, resolution and play auth. It is filled from a map and feeds createVideoModel, and
     * toJson writes the same keys as the playInfo entries of videoModelSource2JSON.
     */
    public static class StreamItem {
        final private List<String> urls;
        final private List<String> urlExpiredTimes;
        final private String cacheKey;
        final private String codecType;
        final private String format;
        final private int width;
        final private int height;
        final private int bitrate;
        final private Resolution resolution;
        final private String playAuth;

        public StreamItem() {
            urls = new ArrayList<>();
            urlExpiredTimes = new ArrayList<>();
            cacheKey = null;
            codecType = null;
            format = null;
            width = 0;
            height = 0;
            bitrate = 0;
            resolution = null;
            playAuth = null;
        }

        public int getBitrate() {
            return bitrate;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getCodecType() {
            return codecType;
        }

        public String getFormat() {
            return format;
        }

        public int getHeight() {
            return height;
        }

        public String getPlayAuth() {
            return playAuth;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public List<String> getUrlExpiredTimes() {
            return urlExpiredTimes;
        }

        public List<String> getUrls() {
            return urls;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Returns null if JSON construction fails. The resolution is written as its resolution2Int
         * code, and only when set, so FourK is written as 4.
         */
        @Nullable
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("urls", urls);
                json.put("expires", urlExpiredTimes);
                json.put("cacheKey", cacheKey);
                json.put("codecType", codecType);
                json.put("format", format);
                json.put("width", width);
                json.put("height", height);
                json.put("bitrate", bitrate);
                json.put("playAuth", playAuth);
                if (resolution != null) {
                    json.put("resolution", resolution2Int(resolution));
                }
                return json;
            } catch (JSONException e) {
                return null;
            }
        }

        public StreamItem(HashMap<?, ?> streamMap) {
            if (streamMap == null) {
                throw new IllegalArgumentException("StreamItem: map cannot be null");
            }

            // A missing key gives an empty list, but a non-list value or a non-string element
            // throws.
            urls = Utils.getStringList(streamMap, "urls");
            urlExpiredTimes = Utils.getStringList(streamMap, "urlExpiredTimes");

            cacheKey = Utils.getString(streamMap, "cacheKey", null, false);
            codecType = Utils.getString(streamMap, "codecType", null, false);
            format = Utils.getString(streamMap, "format", null, false);

            // Dimensions and bitrate default to 0. Any Number is accepted and truncated to int, so
            // 1080.0 gives 1080.
            width = Utils.getInteger(streamMap, "width", 0, false);
            height = Utils.getInteger(streamMap, "height", 0, false);
            bitrate = Utils.getInteger(streamMap, "bitrate", 0, false);

            playAuth = Utils.getString(streamMap, "playAuth", null, false);

            Resolution parsedResolution = null;
            // A resolution index outside 0 to 27 is rethrown with the offending value, and the
            // original exception is kept as the cause.
            Integer resolutionIndex = Utils.getInteger(streamMap, "resolution", null, false);
            if (resolutionIndex != null) {
                try {
                    parsedResolution = SourceUtils.int2Resolution(resolutionIndex);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(
                            "StreamItem: invalid resolution index '" + resolutionIndex + "'", e);
                }
            }
            resolution = parsedResolution;
        }
    }
}
