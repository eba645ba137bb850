package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c$17 implements ResultCallback {

    final /* synthetic */ Audioplayer_1583449137_a45aab481c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1583449137_a45aab481c$17(Audioplayer_1583449137_a45aab481c this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void onResult(TrackInfo trackInfo) {
        // The dialog with id 3 is removed before the dialog with id 2 is shown below.
        this.this$0.removeDialog(3);
        Audioplayer_1583449137_a45aab481c.clearTrackState(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result becomes empty strings, so the info fields are never null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // No comment is available from a track result, so the field is cleared every time.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        // All fields are filled in before the change is signalled and the dialog is shown.
        Audioplayer_1583449137_a45aab481c.updateTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1583449137_a45aab481c.notifyTrackChanged(this.this$0);
        this.this$0.showDialog(2);
    }
}
