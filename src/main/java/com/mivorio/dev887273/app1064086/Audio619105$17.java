package com.mivorio.dev887273.app1064086;

final class Audio619105$17 implements DialogCallback {
   final Audio619105 audio;
   final AudioItem item;

   Audio619105$17(Audio619105 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Dialog 3 is removed before dialog 2 opens. Null info empties artist, album and genre so
    * earlier values never show; the comment is always cleared.
    */
   @Override
   public final void onInfo(ItemInfo info) {
      this.audio.removeDialog(3);
      Audio619105.access$5300(this.audio);
      this.audio.infoTitle = this.item.title;
      if(info != null) {
         this.audio.infoArtist = info.artist;
         this.audio.infoAlbum = info.album;
         this.audio.infoGenre = info.genre;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
      }

      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;
      Audio619105.access$5100(this.audio);
      this.audio.showTrackInfo = true;
      Audio619105.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
