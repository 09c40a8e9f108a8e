package com.mivorio.dev887273.app1064086;

final class Audio619105$18 implements Runnable {
   final Audio619105 audio;
   final AudioItem item;

   Audio619105$18(Audio619105 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description; every other info field is reset to
    * an empty string.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio619105.access$5300(this.audio);
      Audio619105.access$5500(this.audio);
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio619105.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      this.audio.showDialog(2);
   }
}
