package net.melvotor.speakingclock;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.melvotor.speakingclock.models.BackgroundFile;

final class AppBRL$5 implements View.OnClickListener {
    final AppBRL this$0;
    final BackgroundFile val$_file;
    final MainActivity val$act;

    AppBRL$5(AppBRL this$0, BackgroundFile backgroundFile, MainActivity mainActivity) {
        this.this$0 = this$0;
        val$_file = backgroundFile;
        val$act = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        // Opens the background file's URL with ACTION_VIEW, so whichever app handles that URL
        // shows it.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.val$_file.getUrl()));
        val$act.startActivity(intent);
    }
}
