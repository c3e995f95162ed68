package milero.mall.imageloader;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    // Access-ordered, so iteration starts at the least recently used entry
    private Map<String, Bitmap> cache = Collections
            .synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    /**
     * Sum of sizeOf over all entries, kept in step by put, trimToSize and clear.
     */
    private long size = 0;
    private long maxSize = 1000000;

    /**
     * With a 256 MB heap the limit is 64 MB.
     */
    public MemoryCache() {
        // Use a quarter of the maximum heap
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);
    }

    // Evicts least recently used entries until the total size fits maxSize
    private void trimToSize() {
        if (size > maxSize) {
            for (Iterator<Map.Entry<String, Bitmap>> iterator = cache
                    .entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Bitmap> entry = iterator.next();
                // Eviction starts with the least recently used entry. An entry larger than maxSize
                // is evicted too, even the one just put.
                size = size - sizeOf(entry.getValue());
                iterator.remove();
                if (size <= maxSize)
                    break;
            }
        }
    }

    public void setMaxSize(long i) {
        maxSize = i;
    }

    public Bitmap get(String key) {
        if (!cache.containsKey(key))
            return null;
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        try {
            if (cache.containsKey(key))
                size = size - sizeOf(cache.get(key));
            cache.put(key, bitmap);
            size = size + sizeOf(bitmap);
            trimToSize();
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void clear() {
        cache.clear();
        size = 0;
    }

    long sizeOf(Bitmap bitmap) {
        if (bitmap == null)
            return 0;

        // Row bytes include any padding. Example: 1000x750 in RGB_565 is 2000 * 750 = 1,500,000
        // bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
