package com.mivorio.dev887273.app1064086;

final class Audio619105$16 implements Callbacks.ResultListener {
    final Audio619105 audio;
    final AudioItem item;
    Audio619105$16(Audio619105 audio, AudioItem item) {
        this.audio = audio;
       this.item = item;
    }

    @Override
    public final void onResult(ItemData data) {
        Audio619105.access$3300(this.audio, this.item, data);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the activity; any other error code is dropped.
        if(code == -3 || code == -1) {
            this.audio.errorMessage = message;
        }
    }
}
