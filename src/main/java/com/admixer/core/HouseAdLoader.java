/*
 * Loads one house ad. startRequest sends an ApiCommand with device and ad-unit parameters, and
 * handleResult reads hads_id and html from the reply and renders the html in a new HouseWebView.
 * The WebView client then reports back through the inherited dispatcher. Event 1 carries code 0
 * when the page finishes, code 1 for a failed or malformed response and code 2 for a WebView
 * error. Event 2 carries the URL that a touched page navigates to and also fires click tracking.
 * The finished flag lets the load result go out only once. stopRequest cancels the request, blanks
 * the view and drops the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.command.Command;
import com.admixer.common.command.ApiCommand;
import com.admixer.common.command.HttpCommand;
import com.admixer.common.util.DisplayUtils;

import java.util.Locale;

import org.json.JSONObject;

public class HouseAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener {

    /**
     * Pairs the WebView showing the ad with how far its page load has got.
     */
    class HouseEntry {
        HouseWebView view;
        HouseLoadState state;
    }

    enum HouseLoadState {
        Init, Loading, Loaded
    }

    AdConfig config;
    Rect viewRect;
    Rect maxRect;

    /**
     * Set once a load result has been dispatched and never reset, so each loader reports success
     * or failure at most once.
     */
    boolean finished;
    /**
     * Blocks a second startRequest while one is running; stopRequest clears it.
     */
    boolean loading = false;
    ApiCommand request = null;
    JSONObject response;
    /**
     * Id of the served ad, kept from the response and sent back with click tracking.
     */
    protected String hadsId;

    HouseEntry entry;
    Context context;

    public HouseAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    /**
     * Copies the rect and, for non-fullscreen units, grows it to at least the configured size
     * after dpToPx. For example, if config.width gives 640 px and the rect is 600 px wide, right
     * becomes left + 640; a larger rect is kept as is.
     */
    public void setViewRect(Rect rc) {
        if (rc == null) this.viewRect = null;
        else {
            this.viewRect = new Rect(rc);

            if(config.fullscreen == 0)
            {
                int w = DisplayUtils.dpToPx(context, config.width);
                int h = DisplayUtils.dpToPx(context, config.height);
                if (this.viewRect.width() < w) {
                    this.viewRect.set(this.viewRect.left, viewRect.top, viewRect.left + w, viewRect.bottom);
                }
                if (this.viewRect.height() < h) {
                    this.viewRect.set(this.viewRect.left, viewRect.top, viewRect.right, viewRect.top + h);
                }
            }
        }
    }

    public void setMaxRect(Rect rc) {
        if (rc == null) this.maxRect = null;
        else this.maxRect = new Rect(rc);
    }

    /**
     * Builds the impression URL from the config, device data and view size, then runs it with this
     * loader as the result listener; tag 1 lets onCommandCompleted recognise it.
     */
    void startRequest() {
        if (loading) return;
        loading = true;

        StringBuilder sb = new StringBuilder(Constants.currentHadsImpUrl);
        sb.append("?media_key=" + config.mediaKey);
        sb.append("&adunit_id=" + config.adUnitId);
        sb.append("&fullscreen=" + config.fullscreen);
        sb.append("&platform=android");
        sb.append("&os=android");
        sb.append("&os_ver=" + Constants.getOsVersion());
        sb.append("&sdk_ver=2.3.0");
        sb.append("&network=" + Constants.getNetworkType(context));
        sb.append("&lang=" + Locale.getDefault().getLanguage());

        // adid is omitted when no advertising id is available, while adid_use is always sent to
        // reflect the limit-ad-tracking setting.
        String adid = Constants.getAdvertisingId();
        if (adid != null) sb.append("&adid=" + adid);
        if (Constants.isLimitAdTrackingEnabled()) sb.append("&adid_use=0");
        else sb.append("&adid_use=1");

        sb.append("&model=" + Constants.getDeviceModel());

        // Width and height go out in dp, truncated to int, and only when a view rect was set.
        if (viewRect != null) {
            sb.append("&width=" + (int) DisplayUtils.pxToDp(context, viewRect.width()));
            sb.append("&height=" + (int) DisplayUtils.pxToDp(context, viewRect.height()));
        }

        request = new ApiCommand(context, sb.toString());
        request.setOnCommandResult(this);
        request.setTag(1);
        request.execute();
    }

    /**
     * Does nothing unless a request is running. about:blank replaces the ad page before loading
     * stops, and detaching the client keeps late page callbacks from reaching this loader.
     */
    void stopRequest() {
        if (!loading) return;

        Logger.writeLog(Logger.LogLevel.Debug, "House Stop Request");
        loading = false;

        if (request != null) {
            request.cancel();
            request = null;
        }

        if(entry != null)
        {
            entry.view.loadUrl("about:blank");
            entry.view.stopLoading();
            entry.view.setWebViewClient(null);
            entry.view = null;
        }
        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

        // With the listener gone, every later dispatch returns early.
        listener = null;
    }

    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
            case 1:
                handleResult();
        }
    }

    void handleResult() {
        if (request.getErrorCode() == Command.ERR_SUCCESS) {
            response = request.getBody();

            try {
                // hads_id is kept for the click tracking URL. If the body, it or html is missing,
                // the load fails.
                hadsId = response.getString("hads_id");
                String html = response.getString("html");

                // Created before loading starts, because the client callbacks find the entry
                // through this.entry.
                createEntry();

                entry.state = HouseLoadState.Loading;
                entry.view.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);

            } catch (Exception e) {
                dispatchEvent(1, 1, 0, "Invalid Response");
            }

        } else {
            dispatchEvent(1, 1, 0, request.getErrorMessage());
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    void createEntry() {
        HouseEntry entry = new HouseEntry();
        entry.state = HouseLoadState.Init;
        entry.view = new HouseWebView(context);
        entry.view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                HouseEntry entry = HouseAdLoader.this.entry;
                // A page already marked Loaded, by success or error, is ignored, so repeated
                // callbacks dispatch nothing.
                if (entry.state == HouseLoadState.Loaded) return;
                entry.state = HouseLoadState.Loaded;

                // Touch tracking starts only after the page has loaded, so touches during loading
                // cannot count as a click.
                entry.view.enableTouchTracking();

                if (finished == false) {
                    finished = true;
                    dispatchSimpleEvent(1, 0);
                }

            }

            // A navigation counts as a click only if the view was touched recently. The mark is
            // cleared so that one touch yields one click, and returning true stops the WebView
            // from loading the URL itself. Untouched navigations load normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                HouseWebView hads = (HouseWebView) view;
                if (hads.isTouched()) {
                    hads.clearTouched();
                    dispatchEvent(2, 0, 0, url);
                    sendTracking();
                    return true;
                } else return false;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                HouseEntry entry = HouseAdLoader.this.entry;
                if (entry.state == HouseLoadState.Loaded) return;

                entry.state = HouseLoadState.Loaded;
                if (!finished) {
                    finished = true;
                    dispatchEvent(1, 2, 0, "WebView Error");
                }
            }

        });

        this.entry = entry;
    }

    public JSONObject getResponse() {
        return response;
    }

    public WebView getWebView() {
        return entry.view;
    }

    /**
     * Fires a one-off HttpCommand to the click URL with the response's hads_id; no result listener
     * is set.
     */
    void sendTracking() {
        StringBuilder sb = new StringBuilder(Constants.currentHadsClickUrl);
        sb.append("?media_key=" + config.mediaKey);
        sb.append("&adunit_id=" + config.adUnitId);
        sb.append("&fullscreen=" + config.fullscreen);
        sb.append("&adformat=" + config.adFormat);
        sb.append("&hads_id=" + hadsId);
        sb.append("&platform=android");
        sb.append("&os=android");
        sb.append("&os_ver=" + Constants.getOsVersion());
        sb.append("&sdk_ver=2.3.0");
        sb.append("&platform=android");

        String adid = Constants.getAdvertisingId();
        if (adid != null) sb.append("&adid=" + adid);
        sb.append("&network=" + Constants.getNetworkType(context));
        sb.append("&lang=" + Locale.getDefault().getLanguage());
        sb.append("&model=" + Constants.getDeviceModel());

        HttpCommand command = new HttpCommand();
        command.setUrl(sb.toString());
        command.execute();
    }


    /**
     * Scale that fits the view rect inside maxRect with its aspect ratio kept; whichever side is
     * relatively wider sets the limit. For a 320x50 view in 1080x1920, 6.4 > 0.5625, so the scale
     * is 1080 / 320 = 3.375. Both rects must be set.
     */
    public float getScale() {
        float scale = 1.0f;
        int cw = viewRect.width();
        int ch = viewRect.height();

        if ((float) cw / ch > (float) maxRect.width() / maxRect.height()) {
            scale = (float) maxRect.width() / cw;
        } else {
            scale = (float) maxRect.height() / ch;
        }

        return scale;
    }
}
