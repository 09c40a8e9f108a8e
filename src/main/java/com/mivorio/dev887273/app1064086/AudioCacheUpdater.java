package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY of the
 * cache file AUDIO_CACHE_FILENAME gets the file PATH and is marked cached and downloaded, and the
 * file is written again. It broadcasts SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, it must show a notification while it runs.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev887273.app1064086.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a cache file that was never saved starts empty
                }
            }
            cache.setItemPath(key, path);
            cache.setItemCached(key, true);
            cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                cache.writeTo(out);
            }
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev887273.app1064086.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
