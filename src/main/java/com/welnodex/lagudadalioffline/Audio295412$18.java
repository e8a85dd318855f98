package com.welnodex.lagudadalioffline;

final class Audio295412$18 implements Runnable {
    Audio295412$18(Audio295412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Shows the same display as a null result in Audio295412$17, except the buttons are
        // updated before showingTrackInfo is set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateTrackInfoButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    final Audio295412 audio;
    final AudioItem item;

}
