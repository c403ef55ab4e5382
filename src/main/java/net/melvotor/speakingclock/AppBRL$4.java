package net.melvotor.speakingclock;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import net.melvotor.speakingclock.models.BackgroundFile;

final class AppBRL$4 extends SimpleTarget {
    final AppBRL this$0;
    final BackgroundFile val$_file;
    final MainActivity val$act;

    AppBRL$4(AppBRL this$0, MainActivity mainActivity, BackgroundFile backgroundFile) {
        super();
        this.this$0 = this$0;
        val$act = mainActivity;
        val$_file = backgroundFile;
    }

    @Override
    public final void onResourceReady(Object obj, GlideAnimation glideAnimation) {
        Bitmap mf_bmp = (Bitmap) obj;
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        val$act.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int dstHeight = localDisplayMetrics.heightPixels;
        int dstWidth = localDisplayMetrics.widthPixels;
        try {
            // Height comes first, matching centerCrop's parameter order.
            mf_bmp = AppBRL.centerCrop(mf_bmp, dstHeight, dstWidth);
            // A null crop returns before the background or caption is touched, so both stay as
            // they were.
            if (mf_bmp == null) {
                return;
            }

            BitmapDrawable drawable = new BitmapDrawable(val$act.getResources(), mf_bmp);
            val$act.layoutWrapper.setBackgroundDrawable(drawable);
            
            // 0 is View.VISIBLE.
            val$act.captionView.setVisibility(0);
            val$act.captionView.setText("#" + val$_file.getCaption());
            val$act.captionView.setOnClickListener(new AppBRL$5(this$0, val$_file, val$act));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
