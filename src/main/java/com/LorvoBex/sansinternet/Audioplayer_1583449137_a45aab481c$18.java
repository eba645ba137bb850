package com.LorvoBex.sansinternet;

final class Audioplayer_1583449137_a45aab481c$18 implements Runnable {

    final /* synthetic */ Audioplayer_1583449137_a45aab481c this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1583449137_a45aab481c$18(Audioplayer_1583449137_a45aab481c this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1583449137_a45aab481c.clearTrackState(this.this$0);
        // Unlike the result callback, this notifies before the fields are refilled.
        Audioplayer_1583449137_a45aab481c.notifyTrackChanged(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1583449137_a45aab481c.updateTrackFields(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
