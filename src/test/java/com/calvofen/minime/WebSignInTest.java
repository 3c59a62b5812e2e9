/*
 * Runs the migme authorization-code sign-in against the local MigmeOAuthServer: it opens
 * MIGWebDialog from MainActivity, checks the auth URL its WebView loaded, then acts as the browser
 * by fetching and posting the login form over HTTP. The redirect that comes back is handed to the
 * WebView's client, which must close the dialog, store the token and user ID and start
 * ProfileActivity. Each test first calls openSignInPage, which fills the main, webDialog and
 * webView fields.
 */
package com.calvofen.minime;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvofen.minime.custom.LBCustomDialog;
import com.calvofen.minime.migme.MIGWebDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.MigmeOAuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in on the migme web page shown in MIGWebDialog (authorization-code flow). */
public class WebSignInTest extends AppTestCase {

    private MainActivity main;
    private Dialog webDialog;
    private WebView webView;

    @Test
    public void signInOnThePageStoresTheTokenAndOpensProfile() throws Exception {
        openSignInPage();
        String url = shadowOf(webView).getLastLoadedUrl();
        Uri uri = Uri.parse(url);
        // The part before '?' must be the migme.oauth.url system property plus /oauth/auth; a URL
        // with no query gives indexOf -1 and substring throws.
        assertEquals(System.getProperty("migme.oauth.url") + "/oauth/auth", url.substring(0, url.indexOf('?')));
        assertEquals(MigmeOAuthServer.WEB_CLIENT_ID, uri.getQueryParameter("client_id"));
        assertEquals(MigmeOAuthServer.REDIRECT_URI, uri.getQueryParameter("redirect_uri"));
        assertEquals("miniblog profile", uri.getQueryParameter("scope"));
        assertEquals("code", uri.getQueryParameter("response_type"));

        String location = submitForm(url, "alice", "alice123");
        assertTrue(location.startsWith(MigmeOAuthServer.REDIRECT_URI + "?code="));
        // True means the client handles the redirect itself rather than loading it, and handling
        // it closes the dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        assertFalse(webDialog.isShowing());

        // Polled, since the token may be stored after shouldOverrideUrlLoading has returned.
        waitFor(() -> app.getMigmeAccessToken() != null);
        String token = app.getMigmeAccessToken();
        assertEquals("1001", app.getMigmeUserID());
        assertEquals("1001", servers.migmeOAuth().userIdFor(token));
        assertTrue(servers.migmeOAuth().hasScope(token, "miniblog") && servers.migmeOAuth().hasScope(token, "profile"));
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageLoadErrorShowsTheCode() {
        openSignInPage();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(webView).getLastLoadedUrl());

        assertFalse(webDialog.isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof LBCustomDialog && alert.isShowing());
        // The alert text is the resource string with the code appended, so here it ends in -2, the
        // value of ERROR_HOST_LOOKUP.
        assertEquals(main.getString(R.string.sign_in_error_code_alert_message) + WebViewClient.ERROR_HOST_LOOKUP,
                ((TextView) alert.findViewById(R.id.textView_dialog_msg)).getText().toString());
        assertEquals(null, app.getMigmeAccessToken());
    }

    private void openSignInPage() {
        app.setFirstTimeUseFlag(false);
        main = start(MainActivity.class);
        click(main, R.id.button_sign_in_web);
        // getLatestDialog gives the last dialog shown, which must be the sign-in page.
        webDialog = ShadowDialog.getLatestDialog();
        assertTrue(webDialog instanceof MIGWebDialog && webDialog.isShowing());
        webView = findWebView(webDialog.getWindow().getDecorView());
    }

    /** Acts as the browser: fetches the form, posts it as it is filled in, returns the redirect. */
    private static String submitForm(String url, String name, String password) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, get.getResponseCode());
        String page = new Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        // Username and password are not URL-encoded, so they must hold no & or = characters; only
        // hidden values are encoded.
        StringBuilder form = new StringBuilder("username=" + name + "&password=" + password);
        // Only hidden inputs written in exactly this attribute order and quoting are matched and
        // sent back.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        // The action is resolved against the page URL, so a relative action posts to the same
        // server.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
        // Not following the 302 keeps its Location header, the redirect URI carrying the code, for
        // the caller.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first; the loop condition ends at once for a view that is not a group, and null
        // means no WebView below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
