// Stand-in for the video engine SDK's DirectUrlSource: a video played straight from its URLs.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.ArrayList;
import java.util.List;

public class DirectUrlSource implements StrategySource {
    private String vid;
    private final List<UrlItem> items = new ArrayList<>();

    @Override
    public Type type() {
        return Type.DIRECT_URL_SOURCE;
    }

    @Override
    public String vid() {
        return vid;
    }

    public UrlItem firstItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    public static class Builder {
        private final DirectUrlSource source = new DirectUrlSource();

        public Builder setVid(String vid) {
            source.vid = vid;
            return this;
        }

        public Builder addItem(UrlItem item) {
            source.items.add(item);
            return this;
        }

        public DirectUrlSource build() {
            return source;
        }
    }

    public static class UrlItem {
        private String[] urls;
        private String[] urlExpires;
        private String cacheKey;
        private String encodeType;
        private String playAuth;

        public String[] getUrls() {
            return urls;
        }

        public String[] getUrlExpires() {
            return urlExpires;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getEncodeType() {
            return encodeType;
        }

        public static class Builder {
            private final UrlItem item = new UrlItem();

            public Builder setUrls(String[] urls) {
                item.urls = urls;
                return this;
            }

            public Builder setUrlExpires(String[] urlExpires) {
                item.urlExpires = urlExpires;
                return this;
            }

            public Builder setCacheKey(String cacheKey) {
                item.cacheKey = cacheKey;
                return this;
            }

            public Builder setEncodeType(String encodeType) {
                item.encodeType = encodeType;
                return this;
            }

            public Builder setPlayAuth(String playAuth) {
                item.playAuth = playAuth;
                return this;
            }

            public UrlItem build() {
                return item;
            }
        }
    }
}
