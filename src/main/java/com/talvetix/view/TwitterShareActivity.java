package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Share to twitter without using their SDK. This activity uses twitter4j instead.
 * Pass in the message and get the result. If there's an error, this (hopefully) handles it and displays
 * an appropriate message.
 */
@SuppressLint("DefaultLocale")
public class TwitterShareActivity extends Activity implements View.OnClickListener {
    private static final String TAG = TwitterShareActivity.class.getSimpleName();
    private Twitter _twitter;
    private WebView _authWeb;
    private View _webLayout;
    private ProgressBar _webProgress;
    private EditText _msgBody;
    private TextView _postingAs;
    private String _consumerKey;
    private String _consumerSecret;
    private String _callbackUrl;
    private SharedPreferences _preferences;

    // If we've been given access to the media (photo, video) then we'll have a file
    // to reference for posting to Twitter.
    private File _mediaFile;

    // Tweet reply-to status ID, if we have any
    private long _inReplyToStatusId;

    // We'll use receivedIntent so we can just add the login/logout result to the intent
    // passed in, and then that will allow us to modify the result and pass it back in one go.
    private Intent _resultIntent;

    // If this boolean is true, just log in if needed, then return to the previous activity.
    // If login is already done, just return to the previous activity.
    private boolean _isLoginOnly;

    // Is the message possibly sensitive?
    private boolean _isPossiblySensitive = false;

    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twitter_share);

        Intent receivedIntent = getIntent();

        // The result is a copy of the launching intent, so the caller gets back every extra it
        // passed in, plus the "isLoggedIn" flag added below.
        _resultIntent = new Intent(receivedIntent);

        _consumerKey = receivedIntent.getStringExtra("_consumerKey");
        _consumerSecret = receivedIntent.getStringExtra("_consumerSecret");
        _callbackUrl = receivedIntent.getStringExtra("callbackUrl");

        Uri mediaUri = receivedIntent.getParcelableExtra("mediaUri");

        if (mediaUri != null && mediaUri.getPath() != null) {
            _mediaFile = new File(mediaUri.getPath());
        }

        _isPossiblySensitive = receivedIntent.getBooleanExtra("possiblySensitive", false);

        // A value of 0 means this is not a reply. PostAsyncTask only sets a reply-to ID when the
        // value is nonzero.
        _inReplyToStatusId = receivedIntent.getLongExtra("inReplyToStatusId", 0);

        String inReplyToScreenName = receivedIntent.getStringExtra("inReplyToScreenName");

        _isLoginOnly = receivedIntent.getBooleanExtra("loginOnly", false);
        if (_isLoginOnly) {
            this.setTitle(R.string.share_twitter_login_title);
        }

        // Pull the saved oauth values if they're already there
        _preferences = getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
        // Missing keys default to "", so the length checks below treat a missing value the same as
        // an empty one, which means logged out. Both token and secret must be present.
        String token = _preferences.getString("token", "");
        String secret = _preferences.getString("secret", "");

        // If token and secret already exist, then we are already logged in.
        if (token != null && token.length() > 0 &&
            secret != null && secret.length() > 0) {
            // We have logged-in token.
            _resultIntent.putExtra("isLoggedIn", true);

            // We'll just return immediately if this is only the login action
            if (_isLoginOnly) {
                // In login-only mode with a saved token, the activity returns before any Twitter
                // object or view setup. No network call is made.
                setResult(Activity.RESULT_OK, _resultIntent);
                finish();  // get outta there
                return;
            }

            // Create twitter object
            _twitter = new TwitterFactory().getInstance();
            // The consumer credentials must be set before the access token. The saved token is
            // reused as is and is not checked here; a bad token shows up later as a failed
            // screen-name lookup or post.
            _twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

            // Set access token in twitter object
            AccessToken accessToken = new AccessToken(token, secret);
            _twitter.setOAuthAccessToken(accessToken);
        } else {
            // With no logged-in token, we're not logged in.
            _resultIntent.putExtra("isLoggedIn", false);
        }

        // This is the webview layout
        _webLayout = findViewById(R.id.twitterWebLayout);
        _webLayout.setVisibility(View.INVISIBLE);

        // we need this web layout below for authentication
        _authWeb = findViewById(R.id.twitterWeb);

        // This is the progress spinner
        _webProgress = findViewById(R.id.tweetProgress);

        // this is the message compose area
        _msgBody = findViewById(R.id.messageBody);

        // this is "tweeting as" text field
        _postingAs = findViewById(R.id.userTwit);

        // is there already a message that was passed in?
        String message = receivedIntent.getStringExtra("message");

        // A passed-in message takes priority over the reply prefix. The two are never combined.
        if (message != null && !message.isEmpty()) {
            _msgBody.setText(message);
            // This puts the cursor at the end of the text, so the user continues typing after it.
            _msgBody.setSelection(message.length());
        } else if (inReplyToScreenName != null && !inReplyToScreenName.isEmpty()) {
            _msgBody.setText("@" + inReplyToScreenName + " ");
            // This puts the cursor after "@", the name and the trailing space. For example, "bob"
            // gives "@bob " of length 5 = 3 + 2.
            _msgBody.setSelection(inReplyToScreenName.length() + 2);
        }

        WebSettings webSettings = _authWeb.getSettings();

        // the important setting here is webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // create a web view client to handle the web browser
        _authWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // let the webview handle links to the google play store itself
                if (url.toLowerCase().startsWith("market://")) {
                    return false;
                }

                // do whatever we need to do with other urls
                view.loadUrl(url);
                // Every other URL is loaded in this same WebView, so the login flow never leaves
                // the activity.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload delegates to the string version, so both code paths
                // apply the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // show the progress spinner

                _webProgress.setVisibility(View.VISIBLE);

                Log.i("webview url", url);

                // The callback URL is caught by prefix as soon as it starts loading. This must
                // happen here, before the page loads, because the callback URL is not meant to be
                // displayed.
                if (url.startsWith(_callbackUrl)) {
                    // do not load any other urls after this.  If we're finished here, we're done!
                    view.stopLoading();

                    // We need to save the returned token so that we can go ahead
                    // and send out tweets. The code below will get that started.
                    readyToTweet(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _webProgress.setVisibility(View.INVISIBLE);
            }
        });

        // A Twitter object exists here only when a saved token was found. Otherwise the login flow
        // starts.
        if (_twitter != null) {
            _webLayout.setVisibility(View.INVISIBLE);
            setPostingAsInfo();
        } else {
            doOauth();
        }
    }

    private void doOauth() {
        // A new instance is created on each call. This drops any access token from the previous
        // user, which the switchUser path relies on.
        _twitter = new TwitterFactory().getInstance();
        _twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

        _webLayout.setVisibility(View.VISIBLE);
        _webProgress.setVisibility(View.VISIBLE);
        // A null request token means the request-token call threw. The activity then gives up and
        // returns RESULT_CANCELED.
        new OauthAsyncTask(_twitter, _callbackUrl, requestToken -> {
            _webProgress.setVisibility(View.INVISIBLE);

            if (requestToken == null) {
                Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED, _resultIntent);
                finish();
            } else {
                _authWeb.loadUrl(requestToken.getAuthenticationURL());
                _authWeb.requestFocus(View.FOCUS_DOWN);
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.twitterDone || id == R.id.butCancel) {
            // Both the done and cancel buttons report cancellation, even if a login was already
            // completed.
            setResult(Activity.RESULT_CANCELED, _resultIntent);
            finish();
        } else if (id == R.id.butPost) {
            // if message is over 140 chars, don't even try.
            if (_msgBody.getText().length() > 140) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.share_twitter_too_long)
                        .setNeutralButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show();
            } else {
                _webProgress.setVisibility(View.VISIBLE);
                // The message text is read at tap time. The media file and reply ID were fixed in
                // onCreate.
                new PostAsyncTask(_twitter, _msgBody.getText().toString(), _isPossiblySensitive, _mediaFile, _inReplyToStatusId, success -> {
                    _webProgress.setVisibility(View.INVISIBLE);
                    // On failure the activity stays open, so the user can retry the post.
                    if (!success) {
                        Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK, _resultIntent);
                        finish();
                    }
                }).execute();
            }
        } else if (id == R.id.switchUser) {
            // This exists for users who are logged-in, but want to switch to a different twitter
            // account. Push a button to clear the oauth token and log in again as the other user.
            _preferences.edit().clear().apply();
            _resultIntent.putExtra("isLoggedIn", false);
            doOauth();
        }
    }

    // second half of the authentication process is handled here
    private void readyToTweet(String url) {
        // The url is passed here after loading the webview following oauth login.
        // This is used to get the oauth token
        Uri readyToTweetUrl = Uri.parse(url);

        // A URL without the callback prefix counts as a cancelled login.
        if (readyToTweetUrl == null || !readyToTweetUrl.toString().startsWith(_callbackUrl)) {
            onCancelled();
            return;
        }

        // The verifier is required to exchange the request token for an access token. Without it,
        // for example when the user denies access, the login is treated as cancelled.
        String oauthVerifier = readyToTweetUrl.getQueryParameter("oauth_verifier");

        if (oauthVerifier != null) {
            _webProgress.setVisibility(View.VISIBLE);
            // The exchange uses the same Twitter instance that created the request token in
            // doOauth, so the request token is still held inside it.
            new TokenAsyncTask(_twitter, accessToken -> {
                _webProgress.setVisibility(View.INVISIBLE);
                if (accessToken == null) {
                    Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_CANCELED, _resultIntent);
                    finish();
                } else {
                    readyToPost(accessToken);
                }
            }).execute(oauthVerifier);
        } else {
            onCancelled();
        }
    }

    /**
     * This hides the spinner and returns RESULT_CANCELED with whatever "isLoggedIn" value is
     * currently in the result.
     */
    private void onCancelled() {
        _webProgress.setVisibility(View.INVISIBLE);
        setResult(Activity.RESULT_CANCELED, _resultIntent);
        finish();
    }

    private void readyToPost(AccessToken accessToken) {

        // we can post with this user now, so save the info so we can use it next time
        _preferences.edit()
                    .putString("token", accessToken.getToken())
                    .putString("secret", accessToken.getTokenSecret())
                    .apply();

        _resultIntent.putExtra("isLoggedIn", true);

        // if logging is all we need to do, here's where we return the goodness
        if (_isLoginOnly) {
            setResult(Activity.RESULT_OK, _resultIntent);
            finish();
            return;
        }

        // otherwise, the webview can go now and we'll show the posting UI
        _webLayout.setVisibility(View.INVISIBLE);
        setPostingAsInfo();
    }

    /**
     * This is called after we have completely logged in and authorization is completed.
     * So this loads the final configured twitter4j object so that it can get the handle for the
     * currently logged-in user and then display that information onscreen.
     */
    @SuppressLint("SetTextI18n")
    private void setPostingAsInfo() {
        new ScreenNameAsyncTask(_twitter, twitterScreenName -> {
            if (twitterScreenName == null) {
                // If the lookup fails, the label is hidden, but posting is still allowed.
                _postingAs.setVisibility(View.INVISIBLE);
            } else {
                _postingAs.setText(getString(R.string.share_twitter_posting_as) + " " + twitterScreenName);
            }
        }).execute();
    }

    private interface OauthListener {
        void onOauthResult(RequestToken requestToken);
    }

    // This is called to initialize the authentication with Twitter.
    private static class OauthAsyncTask extends AsyncTask<Void, Void, RequestToken> {
        private final Twitter twitter;
        private final String callbackUrl;
        private final OauthListener listener;

        OauthAsyncTask(Twitter twitter, String callbackUrl, OauthListener listener) {
            this.twitter = twitter;
            this.callbackUrl = callbackUrl;
            this.listener = listener;
        }

        @Override
        protected RequestToken doInBackground(Void... voids) {
            RequestToken requestToken = null;
            try {
                // The callback URL passed here is the prefix that onPageStarted watches for.
                requestToken = twitter.getOAuthRequestToken(callbackUrl);
            } catch (TwitterException e) {
                Log.e(TAG, "Exception while starting authentication: " + e.getMessage());
            }
            return requestToken;
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            if (listener != null) {
                listener.onOauthResult(requestToken);
            }
        }
    }

    private interface ResultListener {
        void onResult(boolean success);
    }

    // This is called to send the tweet out to Twitter.
    private static class PostAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private final Twitter twitter;
        private final String status;
        private final boolean possiblySensitive;
        private final File mediaFile;
        private final long inReplyToStatusId;
        private final ResultListener listener;

        PostAsyncTask(Twitter twitter,
                      String status,
                      boolean possiblySensitive,
                      File mediaFile,
                      long inReplyToStatusId,
                      ResultListener listener) {
            this.twitter = twitter;
            this.status = status;
            this.possiblySensitive = possiblySensitive;
            this.mediaFile = mediaFile;
            this.inReplyToStatusId = inReplyToStatusId;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The sensitive flag is always sent, as false when not requested.
                StatusUpdate statusUpdate = new StatusUpdate(status).possiblySensitive(possiblySensitive);

                // Media is attached only when onCreate found a URI with a path. That path is used
                // directly as a file path.
                if (mediaFile != null) {
                    statusUpdate.setMedia(mediaFile);
                }

                if (inReplyToStatusId != 0) {
                    statusUpdate.setInReplyToStatusId(inReplyToStatusId);
                }

                twitter.updateStatus(statusUpdate);
            } catch (TwitterException e) {
                Log.e(TAG, "Twitter Exception while posting: " + e.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (listener != null) {
                // Boolean.TRUE.equals turns a null result into false instead of throwing on
                // unboxing.
                listener.onResult(Boolean.TRUE.equals(success));
            }
        }
    }

    private interface TokenListener {
        void onResult(AccessToken accessToken);
    }

    // This is called to get the final oauth authentication token
    private static class TokenAsyncTask extends AsyncTask<String, Void, AccessToken> {
        private final Twitter twitter;
        private final TokenListener listener;

        TokenAsyncTask(Twitter twitter, TokenListener listener) {
            this.twitter = twitter;
            this.listener = listener;
        }

        @Override
        protected AccessToken doInBackground(String... strings) {
            AccessToken accessToken = null;
            try {
                // A TwitterException here leaves the result null, and the caller treats that as a
                // failed connection.
                accessToken = twitter.getOAuthAccessToken(strings[0]);
            } catch (TwitterException e) {
                Log.e(TAG, "Exception while getting access token: " + e.getMessage());
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken token) {
            if (listener != null) {
                listener.onResult(token);
            }
        }
    }

    private interface ScreenNameListener {
        void onResult(String screenName);
    }

    // This is to get the username handle for posting on twitter
    private static class ScreenNameAsyncTask extends AsyncTask<Void, Void, String> {
        private final Twitter twitter;
        private final ScreenNameListener listener;

        ScreenNameAsyncTask(Twitter twitter, ScreenNameListener listener) {
            this.twitter = twitter;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String twitterScreenName = null;

            try {
                twitterScreenName = twitter.getScreenName();
            } catch (Exception e) {
                Log.e(TAG, "Exception while getting screen name: " + e.getMessage());
            }
            return twitterScreenName;
        }

        @Override
        protected void onPostExecute(String screenName) {
            if (listener != null) {
                listener.onResult(screenName);
            }
        }
    }
}
