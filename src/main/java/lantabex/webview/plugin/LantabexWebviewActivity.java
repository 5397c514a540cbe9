package lantabex.webview.plugin;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activity that shows the loader page in a WebView and passes its result back to the plugin.
 */


public class LantabexWebviewActivity extends Activity{

    // param for URL of the loader
    private String urlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String packageString = getApplication().getPackageName();

        // Looked up by name in the host app's package, so the app must ship a layout named
        // activity_lantabex_webview and a view with id snWebView.
        setContentView(getApplication().getResources()
                .getIdentifier("activity_lantabex_webview", "layout", packageString));

        Bundle bundle = getIntent().getExtras();

        // A missing URL_STRING extra falls back to an empty URL.
        urlString = bundle.getString("URL_STRING", "");
        WebView myWebView = (WebView) findViewById(
                this.getApplication().getResources().getIdentifier("snWebView", "id", packageString));

        myWebView.setWebViewClient(new SSLTolerantWebViewClient());


        myWebView.setWebChromeClient(new WebChromeClient() {
            // For camera support in WebView
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // from Marshmallow on, grant the requested resources for camera support to the loader page's origin
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri loader = Uri.parse(urlString);
                    Uri origin = request.getOrigin();
                    if (origin != null && loader.getScheme() != null
                            && loader.getScheme().equalsIgnoreCase(origin.getScheme())
                            && loader.getHost() != null
                            && loader.getHost().equalsIgnoreCase(origin.getHost())
                            && portOf(loader) == portOf(origin)) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

         // Enable JavaScript
        myWebView.getSettings().setJavaScriptEnabled(true);

        // Lets the page start camera and media streams without a user tap.
        myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Load the loader page
        myWebView.loadUrl(urlString);
    }

    // Reads the loader result from the next URL and closes the activity
    // The port of a URL, or its scheme's default port where it names none.
    private static int portOf(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        return -1;
    }

    private class SSLTolerantWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            try {
                    // "res" takes precedence over "err"; with neither, RESULT_CANCELED is set and
                    // dataString is left untouched.
                    String data = uri.getQueryParameter("res");
                    final String error = uri.getQueryParameter("err");
                    if (data != null) { // result from the loader
                        LantabexData.getInstance().dataString = data;
                        setResult(Activity.RESULT_OK);

                } else {

                    if (error != null) { // error from the loader
                        LantabexData.getInstance().dataString = error;
                        setResult(Activity.RESULT_CANCELED);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every navigation the page starts ends the activity, even when the URL carries no
            // result or parsing throws.
            finish();
            return false;
        }

        // cancel loading on SSL errors
        @Override
        public void onReceivedSslError(
                final WebView webView,
                final SslErrorHandler handler,
                final SslError error) {

            // The page is not loaded; no result is set and the activity stays open.
            handler.cancel();
        }

    }

}
