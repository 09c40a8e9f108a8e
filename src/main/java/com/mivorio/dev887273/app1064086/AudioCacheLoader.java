package com.mivorio.dev887273.app1064086;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files directory into the map registered under that
 * name (a new one when none is), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras
 * it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev887273.app1064086.extra.FILENAME");
        String result;
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        try (InputStream in = openFileInput(fileName)) {
            cache.readFrom(in);
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev887273.app1064086.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
