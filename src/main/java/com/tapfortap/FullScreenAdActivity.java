/*
 * Shows one full-screen ad in a dimmed, transparent WebView and passes what the page script does
 * back to the app as broadcasts. The ad JSON, ad type and impression flag come from the intent
 * extras or from saved state. The page for that type is loaded from a local asset file on every
 * resume and blanked on every pause. The page drives the activity by navigating to custom-scheme
 * URLs, which the web client turns into calls such as getData, logImpression, tap, back, dismiss
 * and error. Each outcome leaves as a broadcast on the full-screen ad event filter, carrying the
 * first impression id.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FullScreenAdActivity extends Activity {
    private static final String TAG = FullScreenAdActivity.class.getName();
    private WebView webView;
    private String type;
    private Ad ad;
    /**
     * Saved and restored with the instance state, so logImpression skips a second request after
     * the activity is recreated.
     */
    private boolean impressionLogged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to the orientation the device has now, so the ad does not rotate
        // while it is shown.
        setOrientation();
        // A recreated activity reads the state it saved, so a logged impression is not sent again.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        try {
            ad = new Ad(new JSONObject(extras.getString(FullScreenAd.FULL_SCREEN_AD)));
        } catch (JSONException e) {
            broadcastError("Failed to parse ad.");
            finish();
        }
        type = extras.getString(FullScreenAd.FULL_SCREEN_AD_TYPE);
        impressionLogged = extras.getBoolean(FullScreenAd.IMPRESSION_LOGGED);
        // Android requires window features to be requested before setContentView, which runs at
        // the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new TapForTapWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every console message is logged at error level as "message @ line: source",
                // whatever its own level.
                TapForTapLog.e(
                        TAG + "-" + type + ".js ", String.format(
                                "%s @ %d: %s",
                                consoleMessage.message(),
                                consoleMessage.lineNumber(),
                                consoleMessage.sourceId()
                        )
                );
                // An ERROR-level script message closes the ad and reports it. The stored version
                // is set to "0" first, and a failed write is ignored.
                if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    try {
                        AssetManager.writeVersion("0");
                    } catch (IOException ignore) {
                        // Nothing to do. The Ad will not appear due to javascript error.
                    }
                    finish();
                    broadcastError("Javascript error");
                }
                // Returning true marks the message as handled.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                // Alerts are only logged; returning true means no dialog is shown.
                return true;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A transparent page background lets the dimmed window behind show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(webView);
        // Dims whatever is behind this window to 80%.
        dimBackground(0.8F);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reloaded on every resume because onPause replaces the page with a blank one.
            webView.loadUrl("file://" + AssetManager.getAssetFor(type));
        } catch (IOException e) {
            broadcastError("Failed to load asset.");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blanks the page while the activity is not visible; onResume loads the asset again.
        webView.loadUrl("about:blank");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(FullScreenAd.FULL_SCREEN_AD_TYPE, type);
        // The ad is stored as a string so that onCreate can parse it again the same way as an
        // intent extra.
        outState.putString(FullScreenAd.FULL_SCREEN_AD, ad.getAdAsString());
        outState.putBoolean(FullScreenAd.IMPRESSION_LOGGED, impressionLogged);
        super.onSaveInstanceState(outState);
    }

    /**
     * The window fills the screen; dimAmount runs from 0 (no dim) to 1 (fully dark) and takes
     * effect through FLAG_DIM_BEHIND.
     */
    private void dimBackground(float amount) {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().dimAmount = amount;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void getData() {
        String data = null;
        float density = this.getResources().getDisplayMetrics().density;
        try {
            // Builds a script object literal. Width and height are the WebView's size in pixels,
            // and density is the screen scale, e.g. "{ dimensions : { width : 1080,height :
            // 1920,density : 3.0}, ads : ...}".
            data = "{ dimensions : { width : " + webView.getWidth() + "," +
                    "height : " + webView.getHeight() + "," + "density : " + density + "}, " +
                    "ads : " + ad.getAdsAsString() + "}";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hands the object to the page's setData function through a javascript: URL.
        webView.loadUrl("javascript:setData(" + data + ")");
    }

    private void tap(Map<String, String> params) {
        // Logs the tap with its coordinates (0 for a missing or unreadable value), then broadcasts
        // "tap" before opening the link.
        TapRequest.start(params.get("tap_id"), toFloat(params.get("x_coordinate")),
                toFloat(params.get("y_coordinate")));
        sendEventBroadcast("tap", "");
        String url = params.get("url");
        // The URL goes to URIUtils first; if it returns false, the URL is opened with an
        // ACTION_VIEW intent.
        if (!URIUtils.loadUrl(this, url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Float.valueOf throws on null or text that is not a number, so "12.5" gives 12.5, while null
     * or "abc" gives 0.
     */
    private float toFloat(String stringValue) {
        try {
            return Float.valueOf(stringValue);
        } catch (Exception ignore) {
            return 0;
        }
    }

    private void logImpression() {
        if (impressionLogged) {
            return;
        }
        try {
            ImpressionRequest.start(ad.getImpressionIds());
            // The flag is set only after the ids were read without a JSONException, so a failed
            // attempt leaves it false and a later call tries again.
            impressionLogged = true;
            sendEventBroadcast("show", "");
        } catch (JSONException e) {
            broadcastError("Failed to log impression.");
        }
    }

    private void back() {
        // Below Honeycomb the WebView is also hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webView.setVisibility(WebView.GONE);
        }
        dimBackground(0.0F);
        // Nothing here closes the activity; it finishes only when the page then navigates to the
        // dismiss or error URL.
        webView.loadUrl("javascript:dismiss()");
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void broadcastError(String message) {
        sendEventBroadcast("error", message);
    }

    private void sendEventBroadcast(String event, String message) {
        Intent intent = new Intent(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER);
        try {
            // ad is null when parsing failed in onCreate, so the id falls back to an empty string;
            // a JSONException does the same.
            intent.putExtra("impression_id", ad != null ? ad.getFirstImpressionId() : "");
        } catch (JSONException e) {
            intent.putExtra("impression_id", "");
        }
        intent.putExtra("event", event);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    /**
     * Turns the current rotation and display size into a fixed orientation. For example,
     * ROTATION_90 with a 1920x1080 size gives LANDSCAPE. ROTATION_90 with a taller-than-wide size
     * means the device's natural orientation is landscape, so it gives REVERSE_PORTRAIT.
     */
    private void setOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = Utils.getDisplaySize(display);
        int orientation;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_0) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                if (rotation == Surface.ROTATION_0) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
            }
        } else { // Must be Surface.ROTATION_90 or Surface.ROTATION_270
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                if (rotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }
        setRequestedOrientation(orientation);
    }

    private class TapForTapWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TapForTapLog.d(TAG, url);
            // URIUtils gets the first chance at every URL; true stops the WebView from loading it.
            if (URIUtils.loadUrl(FullScreenAdActivity.this, url)) {
                return true;
            } else if (!url.startsWith("tapfortap://")) {
                // Other URLs without the custom scheme load normally in the WebView.
                return false;
            }
            // For prefix + "tap?tap_id=5&url=x", methodString becomes "tap" and query becomes
            // "tap_id=5&url=x". Without a "?", the whole remainder is both the method and the
            // query.
            String query = url.replace("tapfortap://", "");
            String methodString = query;
            if (query.contains("?")) {
                methodString = query.substring(0, query.indexOf("?"));
                query = query.substring(query.indexOf("?") + 1);
            }
            Map<String, String> params = URIUtils.decodeUrl(query);
            if (methodString.equals("getData")) {
                getData();
            } else if (methodString.equals("logImpression")) {
                logImpression();
            } else if (methodString.equals("tap")) {
                tap(params);
                return true;
            } else if (methodString.equals("back")) {
                onBackPressed();
            } else if (methodString.equals("dismiss")) {
                // Finishes first, then broadcasts the dismissal.
                finish();
                sendEventBroadcast("dismiss", "");
            } else if (methodString.equals("error")) {
                finish();
                broadcastError(params.get("message"));
            }
            // Unknown method names are consumed and ignored.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set to transparent again after each load, keeping the dim visible behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Any load error closes the ad and reports the description together with the failing
            // URL.
            broadcastError(description + ": " + failingUrl);
            finish();
        }
    }
}
