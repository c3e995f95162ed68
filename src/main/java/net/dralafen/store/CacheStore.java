/*
 * Declares a keyed cache of Entry records, each holding response bytes with ETag, server date,
 * last-modified time, headers and two expiry times. An entry is expired once ttl, and due for
 * refresh once softTtl, is earlier than System.currentTimeMillis, so both are absolute epoch
 * milliseconds.
 */
package net.dralafen.store;

import net.dralafen.http.Header;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 缓存接口
 */
public interface CacheStore {
    
    Entry getEntry(String key);
    
    void clear();
    
    void put(String key, Entry entry);
    
    /**
     * 数据体类
     * 包含数据实际内容跟相关的信息
     */
    public static class Entry {

        /** 是否过期 */
        public boolean isExpired() {
            // Strictly earlier: an entry whose ttl equals the current millisecond is not yet
            // expired.
            return this.ttl < System.currentTimeMillis();
        }
        /** 是否可刷新 */
        public boolean isRefreshable() {
            return this.softTtl < System.currentTimeMillis();
        }

        /** 实际数据 */
        public byte[] data;

        /** ETag标识 */
        public String etag;

        /** 依赖日期 */
        public long serverDate;

        /** TTL */
        public long ttl;

        /** Soft TTL */
        public long softTtl;

        /** 服务端返回时的头信息 */
        public Map<String, String> responseHeaders = Collections.emptyMap();

        /** 服务端返回时的网络头信息列表 */
        public List<Header> networkHeaders;
        
        public int version;
        public long lastModified;
    }

}
