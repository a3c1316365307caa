/*
 * Shows a splash screen once, on first start. It sets a stored flag, fades in the image, then the
 * text and logo, and two seconds after the logo finishes it opens DataScreen and closes itself. On
 * any later start it goes straight to DataScreen without showing a layout.
 */
package com.lanrorex.androideraser;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lanrorex.androideraser.screen.DataScreen;
import com.lanrorex.androideraser.utils.TinyDB;

public class Firstlaunch extends Activity {

    /**
     * Fades a view in from transparent over one second after a 100 ms delay. child set means the
     * next step follows: the text and logo fade in. start set on the logo then waits two seconds
     * before opening DataScreen and closing this screen. A missing view is skipped, and its step
     * is not run.
     */
    @SuppressLint("CutPasteId")
    private void animation(final View view, final boolean child, final boolean start) {
        if (view == null) {
            return;
        }
        view.setAlpha(0.0f);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(1.0f).setDuration(1000L).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (child) {
                            animation(findViewById(R.id.mText), false, false);
                            animation(findViewById(R.id.mLogo), false, true);
                        } else if (start) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(Firstlaunch.this, DataScreen.class));
                                    finish();
                                }
                            }, 2000L);
                        }
                    }


                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
            }
        }, 100L);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read before it is set below, so only the first launch reaches the splash.
        if (new TinyDB(this).getBoolean("Firstlaunch", false)) {
            startActivity(new Intent(this, DataScreen.class));
            finish();
            return;
        }
        setContentView(R.layout.splashscreen);
        new TinyDB(this).putBoolean("Firstlaunch", true);
        animation(findViewById(R.id.mImage), true, false);
    }


    /**
     * Back presses are ignored while the splash is showing.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
