package com.mivorio.dev887273.app1064086;

import android.widget.Toast;

final class Audio619105$19 implements Runnable {
   final Audio619105 audio;

   Audio619105$19(Audio619105 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is dismissed first; the literal 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
