/*
 * Provides a WebView for HTML ads that tracks whether a touch-up happened recently, letting
 * HtmlAdLoader accept a navigation as a click only after user contact. enableTouchTracking sets
 * the mark on each touch-up and starts a DelayedCommand tagged 1. onCommandCompleted clears the
 * mark and the timer when it fires. The stopLoading override cancels any pending timer and
 * detaches the touch listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.admixer.common.command.Command;
import com.admixer.common.command.DelayedCommand;

public class TouchWebView extends WebView implements Command.OnCommandCompletedListener {

    DelayedCommand delayedCommand;
    private boolean pendingTouch = false;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public TouchWebView(Context context) {
        super(context);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setInitialScale(1);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        // JavaScript and DOM storage serve the ad scripts, and LOAD_NO_CACHE with app cache off
        // stops earlier ads from being reused.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setAppCacheEnabled(false);

        // setMediaPlaybackRequiresUserGesture needs API 17, so it is skipped on JELLY_BEAN and
        // below; above that, media may start without a tap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    private void markTouched() {
        pendingTouch = true;
    }

    @Override
    public void stopLoading() {
        super.stopLoading();

        if (delayedCommand != null) {
            delayedCommand.cancel();
            delayedCommand = null;
        }

        this.setOnTouchListener(null);
    }

    // A touch-up marks the view as touched; the mark is cleared again after 2 seconds.
    @SuppressLint("ClickableViewAccessibility")
    public void enableTouchTracking() {
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    markTouched();

                    // A pending timer is not restarted, so repeated taps within two seconds still
                    // clear when the first timer ends.
                    if (delayedCommand == null) {
                        delayedCommand = new DelayedCommand(2000);
                        delayedCommand.setTag(1);
                        delayedCommand.setOnCommandResult(TouchWebView.this);
                        delayedCommand.execute();
                    }
                }

                // False lets the WebView keep handling the touch.
                return false;
            }
        });
    }

    public void clearTouched() {
        pendingTouch = false;
    }

    public boolean isTouched() {
        return pendingTouch;
    }

    @Override
    public void onCommandCompleted(Command sender) {
        // Tag 1 is the touch timer; the field is nulled so the next touch-up can start a new one.
        if (sender.getTag() == 1) {
            clearTouched();
            delayedCommand = null;
        }
    }
}
