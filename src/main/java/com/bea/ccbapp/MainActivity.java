/*
 * Hosts the Cordova web app in a single activity: it loads the launch URL, fixes the font scale,
 * and routes the back key through either a tagged WebView or the Cordova system WebView. On each
 * back press it finds both views among the first three children of the content frame and caches
 * them. It then asks the page, through chained asynchronous scripts, whether to show the exit
 * dialog, follow the page's own back link, step back in history or load a fixed URL. A
 * CertificateVerifier is created in onCreate and used on each resume and on a matching activity
 * result.
 */
package com.bea.ccbapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brilatia.NativeWebview;
import com.ixrilia.openapi.CertificateVerifier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;

import app.bridge2.ActivityHooks;
import app.bridge2.NativeBridge;

public class MainActivity extends CordovaActivity implements ActivityHooks
{
    /**
     * Both are set to this instance in onCreate; being static, each later creation of the activity
     * overwrites them.
     */
    public static Activity rootActivity;
    public static Activity currentActivity;
    private SystemWebView systemWebView;
    private WebView webView;
	private FrameLayout contentLayout;
	private Activity activity = this;

	CertificateVerifier certificateVerifier;

	private void showExitDialog(){
		String appId = NativeWebview.getAppId();
		String platformCode = NativeBridge.lookup(3503);
		// All four texts come from lookups: one set when the app id equals the platform code, the
		// other set otherwise.
		String title = appId.equals(platformCode) ? NativeBridge.lookup(3504) : NativeBridge.lookup(3505);
		String message = appId.equals(platformCode) ? NativeBridge.lookup(3506) : NativeBridge.lookup(3507);
		String positiveBtn = appId.equals(platformCode) ? NativeBridge.lookup(3508) : NativeBridge.lookup(3509);
		String negativeBtn = appId.equals(platformCode) ? NativeBridge.lookup(3510) : NativeBridge.lookup(3511);

		// runOnUiThread runs the builder at once when already on the UI thread and posts it
		// otherwise, so the dialog is always shown from the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(positiveBtn,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// 	退出app，并清除内存
						Process.killProcess(Process.myPid());
                    }});
				builder.setNegativeButton(negativeBtn,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						throw new RuntimeException(NativeBridge.lookup(6556));
                    }});
                builder.show();
            }
        });
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		//防止系统字体影响页面展示效果
		Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
		configuration.fontScale = 1;//1 表示标准模式，即不受系统字体影响
		// This has to happen in attachBaseContext, because an override configuration must be
		// applied before the activity first touches its resources.
		applyOverrideConfiguration(configuration);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The verifier's request code is matched only here; any result for it, including success,
		// calls cancel.
		if(requestCode == certificateVerifier.requestCode ){
			certificateVerifier.cancel();
		}
	}

	@Override
    public void onBackPressed() {

		System.out.println(NativeBridge.lookup(3512));

		// getChildAt returns null for an index past the last child, so a frame with fewer than
		// three children ends up in the null checks below.
		View firstChild = this.contentLayout.getChildAt(0);
		View secondChild = this.contentLayout.getChildAt(1);
		View thirdChild = this.contentLayout.getChildAt(2);


		// The search runs only until a view is found; after that the cached view is reused, and
		// the children are checked in order 0, 1, 2.
		if(this.systemWebView == null)
		{
			if(firstChild != null && firstChild instanceof SystemWebView)
				this.systemWebView = (SystemWebView)firstChild;
			else if(secondChild != null && secondChild instanceof SystemWebView)
				this.systemWebView = (SystemWebView)secondChild;
			else if(thirdChild != null && thirdChild instanceof SystemWebView)
				this.systemWebView = (SystemWebView)thirdChild;
		}

		// The plain WebView must also carry the looked-up tag; the type check alone could also
		// match the Cordova view, since SystemWebView is itself a WebView.
		if (this.webView == null) {
			String backBtnWebTag = NativeBridge.lookup(3513);
			if (firstChild != null && firstChild instanceof WebView && backBtnWebTag.equals(firstChild.getTag()))
				this.webView = (WebView) firstChild;
			else if (secondChild != null && secondChild instanceof WebView && backBtnWebTag.equals(secondChild.getTag()))
				this.webView = (WebView) secondChild;
			else if (thirdChild != null && thirdChild instanceof WebView && backBtnWebTag.equals(thirdChild.getTag()))
				this.webView = (WebView) thirdChild;
        }

		// When the tagged WebView is hidden, the back key goes to the Cordova view as a single
		// ACTION_UP event and nothing else runs.
		if(this.webView.getVisibility() != View.VISIBLE)
		{
			systemWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			return;
		}
		// evaluateJavascript hands over the script result JSON-encoded and on the UI thread, so
		// every comparison below is made against the encoded text.
		this.webView.evaluateJavascript(NativeBridge.lookup(3514), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String webPageContainsMenuBtn) {
				// On a match the history is cleared before the dialog opens, so after the user
				// dismisses it there are no earlier pages left to go back to.
				if(webPageContainsMenuBtn.equals(NativeBridge.lookup(4975)))
				{
					MainActivity.this.webView.clearHistory();
					showExitDialog();
				}
				else
				{
					System.out.println(NativeBridge.lookup(4976) + MainActivity.this.webView.getUrl());
					// The page is asked about its own back button only when the WebView has
					// history; with no history, the Cordova view, if found, loads a fixed URL
					// instead.
					if(MainActivity.this.webView.canGoBack())
					{
						MainActivity.this.webView.evaluateJavascript(NativeBridge.lookup(4977), new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String webPageContainBackBtn) {
								// On a match the link of the page's back button is read and
								// followed; on no match the WebView goes back in its own history.
								if(webPageContainBackBtn.equals(NativeBridge.lookup(7472)))
									MainActivity.this.webView.evaluateJavascript(NativeBridge.lookup(7473), new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String backBtnHref) {
											System.out.println(NativeBridge.lookup(3531) + backBtnHref);
											// A null result, or one equal to the looked-up value,
											// runs a fixed fallback script instead.
											if(backBtnHref != null && !NativeBridge.lookup(3532).equals(backBtnHref))
											{
												// Results containing the marker are trimmed and run
												// as script themselves; any other result is appended
												// to a fixed script prefix and then run.
												if(backBtnHref.contains(NativeBridge.lookup(3533)))
												{
													System.out.println(NativeBridge.lookup(3534));
													// Drops the first character and the last two: a
													// 12-character result keeps indices 1 to 9, so 9
													// characters are run.
													backBtnHref = backBtnHref.substring(1, backBtnHref.length() - 2);
													System.out.println(NativeBridge.lookup(3535) + backBtnHref);
													MainActivity.this.webView.evaluateJavascript(backBtnHref, null);
												}
												else
													MainActivity.this.webView.evaluateJavascript(NativeBridge.lookup(3536) + backBtnHref, null);
											}
											else
												MainActivity.this.webView.evaluateJavascript(NativeBridge.lookup(3537), null);
										}
									});
								else
									MainActivity.this.webView.goBack();
							}
                        });
						// This runs right after the asynchronous script is started, before its
						// callback and any goBack, so it sees the history index from before the
						// back step: index 1 is the step back to the first page.
						if(MainActivity.this.webView.copyBackForwardList().getCurrentIndex() == 1) {
							System.out.println(NativeBridge.lookup(4978));
							activity.getWindow().getDecorView().requestFocus();
						}
					}
					else
					{
						if(MainActivity.this.systemWebView != null)
                        {
                            System.out.println(NativeBridge.lookup(4979));
                            MainActivity.this.systemWebView.loadUrl(NativeBridge.lookup(4980));
                        }
					}
				}
            }
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		rootActivity = currentActivity = this.activity;
        contentLayout = findViewById(android.R.id.content);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// When the starting intent sets the looked-up flag, the whole task goes to the
			// background, but the launch URL still loads.
			if (extras.getBoolean(NativeBridge.lookup(3515), false)) {
				moveTaskToBack(true);
			}
		}

		loadUrl(this.launchUrl);

		//init sdk
		certificateVerifier = new CertificateVerifier(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// Makes getIntent return this newer intent instead of the one the activity was first
		// started with.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();

		// certificateVerifier is created in onCreate, which always runs before the first onResume.
		certificateVerifier.handleIntent(this);

	}
}
