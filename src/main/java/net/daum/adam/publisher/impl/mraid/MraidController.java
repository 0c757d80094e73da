/*
 * Connects an MRAID ad web view (MraidView) to the Android host in both directions. It pushes
 * values into the page by injecting window.mraidbridge calls: state, sizes, positions, network,
 * orientation and feature support. It also carries out the page's requests: expand, resize, close,
 * open, playVideo and createCalendarEvent. For non-interstitial placements, expand and resize
 * detach the ad (or a new web view loaded for an expand url) from its parent and stack it in an
 * overlay inside the activity's content frame, leaving a placeholder frame in its old slot;
 * restoreOriginalView undoes this using the saved child index and parent height. initialize must
 * run first so the page receives its values before the ready event.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.daum.adam.common.UriLauncher;
import net.daum.adam.common.report.ErrorReporter;
import net.daum.adam.common.resource.ImageResource;
import net.daum.adam.publisher.impl.AdCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state field starts at LOADING and reaches defaultState only when initialize calls
 * changeState; close, expand and resize then move it between HIDDEN, DEFAULT, EXPANDED and
 * RESIZED.
 */
class MraidController implements MraidTypes {
    static final String TAG = "MraidController";

    /**
     * Orientation the host Activity had requested at construction, restored by
     * lockOrientation(false) when an overlay closes; UNSPECIFIED when the context is not an
     * Activity.
     */
    private int originalOrientation;
    /**
     * Held weakly, so getAdView and getContext can return null or throw once the view is
     * collected.
     */
    private final WeakReference<MraidView> adViewRef;
    private final FeatureChecker featureChecker;
    private ConnectivityManager connectivityManager;
    private PlacementType placementType;
    private ImageButton closeButton;
    /**
     * Raw JSON from the page, stored as given; expand may rewrite its zero width or height to the
     * max size, which later readers then see.
     */
    private JSONObject expandProperties;
    private JSONObject resizeProperties;
    /**
     * Set once in the constructor from the default display; dpToPx multiplies by density while
     * pxToDp divides by densityDpi/160.
     */
    private float density;
    private float densityDpi;
    private OrientationListener orientationListener;
    /**
     * The activity's android.R.id.content frame, found lazily by placeContent and cleared by
     * restoreOriginalView; null means no overlay is currently built.
     */
    private FrameLayout rootContent;
    /**
     * Slot and height of the ad's original parent, saved by insertPlaceholder and put back by
     * restoreOriginalView.
     */
    private int childIndex;
    private int parentHeight;
    /**
     * Both are written by setOrientationProperties and read only by lockOrientation.
     */
    protected boolean allowOrientationChange = true;
    protected String forceOrientation = "none";
    private ViewState state = ViewState.LOADING;
    private ViewState defaultState = ViewState.DEFAULT;

    /**
     * Throws an Error rather than an Exception when the view or its context is missing. It
     * registers the view with the shared OrientationListener, and destroy removes it again.
     * Display density is read here only, so later density changes are not picked up.
     */
    public MraidController(MraidView adView, PlacementType placementType) {
        // Cannot Initializd MraidController, stop excute
        if (adView == null || adView.getContext() == null) {
            throw new Error("Cannot Initializd MraidController");
        }
        adViewRef = new WeakReference<MraidView>(adView);

        setPlacementType(placementType);
        originalOrientation = (getContext() instanceof Activity) ? ((Activity) getContext()).getRequestedOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        orientationListener = OrientationListener.getInstance(getContext());
        orientationListener.addView(getAdView());

        this.connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.featureChecker = new FeatureChecker(getContext());
        readDisplayMetrics(getAdView().getContext());
    }

    /**
     * Default display of the window manager; getMaxSize, getScreenSize and readDisplayMetrics all
     * read metrics from it.
     */
    private Display getDisplay() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Wraps the value in a one-key object, so fireChangeEvent("viewable", true) injects
     * window.mraidbridge.fireChangeEvent({"viewable":true}); a JSONException drops the event
     * silently.
     */
    private void fireChangeEvent(String event, Object value) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(event, value);
            getAdView().injectJavaScript("window.mraidbridge.fireChangeEvent(" + jo.toString() + ");");
        } catch (JSONException e1) {
        }
    }

    /**
     * Works only while the overlay exists, meaning rootContent and the frame with id 11340818 are
     * both present. Any earlier button is removed first, and the same ImageButton instance is
     * reused across calls. With showCloseImage false the button has no image but still takes taps
     * as an invisible hit area.
     */
    private void addCloseButton(boolean showCloseImage, int align, boolean atInside) {
        if (rootContent == null) return;

        FrameLayout baseView = rootContent.findViewById(11340818);
        if (baseView == null) return;

        removeCloseButton();

        if (closeButton == null) {
            closeButton = new ImageButton(getContext());
            closeButton.setId(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setContentDescription("광고 닫기");
        }
        closeButton.setBackgroundDrawable(null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAdView().getViewController().close();
            }
        });
        if (showCloseImage) {
            closeButton.setImageBitmap(ImageResource.CLOSE_BUTTON.getBitmap(getContext()));
        } else {
            closeButton.setImageBitmap(null);
        }
        // Sizes are in dp and become pixels. At density 2.0 the button is 100px square with a 22px
        // margin.
        int closeButtonSize = 50;
        int margin = dpToPx(11);
        closeButtonSize = dpToPx(closeButtonSize);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
        if (atInside) {
            // The cast relies on placeContent having given the base frame RelativeLayout
            // parameters; their width and height are the overlay size in pixels.
            RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams) baseView.getLayoutParams();

            // Margins place the button inside the base frame. Example: width 600px, size 100,
            // margin 22 with TOP|RIGHT gives leftMargin 600-100-22 = 478. An align matching no
            // case leaves both margins 0, which is the top-left corner.
            switch (align) {
                case Gravity.TOP | Gravity.LEFT:
                    lp.leftMargin = margin;
                    lp.topMargin = margin;
                    break;
                case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
                    lp.leftMargin = (adLayoutParams.width - closeButtonSize) / 2;
                    lp.topMargin = margin;
                    break;
                case Gravity.TOP | Gravity.RIGHT:
                    lp.leftMargin = (adLayoutParams.width - closeButtonSize - margin);
                    lp.topMargin = margin;
                    break;
                case Gravity.CENTER:
                    lp.leftMargin = (adLayoutParams.width - closeButtonSize) / 2;
                    lp.topMargin = (adLayoutParams.height - closeButtonSize) / 2;
                    break;
                case Gravity.BOTTOM | Gravity.LEFT:
                    lp.leftMargin = margin;
                    lp.topMargin = adLayoutParams.height - closeButtonSize - margin;
                    break;
                case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
                    lp.leftMargin = (adLayoutParams.width - closeButtonSize) / 2;
                    lp.topMargin = adLayoutParams.height - closeButtonSize - margin;
                    break;
                case Gravity.BOTTOM | Gravity.RIGHT:
                    lp.leftMargin = adLayoutParams.width - closeButtonSize;
                    lp.topMargin = adLayoutParams.height - closeButtonSize;
                    break;
            }
            lp.gravity = Gravity.TOP;
        } else {
            lp.gravity = align;
        }

        baseView.addView(closeButton, lp);
    }

    /**
     * Centers the content in its parent. Width and height are swapped when the ad's orientation is
     * ±90 and width < height, or otherwise when width > height. At orientation 0, for example,
     * 720x400 becomes width 400, height 720.
     */
    private RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        boolean isPortrait;
        if (Math.abs(getAdView().getOrientation()) == 90) {
            isPortrait = (width < height);
        } else {
            isPortrait = (width > height);
        }

        if (isPortrait) {
            lp.width = height;
            lp.height = width;
        }
        return lp;
    }

    @SuppressWarnings("deprecation")
    private void insertPlaceholder() {
        try {
            ViewGroup parent = (ViewGroup) getAdView().getParent();

            if (parent == null) return;

            final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
            FrameLayout placeholder = new FrameLayout(getContext());

            placeholder.setId(11340304);
            int childCount = parent.getChildCount();

            int childIndex = 0;
            for (; childIndex < childCount; childIndex++) {
                if (parent.getChildAt(childIndex) == getAdView()) break;
            }
            this.childIndex = childIndex;
            parentHeight = parent.getHeight();

            parentParams.height = getAdView().getMeasuredHeight();
            parent.addView(placeholder, childIndex, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getAdView().getMeasuredHeight()));

            parent.removeView(getAdView());

            if (getAdView().getViewController().getState().isResized()) {
                getAdView().getViewController().clone();
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("deprecation")
    private void readDisplayMetrics(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getDisplay().getMetrics(metrics);
        density = metrics.density;
        densityDpi = metrics.densityDpi;
    }

    /**
     * While the controller is expanded or resized, a back press closes it; if the page has not
     * finished loading (progress below 100), loading is stopped first. Every back event is
     * consumed, even when nothing is open, and other keys pass through.
     */
    private void setBackKeyListener(View view) {
        view.setOnKeyListener(new View.OnKeyListener() {
            MraidView mraidView = null;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v == null) return true;

                if (v instanceof MraidView) {
                    // The view is captured from the first key event so the loading check uses the
                    // view that actually received the key.
                    mraidView = (MraidView) v;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        if (getAdView().getViewController().getState().isExpanded() || getAdView().getViewController().getState().isResized()) {
                            if (mraidView.getProgress() != 100) {
                                mraidView.stopLoading();
                                close();
                                return true;
                            }
                            close();
                        }
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the content frame's top offset within the activity window, used to shift y positions
     * and shrink the max height. Returns 0 when the context is not an Activity or the lookup
     * fails.
     */
    private int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            if (context instanceof Activity) {
                Window window = ((Activity) getContext()).getWindow();
                if (window != null) {
                    View content = window.findViewById(Window.ID_ANDROID_CONTENT);
                    if (content != null) {
                        statusBarHeight = content.getTop();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        return statusBarHeight;
    }

    /**
     * Dim layer with alpha 176 of 255 over black. It consumes every touch so taps never reach the
     * app beneath a modal ad.
     */
    private View createBackground(Context context) {
        View background = new View(context);
        background.setId(11341075);
        background.setBackgroundColor(Color.argb(176, 0, 0, 0));
        background.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return background;
    }

    /**
     * Looks up the button by the id that addCloseButton assigns, so it also finds a button left
     * from an earlier call; failures are ignored.
     */
    private void removeCloseButton() {
        if (rootContent == null) return;

        try {
            FrameLayout baseView = rootContent.findViewById(11340818);
            if (baseView == null) return;

            View closeButton = baseView.findViewById(android.R.drawable.ic_menu_close_clear_cancel);
            if (closeButton != null) {
                baseView.removeView(closeButton);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Truncates toward zero: at density 1.5, dpToPx(11) = 16.
     */
    protected int dpToPx(int dp) {
        return (int) (dp * density);
    }

    protected MraidView createWebView(Context context) {
        return new MraidView(context);
    }

    /**
     * Reports the view's window position and size in dp, with y measured from the content frame's
     * top. While resized or expanded, the size comes from the property JSON (dp to px and back)
     * instead of the measured size. Example at 320 dpi: window y 200 with a 50px offset gives y =
     * pxToDp(150) = 75. A missing width or height key makes getInt throw, and the partly filled
     * object is returned.
     */
    public JSONObject getViewRect(View view) {
        if (view == null) {
            return null;
        }
        int location[] = new int[2];
        view.getLocationInWindow(location);
        JSONObject jo = new JSONObject();

        int adWidth = view.getMeasuredWidth();
        int adHeight = view.getMeasuredHeight();
        try {
            if (getResizeProperties() != null && getState().isResized()) {
                adWidth = dpToPx(getResizeProperties().getInt("width"));
                adHeight = dpToPx(getResizeProperties().getInt("height"));
            }
            if (getExpandProperties() != null && getState().isExpanded()) {
                adWidth = dpToPx(getExpandProperties().getInt("width"));
                adHeight = dpToPx(getExpandProperties().getInt("height"));
            }

            jo.put("x", pxToDp(location[0]));
            jo.put("y", pxToDp(location[1] - getStatusBarHeight(getContext())));
            jo.put("width", pxToDp(adWidth));
            jo.put("height", pxToDp(adHeight));
        } catch (Exception e) {
        }
        return jo;
    }

    /**
     * Takes pixel sizes, converts them to dp and overrides only width and height of the current
     * position before firing currentPosition.
     */
    public void setCurrentSize(int width, int height) {
        JSONObject jo = getCurrentPosition();
        try {
            jo.put("width", pxToDp(width));
            jo.put("height", pxToDp(height));
        } catch (Exception e) {
        }
        fireChangeEvent("currentPosition", jo);
    }

    /**
     * An invalid URL is ignored without any event to the page. Otherwise the open listener is told
     * before the browser launch.
     */
    public void openInBrowser(String url, Bundle data) {
        if (!URLUtil.isValidUrl(url)) {
            return;
        }
        if (getAdView().getOnOpenListener() != null) {
            getAdView().getOnOpenListener().onOpen();
        }
        new UriLauncher(new BrowserLaunchHandler(this, data)).launch(url);
    }

    /**
     * JSONObject.quote escapes both strings into JavaScript string literals, so quotes in an
     * exception message cannot break the injected call.
     */
    public void fireErrorEvent(final String message, final String action) {
        try {
            getAdView().injectJavaScript("window.mraidbridge.fireErrorEvent(" + JSONObject.quote(message) + ", " + JSONObject.quote(action) + ");");
        } catch (Exception e) {
        }
    }

    public void setPlacementType(PlacementType placementType) {
        this.placementType = placementType;
    }

    protected void setDefaultState(ViewState state) {
        defaultState = state;
    }

    /**
     * INVISIBLE keeps the ad's layout space, unlike GONE.
     */
    public void setViewable(boolean viewable) {
        try {
            getAdView().setVisibility(viewable ? View.VISIBLE : View.INVISIBLE);
            fireChangeEvent("viewable", viewable);
        } catch (Exception e) {
        }
    }

    /**
     * Interstitials are resized in place, and after layout the close button is moved to the ad's
     * top-right corner. Other placements build or reuse an overlay in rootContent: a
     * RelativeLayout (11340561) holding an optional dim background and a FrameLayout (11340818),
     * which wraps the content view (11341332). Returns true when the content view was replaced or
     * the frame's size counts as changed; resize uses this to decide whether to announce a new
     * state.
     */
    protected boolean placeContent(View contentView, boolean hasBackground, RelativeLayout.LayoutParams params) throws Exception {
        boolean changed = false;

        if (getAdView() == null || contentView == null) {
            throw new Exception("Cannot initialize mraid content view");
        }

        if (getPlacementType().isInterstitial()) {
            if (contentView.getLayoutParams() == null) {
                contentView.setLayoutParams(params);
            }
            contentView.getLayoutParams().width = params.width;
            contentView.getLayoutParams().height = params.height;

            contentView.requestLayout();
            // Posted so getLocationInWindow reads the position after the requested layout pass.
            // Example: ad at x 0 with width 720 and a 100px button gives leftMargin 620.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    View parentView = getAdView().getRootView();
                    if (parentView != null) {
                        ImageButton closeButton = parentView.findViewById(android.R.drawable.ic_menu_close_clear_cancel);
                        if (closeButton == null) return;

                        int[] xy = new int[2];
                        getAdView().getLocationInWindow(xy);

                        int closeButtonSize = dpToPx(50);
                        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
                        adLayoutParams.leftMargin = xy[0] + getAdView().getLayoutParams().width - closeButtonSize;
                        adLayoutParams.topMargin = xy[1];

                        closeButton.setLayoutParams(adLayoutParams);
                        closeButton.requestLayout();

                    }
                }
            });
        } else {
            // Throws rather than continuing when no content frame exists, since every overlay view
            // is added under it.
            if (rootContent == null) {
                try {
                    rootContent = getAdView().getRootView().findViewById(android.R.id.content);
                } catch (Exception e) {
                    throw e;
                }

                if (rootContent == null) {
                    throw new Exception("Cannot initialize mraid content view");
                }
            }
            contentView.setId(11341332);
            // A placeholder is inserted only when leaving the default state, so repeated resize
            // calls do not detach the ad twice.
            if (getState().isDefault()) {
                insertPlaceholder();
            }

            RelativeLayout parentLayout = rootContent.findViewById(11340561);
            FrameLayout mainContent = rootContent.findViewById(11340818);

            View view = rootContent.findViewById(11341075);

            if (parentLayout == null) {
                parentLayout = new RelativeLayout(getContext());
                parentLayout.setId(11340561);
            }

            // The dim layer is added once. A later call with hasBackground false does not remove
            // one that is already there.
            if (hasBackground && view == null) {
                parentLayout.addView(createBackground(getContext()), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (mainContent == null) {
                mainContent = new FrameLayout(getContext());
                mainContent.setId(11340818);
            }

            View contentMain = mainContent.findViewById(11341332);

            // A different content view, such as the separate web view for an expand url, replaces
            // the one currently shown.
            if (contentMain != null && !contentMain.equals(contentView)) {
                mainContent.removeView(contentMain);
                contentMain = null;
                changed = true;
            }

            if (contentMain == null) {
                mainContent.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // The frame is detached and re-added below so it ends up as the last child, above the
            // background.
            if (parentLayout.findViewById(11340818) != null) {
                parentLayout.removeView(mainContent);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainContent.getLayoutParams();

            // A first placement counts as a change, and so does a new size only when both width
            // and height differ from the frame's current parameters.
            if (lp == null || (params.width != lp.width && params.height != lp.height)) {
                changed = true;
            }

            mainContent.setLayoutParams(params);
            mainContent.measure(params.width, params.height);
            mainContent.requestLayout();
            mainContent.postInvalidate();

            if (!getPlacementType().isInterstitial()) {
                setBackKeyListener(contentView);
            }
            parentLayout.addView(mainContent);
            parentLayout.bringChildToFront(mainContent);

            parentLayout.requestLayout();
            parentLayout.postInvalidate();

            // Focus lets the back key listener set above receive key events.
            contentView.requestFocus();

            // The container is attached to the content frame only once; later calls reuse it.
            if (rootContent.findViewById(11340561) == null) {
                rootContent.addView(parentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootContent.setBackgroundColor(Color.TRANSPARENT);
            }

        }
        return changed;
    }

    /**
     * DENSITY_DEFAULT is 160, so at 480 dpi the factor is 1/3 and 1080px becomes 360dp; results
     * truncate.
     */
    protected int pxToDp(int px) {
        double densityCoef = DisplayMetrics.DENSITY_DEFAULT / (double) densityDpi;
        return (int) (px * densityCoef);
    }

    public void setNetwork(String network) {
        fireChangeEvent("network", network);
    }

    /**
     * Unlike changeState, this fires no event to the page.
     */
    public void setState(ViewState state) {
        this.state = state;
    }

    /**
     * Only keys present are applied. A value of the wrong type throws, stopping at that key while
     * keeping any earlier one.
     */
    public void setOrientationProperties(JSONObject properties) {
        try {
            if (properties.has("allowOrientationChange"))
                allowOrientationChange = properties.getBoolean("allowOrientationChange");
            if (properties.has("forceOrientation"))
                forceOrientation = properties.getString("forceOrientation");
        } catch (Exception e) {
        }
    }

    /**
     * Inverted: when the page shows its own close control, the native image is hidden but the
     * button stays as an invisible top-right tap area. The listener is told whether the native
     * image is shown.
     */
    public void setCustomCloseVisible(boolean visible) {
        addCloseButton(!visible, Gravity.RIGHT | Gravity.TOP, false);
        if (getAdView() != null && getAdView().getOnCloseButtonStateChangeListener() != null) {
            getAdView().getOnCloseButtonStateChangeListener().onCloseButtonStateChanged(!visible);
        }
    }

    /**
     * Sizes, orientation, positions, supports, network, placement type and viewability are all
     * sent before the state change. The ready event comes last, so page handlers see populated
     * values when ready fires.
     */
    public void initialize() {
        fireSizeEvents();
        fireOrientationChange(getAdView().getOrientation());

        fireChangeEvent("defaultPosition", getDefaultPosition());
        fireChangeEvent("currentPosition", getCurrentPosition());

        fireSupports();

        setNetwork(getNetworkType());
        fireChangeEvent("placementType", this.placementType.toString());
        setViewable(true);
        changeState(defaultState);
        fireReadyEvent();
    }

    /**
     * Re-sends sizes and re-applies resized, expanded or interstitial layouts for the new
     * orientation; in the default state only the positions are re-sent.
     */
    public void fireOrientationChange(int orientation) {
        fireChangeEvent("orientation", orientation);
        fireSizeEvents();

        if (state.isResized()) {
            resize();
        }

        if ((state.isExpanded()) || getPlacementType().isInterstitial()) {
            refreshExpandedView();
        }

        if (state.isDefault()) {
            fireChangeEvent("defaultPosition", getDefaultPosition());
            fireChangeEvent("currentPosition", getCurrentPosition());
        }
    }

    protected void fireNativeCallComplete(final String command) {
        try {
            getAdView().injectJavaScript("window.mraidbridge.nativeCallComplete(" + JSONObject.quote(command) + ");");
        } catch (Exception e) {

        }
    }

    /**
     * The event is fired before the field changes, so code the page runs during the event still
     * sees the old getState value.
     */
    public void changeState(ViewState state) {
        fireChangeEvent("state", state.toString());
        this.state = state;
    }

    /**
     * Interstitials are re-laid out right away; other placements use the properties on the next
     * expand.
     */
    public void setExpandProperties(JSONObject properties) {
        expandProperties = properties;
        if (getPlacementType().isInterstitial()) {
            refreshExpandedView();
        }
    }

    /**
     * Locking maps the ad's rotation in degrees to activity orientation constants, and other
     * values pass through unchanged. forceOrientation then flips landscape to portrait or the
     * reverse. If allowOrientationChange is true (the default), the request is replaced at once
     * with UNSPECIFIED. Example: rotation 90 with force "portrait" gives LANDSCAPE, then PORTRAIT,
     * then UNSPECIFIED unless the page disallowed changes. Unlocking restores originalOrientation,
     * and a non-Activity context only logs.
     */
    public void lockOrientation(boolean lock) {
        Context context = getContext();
        try {
            Activity activity = (Activity) context;
            if (lock) {
                int currentRotation = getAdView().getOrientation();
                int activityOrientation;

                switch (currentRotation) {
                    case 0:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case 90:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case 180:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case -90:
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        activityOrientation = currentRotation;
                }// switch

                // If user wanted to force orientation, not by device rotation,
                // turn reverse orientation value.
                if (this.forceOrientation.equalsIgnoreCase("portrait")) {
                    if ((activityOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activityOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                } else if (this.forceOrientation.equalsIgnoreCase("landscape")) {
                    if ((activityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || activityOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)) {
                        activityOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
                activity.setRequestedOrientation(activityOrientation);

                // If user wanted to allow or don't allow orientation change,
                // override previous orientation.
                if (this.allowOrientationChange) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                activity.setRequestedOrientation(originalOrientation);
            }

            // The listener is told the current rotation so registered views re-report their
            // orientation after the request.
            if (this.orientationListener != null) {
                this.orientationListener.onOrientationChanged(getAdView().getOrientation());
            }
        } catch (ClassCastException e) {
            AdCommon.logError(TAG, "Unable to modify device orientation.", e);
        }
    }

    public MraidView getAdView() {
        return adViewRef.get();
    }

    /**
     * Does nothing once the view is collected; otherwise the open listener is told before the view
     * loads the url itself.
     */
    public void open(String url) {
        if (getAdView() == null) {
            return;
        }
        if (getAdView().getOnOpenListener() != null) {
            getAdView().getOnOpenListener().onOpen();
        }
        getAdView().openUrl(url);
    }

    public void setResizeProperties(JSONObject properties) {
        resizeProperties = properties;
    }

    protected Context getContext() {
        return getAdView().getContext();
    }

    /**
     * Times are parsed with the pattern yyyy-MM-dd'T'HH:mmZ in the view's locale. Any parse or
     * lookup failure sets start to now and end to one hour later (1000*60*60 ms). The chosen times
     * are written back into jo as epoch milliseconds and read again as longs for the intent
     * extras.
     */
    public void createCalendarEvent(JSONObject jo) {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", getAdView().getResources().getConfiguration().locale);
        TimeZone tz = inFormat.getTimeZone();
        Date start;
        Date end;
        try {
            String startString = jo.getString("start");
            String endString = jo.getString("end");
            if (startString != null) {
                start = inFormat.parse(startString);
            } else {
                start = new Date();
            }

            if (endString != null) {
                end = inFormat.parse(endString);
            } else {
                end = start;
            }
        } catch (Exception e) {
            start = new Date();
            end = new Date(start.getTime() + 1000 * 60 * 60);
        }
        try {
            jo.put("start", start.getTime());
            jo.put("end", end.getTime());
            jo.put("timezone", tz.getDisplayName());
        } catch (JSONException e1) {
        }

        // An ACTION_EDIT intent of event type opens the calendar's event editor prefilled, with an
        // alarm flag. The page's description key becomes the title and summary becomes the
        // description.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setData(Uri.parse("content://com.android.calendar"));
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("hasAlarm", 1);
        try {
            if (jo.has("description")) {
                intent.putExtra(Events.TITLE, jo.getString("description"));
            }
            if (jo.has("summary")) {
                intent.putExtra(Events.DESCRIPTION, jo.getString("summary"));
            }
            if (jo.has("location")) {
                intent.putExtra(Events.EVENT_LOCATION, jo.getString("location"));
            }
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, jo.getLong("start"));
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, jo.getLong("end"));

        } catch (JSONException e) {
        }
        if (getAdView().getOnOpenListener() != null) {
            getAdView().getOnOpenListener().onOpen();
        }
        getContext().startActivity(intent);
    }

    /**
     * Converts the page's feature name with MraidFeature.fromString and asks the FeatureChecker
     * built in the constructor.
     */
    public boolean supports(final String feature) {
        return this.featureChecker.isSupported(MraidFeature.fromString(feature));
    }

    /**
     * An open overlay is closed first so the ad is back in its original parent before it is
     * unregistered from orientation updates.
     */
    public void destroy() {
        if (getState().isResized() || getState().isExpanded()) {
            close();
        }
        orientationListener.removeView(getAdView());
    }

    /**
     * An invalid URL is ignored. Otherwise the video intent is wrapped in a PendingIntent and
     * sent; a missing handler shows a toast, and any other failure is swallowed.
     */
    public void playVideo(final String url) {
        if (!URLUtil.isValidUrl(url)) {
            return;
        }

        if (getAdView().getOnOpenListener() != null) {
            getAdView().getOnOpenListener().onOpen();
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), "video/*");
            PendingIntent pi = PendingIntent.getActivity(getContext(), 0, i, 0);
            try {
                pi.send();
            } catch (PendingIntent.CanceledException e) {
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "This device cannot handle video uri.", Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
        }
    }

    protected ViewState getDefaultState() {
        return defaultState;
    }

    public ViewState getState() {
        return state;
    }

    public void fireReadyEvent() {
        try {
            getAdView().injectJavaScript("window.mraidbridge.fireReadyEvent();");
        } catch (Exception e) {
        }
    }

    public void fireSizeEvents() {
        fireChangeEvent("maxSize", getMaxSize());
        fireChangeEvent("screenSize", getScreenSize());
    }

    /**
     * Maps the active network to the strings sent to the page. No network or DISCONNECTED gives
     * "offline", UNKNOWN or an error gives "unknown", and any other state gives "wifi" for
     * TYPE_WIFI or "cell" for every other type.
     */
    public String getNetworkType() {
        String result = "unknown";
        try {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            if (network == null) {
                return "offline";
            }
            NetworkInfo.State state = network.getState();
            switch (state) {
                case UNKNOWN:
                    result = "unknown";
                    break;

                case DISCONNECTED:
                    result = "offline";
                    break;

                default:
                    if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = "wifi";
                    } else {
                        result = "cell";
                    }
                    break;
            }// switch
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Sends one boolean per MraidFeature, keyed by its toString, in a single supports change
     * event.
     */
    protected void fireSupports() {
        JSONObject jo = new JSONObject();
        try {
            for (MraidFeature feature : MraidFeature.values()) {
                jo.put(feature.toString(), supports(feature.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fireChangeEvent("supports", jo);
    }

    public PlacementType getPlacementType() {
        return placementType;
    }

    /**
     * From default, the ad is hidden and the state becomes HIDDEN. From resized or expanded, the
     * overlay is torn down, orientation unlocked and the state set back to DEFAULT. The second
     * check cannot follow the first because the state is HIDDEN by then. The close listener runs
     * in every case, even when nothing changed.
     */
    public void close() {
        try {
            if (getState().isDefault()) {
                getAdView().setVisibility(View.INVISIBLE);
                changeState(ViewState.HIDDEN);
            }

            if (getState().isResized() || getState().isExpanded()) {
                restoreOriginalView();
                lockOrientation(false);
                changeState(ViewState.DEFAULT);
            }
        } catch (Exception e) {
        }

        if (getAdView().getOnCloseListener() != null) {
            getAdView().getOnCloseListener().onClose();
        }
    }

    public JSONObject getExpandProperties() {
        return expandProperties;
    }

    /**
     * Ignored when already expanded. Width and height default to the max size, and a 0 value is
     * replaced by the max size and written back into the properties. Example: max 360dp at density
     * 2 with width 0 gives 720px. A url loads a new web view, starting in EXPANDED state, shown
     * instead of this ad. Failures are reported and sent to the page as expand errors.
     */
    public void expand() throws JSONException {
        if (getState().isExpanded()) return;

        // setting default value
        JSONObject maxSize = getMaxSize();
        int adWidth = dpToPx(maxSize.getInt("width"));
        int adHeight = dpToPx(maxSize.getInt("height"));
        String url = null;
        boolean useCustomClose = false;
        JSONObject expandProps = getExpandProperties();
        if (expandProps != null) {
            try {
                if (expandProps.has("url")) {
                    url = expandProps.getString("url");
                }
                if (expandProps.has("width")) {
                    if (expandProps.getInt("width") == 0) {
                        expandProps.put("width", maxSize.getInt("width"));
                    }
                    adWidth = dpToPx(expandProps.getInt("width"));
                }
                if (expandProps.has("height")) {
                    if (expandProps.getInt("height") == 0) {
                        expandProps.put("height", maxSize.getInt("height"));
                    }
                    adHeight = dpToPx(expandProps.getInt("height"));
                }
                if (expandProps.has("useCustomClose")) {
                    useCustomClose = expandProps.getBoolean("useCustomClose");
                }
            } catch (JSONException e) {
            }
        }

        // Orientation is locked before placement so the layout built below matches the locked
        // orientation.
        lockOrientation(true);
        RelativeLayout.LayoutParams lp = null;

        MraidView contentView = getAdView();
        if (url != null) {
            contentView = createWebView(getContext());
            contentView.getViewController().setDefaultState(ViewState.EXPANDED);
            contentView.loadAdUrl(url);
        }
        if (contentView == null) {
            fireErrorEvent("Cannot controlled ad area", "mraid.expand()");
            return;
        }

        lp = createLayoutParams(adWidth, adHeight);
        try {
            placeContent(contentView, true, lp);
            setCustomCloseVisible(useCustomClose);

            // The size goes to the shown view's own controller, so a separate url web view learns
            // its size; lp already holds any width/height swap.
            contentView.getViewController().setCurrentSize(lp.width, lp.height);
            if (getAdView().getOnExpandListener() != null) {
                getAdView().getOnExpandListener().onExpand();
            }

            // Interstitials keep their state here; only other placements report EXPANDED.
            if (!getPlacementType().isInterstitial()) {
                changeState(ViewState.EXPANDED);
            }

        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            fireErrorEvent(e.toString(), "mraid.expand()");
        }
    }

    /**
     * Re-applies the expand size to the view on screen: the ad itself for interstitials, otherwise
     * the content view in the overlay. Missing width or height keys fall back to the view's
     * measured size. Nothing happens without properties or a view, and errors reach the page as
     * expand errors.
     */
    protected void refreshExpandedView() {
        JSONObject expandProps = getExpandProperties();
        JSONObject maxSize = getMaxSize();
        MraidView view = null;
        if (getPlacementType().isInterstitial()) {
            view = getAdView();
        } else {
            if (rootContent == null) return;
            view = rootContent.findViewById(11341332);
        }
        if (expandProps != null && view != null) {
            try {
                int adWidth = view.getMeasuredWidth();
                int adHeight = view.getMeasuredHeight();
                if (expandProps.has("width")) {
                    adWidth = dpToPx(expandProps.getInt("width"));
                }
                if (expandProps.has("height")) {
                    adHeight = dpToPx(expandProps.getInt("height"));
                }
                RelativeLayout.LayoutParams lp = createLayoutParams(adWidth, adHeight);
                placeContent(view, true, lp);
                view.getViewController().setCurrentSize(lp.width, lp.height);


            } catch (Exception e) {
                fireErrorEvent(e.toString(), "mraid.expand()");
            }
        }
    }

    public JSONObject getResizeProperties() {
        return resizeProperties;
    }

    /**
     * Allowed only from the default or resized state. Width and height are required and negatives
     * clamp to 0. Offsets are measured from the default position, which is the placeholder once
     * resized. customClosePosition, "top-right" by default, becomes a gravity for the close
     * button; "bottom-left" gives BOTTOM|LEFT, and a single token such as "center" keeps CENTER.
     */
    public void resize() {
        if (!state.isDefault() && !state.isResized()) {
            return;
        }

        String position = "top-right";
        int align = Gravity.CENTER;
        int adWidth;
        int adHeight;

        JSONObject resizeSetting = getResizeProperties();
        JSONObject defaultPosition = getDefaultPosition();
        JSONObject maxSize = getMaxSize();

        try {
            if (!resizeSetting.has("width") || !resizeSetting.has("height")) {
                fireErrorEvent("width and height must be needed", "mraid.resize()");
                return;
            }
            adWidth = dpToPx(resizeSetting.getInt("width"));
            adHeight = dpToPx(resizeSetting.getInt("height"));
            if (adWidth < 0) {
                adWidth = 0;
            }
            if (adHeight < 0) {
                adHeight = 0;
            }

            if (resizeSetting.has("customClosePosition")) {
                position = resizeSetting.getString("customClosePosition");
            }
            String positionString[] = position.split("-");

            if (positionString.length == 2) {
                if (positionString[0].equalsIgnoreCase("top")) {
                    align = Gravity.TOP;
                } else if (positionString[0].equalsIgnoreCase("bottom")) {
                    align = Gravity.BOTTOM;
                } else {
                    align = Gravity.CENTER_HORIZONTAL;
                }

                if (positionString[1].equalsIgnoreCase("left")) {
                    align |= Gravity.LEFT;
                } else if (positionString[1].equalsIgnoreCase("right")) {
                    align |= Gravity.RIGHT;
                } else if (positionString[1].equalsIgnoreCase("center")) {
                    align |= Gravity.CENTER_HORIZONTAL;
                }
            }

            int offsetX = 0;
            int offsetY = 0;
            boolean allowOffscreen = true;

            if (resizeSetting.has("offsetX")) {
                offsetX = dpToPx(resizeSetting.getInt("offsetX"));
            }
            if (resizeSetting.has("offsetY")) {
                offsetY = dpToPx(resizeSetting.getInt("offsetY"));
            }
            if (resizeSetting.has("allowOffscreen")) {
                allowOffscreen = resizeSetting.getBoolean("allowOffscreen");
            }

            offsetX += dpToPx(defaultPosition.getInt("x"));
            offsetY += dpToPx(defaultPosition.getInt("y"));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(adWidth, adHeight);
            lp.leftMargin = offsetX;
            lp.topMargin = offsetY;

            // When offscreen is disallowed, the box is pulled back inside the max size and clamped
            // at 0. Example at density 2 with a 720px max width: x 0, offsetX 100dp (200px), width
            // 300dp (600px) gives overflow 200+600-720 = 80, so leftMargin becomes 120.
            if (!allowOffscreen) {
                int overflow = lp.leftMargin + adWidth - dpToPx(maxSize.getInt("width"));
                if (overflow > 0) {
                    lp.leftMargin -= overflow;
                }
                if (lp.leftMargin < 0) {
                    lp.leftMargin = 0;
                }

                overflow = lp.topMargin + adHeight - dpToPx(maxSize.getInt("height"));
                if (overflow > 0) {
                    lp.topMargin -= overflow;
                }
                if (lp.topMargin < 0) {
                    lp.topMargin = 0;
                }

                // keep resized view not to be over screen.
                int verb = 0;

                // A box larger than the max size is pinned by the close position. "top-" aligns to
                // the top edge, "bottom-" to the bottom edge, and only an exact "center" centers
                // it in the parent.
                if (adHeight > dpToPx(maxSize.getInt("height"))) {
                    if (position.contains("top-")) {
                        lp.topMargin = 0;
                    } else if (position.contains("bottom-")) {
                        lp.topMargin = dpToPx(maxSize.getInt("height")) - adHeight;
                    } else if (position.compareTo("center") == 0) {
                        verb = RelativeLayout.CENTER_IN_PARENT;
                    }
                }
                if (adWidth > dpToPx(maxSize.getInt("width"))) {
                    if (position.contains("-left")) {
                        lp.leftMargin = 0;
                    } else if (position.contains("-right")) {
                        lp.leftMargin = dpToPx(maxSize.getInt("width")) - adWidth;
                    } else if (position.contains("-center")) {
                        verb = RelativeLayout.CENTER_HORIZONTAL;
                    }
                }
                if (verb != 0) {
                    lp.addRule(verb);
                }
            }

            // isModal adds the dim background that blocks touches to the app beneath.
            boolean useBackground = false;
            if (resizeSetting.has("isModal")) {
                useBackground = resizeSetting.getBoolean("isModal");
            }
            // Only when placeContent reports a change are the close button, size event, resize
            // listener and RESIZED state fired, so repeating the same resize announces nothing.
            if (placeContent(getAdView(), useBackground, lp)) {
                addCloseButton(false, align, true);
                setCurrentSize(adWidth, adHeight);
                if (getAdView().getOnResizeListener() != null) {
                    getAdView().getOnResizeListener().onResize();
                }
                changeState(ViewState.RESIZED);
            }
        } catch (Exception e) {
            fireErrorEvent(e.toString(), "mraid.resize()");
        }
    }

    public JSONObject getCurrentPosition() {
        return getViewRect(getAdView());
    }

    /**
     * Display width, and display height minus the content frame's top offset, both in dp; resize
     * and expand use it as the usable area.
     */
    public JSONObject getMaxSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getDisplay().getMetrics(displayMetrics);

        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels - getStatusBarHeight(getContext());

        JSONObject jo = new JSONObject();
        try {
            jo.put("width", pxToDp(w));
            jo.put("height", pxToDp(h));
        } catch (JSONException e) {
        }

        return jo;
    }

    /**
     * In the default state this is the ad itself. Once it has moved into the overlay, the
     * placeholder holding its old slot stands for it, falling back to the ad when no placeholder
     * is found.
     */
    public JSONObject getDefaultPosition() {
        View view = getAdView();
        if (rootContent != null && !getState().isDefault()) {
            view = rootContent.findViewById(11340304);
            if (view == null) view = getAdView();
        }
        if (view == null) return null;
        return getViewRect(view);
    }

    /**
     * Full display size in dp, without the top-offset reduction that getMaxSize applies.
     */
    public JSONObject getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getDisplay().getMetrics(displayMetrics);

        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;

        JSONObject jo = new JSONObject();
        try {
            jo.put("width", pxToDp(w));
            jo.put("height", pxToDp(h));
        } catch (JSONException e) {
        }

        return jo;
    }

    /**
     * Tears down the overlay in order: the close button, the main frame's children, then the
     * container's children and the container itself. A separate expand web view is destroyed, but
     * the ad itself is kept. rootContent is cleared so the next placeContent looks the frame up
     * again. The placeholder is then swapped back for the ad at the saved index, and the parent's
     * saved height is restored. Errors are reported rather than thrown.
     */
    protected void restoreOriginalView() {
        try {
            if (rootContent == null) return;
            FrameLayout mainContent = rootContent.findViewById(11340818);
            RelativeLayout rootContainer = rootContent.findViewById(11340561);
            FrameLayout placeHolderContent = rootContent.findViewById(11340304);
            MraidView contentView = rootContent.findViewById(11341332);

            removeCloseButton();

            if (mainContent != null) {
                mainContent.removeAllViews();
            }

            if (rootContainer != null) {
                rootContainer.removeAllViews();

                if (contentView.equals(getAdView()) == false) {
                    contentView.destroy();
                }

                rootContent.removeView(rootContainer);
            }

            rootContent = null;

            if (placeHolderContent != null) {
                ViewGroup placeHolderParent = (ViewGroup) placeHolderContent.getParent();
                ViewGroup.LayoutParams parentLayoutParams = placeHolderParent.getLayoutParams();

                placeHolderParent.removeView(placeHolderContent);
                // The ad returns at its original child index but with MATCH_PARENT parameters, not
                // the ones it had before it was detached.
                placeHolderParent.addView(getAdView(), childIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                parentLayoutParams.height = parentHeight;

                getAdView().requestLayout();
                getAdView().invalidate();

                placeHolderParent.requestLayout();
                placeHolderParent.invalidate();
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }
}
