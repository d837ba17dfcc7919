/*
 * Shows a banner ad by letting the base view choose and load adapters into an inner layout. Each
 * received ad swaps the old adapter out, with optional in and out animations. A reload timer then
 * fetches the next ad. Start and stop go through handler messages. A start is first posted with a
 * 50 ms delay and clears isDelayedLoad when it runs. A stop sets the flag so the next start is
 * delayed again. Loads run only while the window is visible. Clicks are detected from touches that
 * go down and up inside the current adapter's view.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.util.BitmapUtils;
import com.admixer.common.util.DisplayUtils;
import com.admixer.common.util.Flip3dAnimation;
import com.admixer.mediation.AdAdapter;

// AdView(광고뷰)
// onPause, onResume으로 광고 로드를 제어한다
public class AdView extends BaseAdView implements Animation.AnimationListener

{
	public static enum AdAnimation {None, LeftSlide, RightSlide, TopSlide, BottomSlide, FadeIn, Circle}
	
	/**
	 * Receives received, failed and clicked callbacks; with no listener the events are dropped.
	 */
	AdViewListener listener;

	/**
	 * Holds a snapshot of the outgoing ad during the out animation; created once and added to
	 * contentView.
	 */
	ImageView adImageCacheView;

	/**
	 * Container the adapters load into, created by initAdControl and centred in this view.
	 */
	RelativeLayout contentView;

	AdAnimation adAnimation = AdAnimation.None;

	// COUNT DOWN 시간(사용자 TEST용)
	public long testReloadAdInterval = 0;

	// ADVIEW OPTION
	boolean isDelayedLoad = true;
	/**
	 * When true, hiddenView keeps this view at least one banner height tall.
	 */
	boolean isAlwaysShow = false;
	/**
	 * Invisible 1-pixel-wide, 50 dp tall child, present only while always-show is on.
	 */
	View hiddenView = null;

	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Logger.writeLog(Logger.LogLevel.Debug, "AdView created : " + this.toString());
	}

	/** (protected)
	 */
	protected String getAdformat() { return "banner"; }
	
	/**
	 * @param listener
	 */
	public void setAdViewListener(AdViewListener listener)
	{
		this.listener = listener;
	}

	/**
	 * @param type
	 */
	public void setAdAnimation(AdAnimation type)
	{
		adAnimation = type;
	}
	
	/**
	 * onPause 함수에서 광고 로드를 멈춘다
	 */
	public void onPause()
	{
		isPaused = true;
		// Passing true sets isDelayedLoad, so the restart in onResume is again deferred by 50 ms.
		stopLoad(true);
	}

	/**
	 * Releases the current adapter only; a loading adapter is not closed here.
	 */
	public void onDestroy() { destroy(currentAdapter, contentView); }


	/**
	 * onResume 함수에서 광고 로드를 시작한다
	 */
	public void onResume()
	{
		isPaused = false;
		// loadOnly comes from the base view, so a resume repeats the mode of the last load.
		startLoad(loadOnly);
	}

	public void setAlwaysShowAdView(boolean alwaysShow)
	{
		isAlwaysShow = alwaysShow;

		// Any earlier hiddenView is removed first, so repeated calls never stack spacer views.
		if (isAlwaysShow)
		{
			if (hiddenView != null)
				removeView(hiddenView);
			hiddenView = new View(getContext());
			int height = DisplayUtils.dpToPx(getContext(), 50.0f);
			LayoutParams params = new LayoutParams(1, height);
			hiddenView.setLayoutParams(params);
			hiddenView.setVisibility(View.INVISIBLE);
			addView(hiddenView);
		}
		else
		{
			if (hiddenView != null)
			{
				removeView(hiddenView);
				hiddenView = null;
			}

		}
	}


	/**
	 * 광고 로드를 시작합니다.
	 */
	@Override
	protected void startLoad(boolean isLoadOnly)
	{
		// While the flag is set, the call only queues MSG_TYPE_DELAYED_LOAD. processHandlerMessage
		// clears the flag and calls back, which then passes this check.
		if (isDelayedLoad)
		{
			Logger.writeLog(Logger.LogLevel.Info, "AdView Delayed Started");

			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
			return;
		}
		// 메인 스레드가 아니면 핸들러를 통해 다시 시작
		else if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Logger.writeLog(Logger.LogLevel.Info, "Delayed Load(Thread)");

			handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
			return;
		}

		// Checked after the thread test, so a start queued while hidden does nothing and sets no
		// reload timer.
		if (isVisible == false)
			return;

		super.startLoad(isLoadOnly);

		this.setClickable(true);

		// Each successful start arms the next reload with the rolling interval.
		startReloadTimer(getRollingInterval());

	}

	protected void fireOnAdFailedToReceive(int errorCode, String msg)
	{
		if (listener != null)
			listener.onFailedToReceiveAd(errorCode, msg, this);
	}

	protected void fireOnAdReceived(String adapterName)
	{
		if (listener != null)
			listener.onReceivedAd(adapterName, this);
	}

	protected void fireOnAdapterFailed(String adapterName, String msg)
	{
	    if (listener != null) {
	        try {
                // Looks up a public onAdapterFailed(String) method on the listener's class and
                // passes only msg. Listeners without that method, and any error it throws, are
                // silently ignored.
                listener.getClass().getMethod("onAdapterFailed", String.class).invoke(listener, msg);

            } catch (Throwable e){
	            // nothing
            }
        }
	}

	/**
	 * (protected)
	 * @param adapter
	 * @param activity
	 */
	protected boolean loadAdapter(AdAdapter adapter, Activity activity)
	{
		// Adapters render into contentView once initAdControl has created it, and into this view
		// before that.
		if (contentView != null)
			return adapter.loadAd(activity, contentView);
		else
			return adapter.loadAd(activity, this);
	}

	/**
	 * (protected)
	 */
	protected void initAdControl()
	{
		if (contentView == null)
		{
			contentView = new RelativeLayout(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(params);
			addView(contentView);
		}
	}

	@Override
	protected void handleAdLoadFailed(int errorCode, String msg) {
		super.handleAdLoadFailed(errorCode, msg);
		// A failure retries after a fixed 7000 ms, whatever the rolling interval is.
		startReloadTimer(7000);
	}

	@Override
	protected void closeLastAdapter() {

		// The loading adapter is closed only when it is not also the one on screen, so the visible
		// ad survives a stop.
		if (loadingAdapter != currentAdapter)
			closeAdapter(loadingAdapter, contentView);

		loadingAdapter = null;
	}

	@Override
	protected AdAdapter loadModule() {

		// When the base returns null, the field keeps its previous value, and that value is what
		// the method returns.
		AdAdapter loadingAdapter = super.loadModule();
		if (loadingAdapter != null) {
			this.loadingAdapter = loadingAdapter;
			// Only a newly chosen adapter gets a load timeout.
			startLoadTimeoutTimer();
		}

		return this.loadingAdapter;
	}
	
	/**
	 * 로드를 멈추고 다음 광고를 로드한다
	 */
	public void showNextAdView()
	{
		stopLoad(false);
        startLoad(loadOnly);
	}

    /** (처리중 로드 중단)
     * @param isStopReloadTimer
     */
    protected void stopLoad(boolean isStopReloadTimer) {
        // Off the main thread the request is reposted as MSG_TYPE_DELAYED_STOP, which always runs
        // stopLoad(true), whatever argument was given.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

            handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
            return;
        }

        // 보류중인 START 메시지 제거
        handler.removeMessages(MSG_TYPE_DELAYED_LOAD);

        // true, from pause or hide, makes the next start wait 50 ms. false, from showNextAdView,
        // lets the next start run at once.
        isDelayedLoad = isStopReloadTimer;

        super.stopLoad();

        closeLastAdapter();
    }

    /**
	 * 광고가 사라지는 애니메이션을 표시한다
	 */
	void processOutAnimation()
	{
		if (adAnimation == AdAnimation.None)
			return;

		if (currentAdapter == null)
			return;

		// The snapshot view is created lazily on the first animated swap and reused afterwards.
		if (adImageCacheView == null)
		{
			adImageCacheView = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adImageCacheView.setLayoutParams(params);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.addView(adImageCacheView);
		}

		Bitmap bitmap = null;
		// This local shadows the contentView field and refers to the outgoing adapter's view.
		View contentView = currentAdapter.getView();
		if (contentView == null)
			return;

		Animation animation = getOutAnimation();

		// A view with zero width or height is not captured, so no out animation runs for it.
		// Circle and None give no out animation either.
		if (animation != null
				&& contentView.getWidth() > 0 && contentView.getHeight() > 0)
		{
			bitmap = BitmapUtils.captureView(contentView);

			adImageCacheView.setImageBitmap(bitmap);

			adImageCacheView.setVisibility(View.VISIBLE);
			adImageCacheView.bringToFront();

			// The snapshot stays in its end position. It is hidden only by onAnimationEnd, which
			// the in animation triggers after 500 or 1000 ms, well before this 5000 ms run ends.
			animation.setFillAfter(true);
			animation.setDuration(5000);
			adImageCacheView.startAnimation(animation);
		}

	}

	/**
	 * 광고가 나타나는 애니메이션을 표시한다
	 */
	void processInAnimation()
	{
		if (adAnimation == AdAnimation.None)
			return;

		if (currentAdapter == null)
			return;

		Animation animation = getInAnimation();
		View contentView = currentAdapter.getView();
		if (animation != null && contentView != null)
		{
			if (adAnimation == AdAnimation.Circle)
				animation.setDuration(1000);
			else
				animation.setDuration(500);

			// Only the in animation has this listener, so its end is what hides the snapshot.
			animation.setAnimationListener(this);
			contentView.startAnimation(animation);
		}
	}

	/**
	 * AdAdapter에서 광고 수신시 호출
	 */
	@Override
	public void onAdReceived(String msg)
	{
	    // Callbacks arriving when no load is in progress are ignored.
	    if (loadingAdapter == null)
	        return;

	    boolean isEqualAdapter = currentAdapter == loadingAdapter;

		// A reload from the same adapter needs no swap, so no animation and no closing happen.
		if (isEqualAdapter) {

		    super.onAdReceived(msg);

		}
		else {

            // Captures the old ad before it is closed, so the snapshot can animate out while the
            // new view appears.
            processOutAnimation();

            if (currentAdapter != null)
            {
                closeAdapter(currentAdapter, contentView);
                currentAdapter = null;
            }

            if (loadingAdapter != null)
            {
                View contentView = loadingAdapter.getView();
                if (contentView != null)
                {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.bringToFront();
                }
            }

            super.onAdReceived(msg);

            processInAnimation();
        }

		// Arms the next reload for both branches, whether or not the adapter changed.
		startReloadTimer(getRollingInterval());
	}

	/**
	 * 광고 local config에 의해 갱신 시간이 결정된다(except test)
	 */
	long getRollingInterval()
	{
		// The test value is in seconds, e.g. 15 gives 15000; any value above 0 overrides the
		// config.
		long interval = this.testReloadAdInterval;
		if (interval > 0)
			return interval * 1000;

		if (adInfo != null)
		{
			AdConfigManager configManager = AdConfigManager.getInstance();
			return configManager.getAdInterval(adInfo.adunitId);
		}

		// Used only when setAdInfo was never called.
		return Constants.requestTimeout;
	}

	/**
	 * 광고 IN 애니메이션 설정
	 */
	Animation getInAnimation()
	{
		Animation animation = null;
		int viewWidth = getWidth();

		switch (adAnimation)
		{
            case LeftSlide:
                // Moves in from the right by this view's width, e.g. width 320 animates x from 320
                // to 0. RightSlide mirrors this from -320.
                animation = new TranslateAnimation(viewWidth, 0, 0, 0);
				break;
            case RightSlide:
                animation = new TranslateAnimation(-viewWidth, 0, 0, 0);
				break;
            case TopSlide:
                // TopSlide enters from one view height below, and BottomSlide from one height
                // above.
                animation = new TranslateAnimation(0, 0, getHeight(), 0);
				break;
            case BottomSlide:
                animation = new TranslateAnimation(0, 0, -getHeight(), 0);
				break;
            case FadeIn:
                animation = new AlphaAnimation(0, 1);
				break;
            case Circle:
            {
                animation = new Flip3dAnimation(0, 359.9f, viewWidth
                        / 2, 0, 0, false);
            }
            break;
            case None:
        }

		return animation;
	}

	/**
	 * 광고 OUT 애니메이션 설정
	 */
	Animation getOutAnimation()
	{
		Animation animation = null;

		// Out slides use the screen width, not this view's width, so the old ad travels a full
		// screen across.
		int screenWidth = DisplayUtils.getScreenWidth(getContext());
		switch (adAnimation)
		{
            case LeftSlide:
                animation = new TranslateAnimation(0, -screenWidth, 0, 0);
				break;
            case RightSlide:
                animation = new TranslateAnimation(0, screenWidth, 0, 0);
				break;
            case TopSlide:
                animation = new TranslateAnimation(0, 0, 0, -getHeight());
				break;
            case BottomSlide:
                animation = new TranslateAnimation(0, 0, 0, getHeight());
				break;
            case FadeIn:
                animation = new AlphaAnimation(1, 0);
				break;
            case Circle:
            case None:
            {
            }
            break;
        }

		return animation;
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (adImageCacheView != null)
			adImageCacheView.setVisibility(View.GONE);
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/**
	 * 터치 이벤트로 광고 클릭을 감지한다
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();

		switch (action)
		{
            case MotionEvent.ACTION_DOWN:
			{
                if (isValidTouch(ev))
				    isTouchDown = true;
			}
			break;
            case MotionEvent.ACTION_UP:
            {
                // A click needs both the down and the up inside the ad's bounds; any up resets the
                // down flag.
                if (isTouchDown && isValidTouch(ev) && currentAdapter != null)
                {
                    sendClickLog();
                    String adapterName = currentAdapter.getAdapterName();
                    fireOnAdClicked(adapterName);
                }
                isTouchDown = false;
            }
            break;
		}

		// The event is always passed on, so the ad's own views still receive the touch.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 터치 위치가 광고 뷰 영역 안인지 확인한다
	 */
	boolean isTouchDown;
	boolean isValidTouch(MotionEvent ev)
	{
		if (currentAdapter == null)
			return false;

		View adView = currentAdapter.getView();
		if (adView != null)
		{
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			// The ad view's own bounds, in this view's coordinates like the touch.
			Rect rect = new Rect(0, 0, adView.getWidth(), adView.getHeight());
			offsetDescendantRectToMyCoords(adView, rect);
			// The ad view's top-left corner maps to (0,0) before the offset, e.g. an ad 320×50
			// placed at (20,10) accepts touches from x 20 to 339 and y 10 to 59.
			return rect.contains(x, y);
		}

		return false;
	}

	boolean isVisible;
	/**
	 * 활성화, 아닌 상태를 판단한다
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE)
		{
			// isVisible is set before startLoad, since startLoad returns early while it is false.
			isVisible = true;
            startLoad(loadOnly);
		}
		else
		{
			// Stops before clearing the flag, so a stop posted from a background thread still runs
			// with stopLoad(true).
			stopLoad(true);
			isVisible = false;
		}
	}

	/**
	 * 광고뷰가 사라질때 리소스를 해제한다
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Only the displayed adapter is closed here; a pending load is left to stopLoad.
		if (currentAdapter != null)
        {
            closeAdapter(currentAdapter, contentView);
            currentAdapter = null;
        }
	}

	/**
	 * START(MSG_TYPE_DELAYED_LOAD), STOP(MSG_TYPE_DELAYED_STOP) 메시지를 처리한다
	 */
	@Override
	protected void processHandlerMessage(Message msg)
	{

		// START (MSG_TYPE_DELAYED_LOAD) clears the delay flag before restarting, so that run passes
		// straight through startLoad.
		switch (msg.what)
		{
			case MSG_TYPE_DELAYED_STOP:
				stopLoad(true);
				break;
			case MSG_TYPE_DELAYED_LOAD:
				isDelayedLoad = false;

                startLoad(loadOnly);
				break;
			default:
				// Message types other than the two handled here go to the base view.
				super.processHandlerMessage(msg);
				break;
		}
	}

	/**
	 * 광고의 클릭 이벤트 부분을 감지하여 클릭 이벤트 부분에 대한 리스너를 통해(onClickedAd함수) 사용자에게 알려줍니다.
	 * @param adapterName 이벤트를 발생한 AdAdapter 이름
	 */
	@Override
	protected void fireOnAdClicked(String adapterName)
	{
		if (listener != null)
			listener.onClickedAd(adapterName, this);
	}
}
