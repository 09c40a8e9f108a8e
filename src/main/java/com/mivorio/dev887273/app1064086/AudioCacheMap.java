package com.mivorio.dev887273.app1064086;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of audio items by key (the item's URI), at most maxSize of them. When a new
 * key goes past the bound, the least recently used record is dropped and its cached file deleted.
 * The records are written to and read from a cache file by writeTo and readFrom.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: every record put into it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items;
    private final String cacheDir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(cacheDir, item.fileName);
                if (item.cached && item.fileName.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = CacheItem.empty();
        result.fileName = item.fileName;
        result.size = item.size;
        result.cached = item.cached;
        result.state = item.state;
        return result;
    }

    public synchronized boolean isKnown(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheItemState getItemState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheItemState.NONE : item.state;
    }

    /**
     * A copy of the record, so later changes to the map do not show in it.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getItemPath(String key) {
        String fileName = getItemFileName(key);
        return fileName.length() > 0 ? new File(cacheDir, fileName).getPath() : "";
    }

    /**
     * A new path in the cache directory for the key's file, named after the key's last segment.
     */
    public String createItemPath(String key) {
        return new File(cacheDir, System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setItemCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemState(String key, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setItemSizeAndState(String key, int size, CacheItem.CacheItemState state) {
        setItemSize(key, size);
        setItemState(key, state);
    }

    /**
     * Copies every record of other into this map, replacing the records of the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
        }
        out.flush();
    }

    /**
     * Adds the records of a cache file. A key the map already holds keeps its own record, which is
     * newer than the file's.
     */
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.cached = in.readBoolean();
            try {
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            if (!items.containsKey(key)) {
                items.put(key, item);
            }
        }
    }
}
