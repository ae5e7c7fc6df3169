/*
 * Cordova plugin that shows a local PDF in a full-screen dialog and reports user events back to
 * JavaScript. execute runs each action on the UI thread. One action name parses the options and
 * builds the dialog: a header with back button, next button and title, with the PDF view below it.
 * Another action name stores its callback as ionicCallback, so that later next-button, page-touch
 * and link events are sent through it with keepCallback set. The dialog, the PDF view and the
 * option fields are shared across calls. A new show replaces any open dialog, and closeDialog
 * recycles the view and dismisses the dialog. Events reach JavaScript only after the registering
 * action has run.
 */
package com.ibm.pdfviewer;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * This class receives actions from cordova and interacts with the pdf viewer
 * module package.
 */
public class PDFViewer extends CordovaPlugin {
    private final String tag = NativeBridge.lookup(4030);

    /**
     * The dialog on screen. It is null before the first show and after closeDialog, and it is only
     * assigned inside runnables that run on the UI thread.
     */
    private FullScreenDialog dialog;
    private CallbackContext callbackContext;
    /**
     * Callback saved by the registration action, and the only channel for next, page-touch and
     * link events. While it is null, sendJsonResult just hands the event to logMessage.
     */
    private ActionCallback ionicCallback;
    /**
     * PDF view inside the current dialog. It is recycled when the dialog is replaced or closed.
     */
    private PDFView pdfView;
    /**
     * Display options start from lookup strings. parseOptions overwrites one only when its key is
     * present, so a value set by one show carries over into later shows that omit that key.
     */
    private String filePath = NativeBridge.lookup(4031);
    private String textColor = NativeBridge.lookup(4032);
    private String backgroundColor = NativeBridge.lookup(4033);
    private String titleText = NativeBridge.lookup(4034);
    private String footerText = NativeBridge.lookup(4032);
    private Boolean showPrint = false;
    private Boolean showShare = false;
    private Boolean enableNextButton = true;
    private Boolean enableSwipe = true;
    /**
     * True for 500 ms after a page touch is reported. Further touches in that window are dropped.
     */
    private volatile Boolean tapLocked = false;


    /**
     * Opens and displays a PDF file
     * 
     * @param filename - The local PDF file name
     *
     * @throws JSONException - If there is a problem with the json format passed
     *         into the method
     */
    private String showPdf(final String filename, final JSONObject settings) throws JSONException {
        // Options are parsed before any UI work. A malformed setting therefore throws
        // JSONException out of showPdf, which execute answers with JSON_EXCEPTION.
        parseOptions(settings);

        // Builds and shows the dialog. Views must be created on the UI thread.
        Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                // A second show request replaces the open dialog, releasing its PDF view, instead of
                // stacking another one over it.
                if (dialog != null) {
                    if (pdfView != null) {
                        pdfView.recycle();
                    }
                    dialog.dismiss();
                }

                dialog = new FullScreenDialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);

                // Must come before setContentView below, because the platform rejects window
                // features once content has been set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Although the dialog is cancelable, FullScreenDialog overrides the back key and
                // routes it to closeDialog.
                dialog.setCancelable(true);

                // With the plugin attached, the hardware back key goes through closeDialog, which
                // also recycles the PDF view.
                dialog.setPdfViewer(getPlugin());

                RelativeLayout layout = new RelativeLayout(cordova.getActivity());

                // Color.parseColor throws IllegalArgumentException if backgroundColor cannot be
                // parsed.
                layout.setBackgroundColor(Color.parseColor(backgroundColor));

                // Header bar: full width and 44 dp tall, with 2 dp padding on every side.
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));

                layout.setLayoutParams(layoutParam);

                layout.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
                layout.setHorizontalGravity(Gravity.LEFT);
                layout.setVerticalGravity(Gravity.TOP);

                // Vertical stack. The header is added first and the PDF container second, so the
                // header sits on top.
                LinearLayout mainLayout = new LinearLayout(cordova.getActivity());

                mainLayout.setOrientation(LinearLayout.VERTICAL);

                // IDs 5 and 6 are given to the back and next buttons; the title is passed 7 but
                // createTitleView does not set it, and the PDF view takes ID 7 below.
                layout.addView(createBackButton(5));
                // Right-aligned. It is hidden and disabled when enableNextButton is false.
                layout.addView(createNextButton(6));
                // Centred in the header.
                layout.addView(createTitleView(7));

                mainLayout.addView(layout);

                // Add PDF view container to the full screen dialog
                pdfView = new PDFView(cordova.getActivity(), null);
                // This colour shows around the pages and in the gaps set by spacing(5).
                pdfView.setBackgroundColor(Color.DKGRAY);
                // Adjust the path before opening the file
                String localPath = filename.replace(NativeBridge.lookup(552), NativeBridge.lookup(553));
                File pdfFile = new File(localPath);
                // Rendering starts at page index 0. Listeners, spacing and the link handler are
                // all configured on the chain before load() starts loading.
                pdfView.fromFile(pdfFile).defaultPage(0)
                .onLoad(new OnLoadCompleteListener() {

                    @Override
                    public void loadComplete(int nbPages) {
                        // The page count is only logged. Nothing reaches the JavaScript callback
                        // when loading completes.
                        String nbpagesString = NativeBridge.lookup(7167) + nbPages;
                        LOG.i(NativeBridge.lookup(7168), nbpagesString);

                    }
                }).onError(new OnErrorListener() {

                    @Override
                    public void onError(Throwable t) {
                        // Load failures are also only logged. If getMessage() returns null, the
                        // concatenation yields the text "null".
                        String throwableString = NativeBridge.lookup(7221) + t.getMessage();
                        LOG.i(NativeBridge.lookup(7222), throwableString);
                    }
                }).onPageScroll(new OnPageScrollListener() {
                    // Scroll callbacks arrive continuously. onPageTouched's 500 ms lock therefore
                    // limits them to about one touch event per half second.
                    @Override
                    public void onPageScrolled(int page, float positionOffset) {
                        // A page scroll is treated as a touch on the page.
                        onPageTouched(null);
                    }
                }).spacing(5).linkHandler(new LinkClickListener(pdfView, getPlugin()))
                        .load();

                // The view fills its container, which takes the space below the header.
                pdfView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                pdfView.setId(7);

                RelativeLayout pdfContainer = new RelativeLayout(cordova.getActivity());
                pdfContainer.addView(pdfView);

                mainLayout.addView(pdfContainer);

                // Starts from the dialog window's current attributes and widens them to full
                // screen in both directions.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                lp.copyFrom(dialog.getWindow().getAttributes());

                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                dialog.setContentView(mainLayout);
                dialog.show();
                dialog.getWindow().setAttributes(lp);

            }
        };

        // execute already calls this on the UI thread. In that case runOnUiThread runs the
        // runnable at once, so the dialog is built before showPdf returns.
        cordova.getActivity().runOnUiThread(showDialog);
		// execute ignores the returned string.
		return NativeBridge.lookup(4035);
    }

    /**
     * Each option is applied only when its key is present. getString coerces non-string JSON
     * values to text. A Boolean option becomes true only when its lowercased string equals the
     * shared comparison string, and any other value sets it to false.
     */
    private void parseOptions(JSONObject opt) throws JSONException {
        if (opt.has(NativeBridge.lookup(4036))) {
            this.backgroundColor = opt.getString(NativeBridge.lookup(4036));
        }

        if (opt.has(NativeBridge.lookup(4037))) {
            this.titleText = opt.getString(NativeBridge.lookup(4037));
        }

        if (opt.has(NativeBridge.lookup(4038))) {
            this.footerText = opt.getString(NativeBridge.lookup(4038));
        }

        if (opt.has(NativeBridge.lookup(4039))) {
            this.filePath = opt.getString(NativeBridge.lookup(4039));
        }

        if (opt.has(NativeBridge.lookup(4040))) {
            this.textColor = opt.getString(NativeBridge.lookup(4040));
        }

        if (opt.has(NativeBridge.lookup(4041))) {
            this.showPrint = (opt.getString(NativeBridge.lookup(4041)).toLowerCase().equals(NativeBridge.lookup(4042)))
                    ? true
                    : false;
        }

        if (opt.has(NativeBridge.lookup(4043))) {
            this.showShare = (opt.getString(NativeBridge.lookup(4043)).toLowerCase()
                    .equals(NativeBridge.lookup(4042))) ? true : false;
        }

        if (opt.has(NativeBridge.lookup(4044))) {
            this.enableNextButton = (opt.getString(NativeBridge.lookup(4044)).toLowerCase()
                    .equals(NativeBridge.lookup(4042))) ? true : false;
        }

        if (opt.has(NativeBridge.lookup(4045))) {
            this.enableSwipe = (opt.getString(NativeBridge.lookup(4045)).toLowerCase()
                    .equals(NativeBridge.lookup(4042))) ? true : false;
        }

    }

    /**
     * Builds the header title from titleText. The id argument is not applied to the view.
     */
    private View createTitleView(int id) {
        TextView title = new TextView(cordova.getActivity());
        title.setText(titleText);

        // CENTER_VERTICAL
        title.setGravity(Gravity.CENTER_VERTICAL);

        // The single-argument setTextSize uses scaled pixels, so this is 20 sp.
        title.setTextSize(20);

        // The colour is set only when textColor differs from its default string, so the default
        // keeps the platform text colour. The same rule tints both buttons.
        if (!textColor.equals(NativeBridge.lookup(4032))) {
            title.setTextColor(Color.parseColor(textColor));
        }

        title.setPadding(dpToPx(10), 0, dpToPx(10), 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        title.setLayoutParams(lp);

        // setBackground exists from API 16. Older releases fall back to the deprecated
        // setBackgroundDrawable; both clear the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            title.setBackground(null);
        } else {
            title.setBackgroundDrawable(null);
        }

        title.setContentDescription(NativeBridge.lookup(4047));

        return title;
    }

    /**
     * Sends a string result to the original calling back function as saved when
     * the original action was executed Sends result and marks callback function
     * as these are long running processes in the background and will continue
     * to signal status until instructed otherwise
     * 
     * @param msg - The message to send back
     * @param status - The result status
     *           
     *           
     */
    private void sendStringResult(ActionCallback cbc, PluginResult.Status status, String msg,
            boolean keepCallBack) {
        // Any exception from building or sending the result is caught and passed to logMessage, so
        // callers never see it.
        try {
            // With no callback, the message goes only to logMessage, with a prefix.
            if (cbc != null) {

                PluginResult result = new PluginResult(status, msg);
                result.setKeepCallback(keepCallBack);
                cbc.callbackContext.sendPluginResult(result);

                logMessage(msg);
            } else {
                logMessage(NativeBridge.lookup(4048) + msg);
            }

        } catch (Exception e) {
            logMessage(NativeBridge.lookup(4049) + e.toString());
        }
    }

    /**
     * JSON counterpart of sendStringResult, used for every event pushed to the registered
     * callback. It keeps the same catch-all behaviour.
     */
    private void sendJsonResult(ActionCallback cbc, PluginResult.Status status, JSONObject msg,
            boolean keepCallBack) {
        try {

            if (cbc != null) {

                PluginResult result = new PluginResult(status, msg);
                result.setKeepCallback(keepCallBack);
                cbc.callbackContext.sendPluginResult(result);

                logMessage(msg.toString());
            } else {
                logMessage(NativeBridge.lookup(4050) + msg.toString());
            }

        } catch (Exception e) {
            logMessage(NativeBridge.lookup(4051) + e.toString());
        }
    }

    private View createBackButton(int id) {

        // The icon is looked up by name at runtime in the app's own package. If no resource
        // matches, getIdentifier returns 0 and getDrawable throws Resources.NotFoundException.
        Resources activityRes = cordova.getActivity().getResources();

        ImageButton back = new ImageButton(cordova.getActivity());

        String packageName = cordova.getActivity().getPackageName();

        Drawable backIcon = activityRes.getDrawable(
                activityRes.getIdentifier(NativeBridge.lookup(4052), NativeBridge.lookup(4053), packageName));

        if (!textColor.equals(NativeBridge.lookup(4032))) {
            back.setColorFilter(Color.parseColor(textColor));
        }

        back.setImageDrawable(backIcon);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            back.getAdjustViewBounds();
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Pinned to the header's left edge.
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        back.setLayoutParams(lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            back.setBackground(null);
        } else {
            back.setBackgroundDrawable(null);
        }

        back.setContentDescription(NativeBridge.lookup(4055));
        back.setId(id);

        // Tapping back takes the same close path as the hardware back key.
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDialog();
            }
        });

        return back;
    }

    private View createNextButton(int id) {

        Resources activityRes = cordova.getActivity().getResources();

        ImageButton next = new ImageButton(cordova.getActivity());

        String packageName = cordova.getActivity().getPackageName();

        Drawable nextIcon = activityRes.getDrawable(
                activityRes.getIdentifier(NativeBridge.lookup(4056), NativeBridge.lookup(4057), packageName));

        if (!textColor.equals(NativeBridge.lookup(4032)))
            next.setColorFilter(Color.parseColor(textColor));

        next.setImageDrawable(nextIcon);
        next.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            next.getAdjustViewBounds();
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Pinned to the header's right edge.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        next.setLayoutParams(lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            next.setBackground(null);
        } else {
            next.setBackgroundDrawable(null);
        }

        // INVISIBLE rather than GONE: a disabled button keeps its space in the header but cannot
        // be tapped.
        if (enableNextButton == false) {
            next.setVisibility(View.INVISIBLE);
            next.setEnabled(false);
        } else {
            next.setVisibility(View.VISIBLE);
            next.setEnabled(true);
        }

        next.setContentDescription(NativeBridge.lookup(4059));
        next.setId(id);

        // The plugin does not change the page itself. It only sends a next event, and the
        // JavaScript side decides what to do.
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNextPressed();
            }
        });

        return next;
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates. For example, 44 dp
     * at density 2.625 gives 115.5, which becomes 115 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, cordova.getActivity()
                .getResources().getDisplayMetrics());
    }

    /**
     * Sends a single-field event through ionicCallback with keepCallback set, so the callback
     * stays open for later events.
     */
    public void onNextPressed() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(NativeBridge.lookup(4060), NativeBridge.lookup(4061));
            sendJsonResult(ionicCallback, PluginResult.Status.OK, obj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The event argument is not read, so the null passed by the scroll listener works the same as
     * a real touch. Example: touches at 0 ms and 300 ms send only one event; the lock clears at
     * 500 ms, and a touch at 600 ms sends again.
     */
    public void onPageTouched(MotionEvent event) {
        // The lock is set and cleared from different threads (UI and Timer), so it is volatile.
        if (tapLocked) {
            return;
        }

        // Set a time delay here so as to not have multiple clicks
        Timer delay = new Timer();

        // A new Timer is created for each accepted touch. Its task clears the lock on the timer's
        // thread 500 ms later.
        delay.schedule(new TimerTask() {

            @Override
            public void run() {
                tapLocked = false;
            }
        }, 500);

        tapLocked = true;

        JSONObject obj = new JSONObject();
        try {
            obj.put(NativeBridge.lookup(4062), NativeBridge.lookup(4063));
            sendJsonResult(ionicCallback, PluginResult.Status.OK, obj, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and cleans up the pdf view and dialog
     * 
     */
    public void closeDialog() {
        // Posted to the UI thread, so view listeners and the dialog's back key can all call it.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // With no PDF view, only the dialog is dismissed.
                if (pdfView == null) {
                    if (dialog != null) {
                        dialog.dismiss();
                        // Clearing the reference lets the next showPdf build a fresh dialog
                        // without dismissing anything first.
                        dialog = null;
                    }

                    return;
                }

                // The view is recycled before the dialog is dismissed, which releases its rendered
                // pages.
                pdfView.recycle();
                pdfView.removeAllViews();

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    /**
     * Always returns true, so Cordova never reports an unknown action on its own. Unknown names
     * are answered later with INVALID_ACTION.
     */
    @Override
    public boolean execute(final String action, final JSONArray args,
            final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;

        // The work is posted to the UI thread, so execute returns before the action is handled.
        // Replies arrive through the callback.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String actionsString = NativeBridge.lookup(130);
                // Each call wraps its own context. Only the registration action keeps the wrapper
                // for later events.
                ActionCallback cbc = new ActionCallback(action, args, callbackContext);

                try {
                    // The show action expects args[0] to be the file path and args[1] a settings
                    // object. If either is missing, JSONException leads to a JSON_EXCEPTION reply.
                    if (action.equals(NativeBridge.lookup(131))) {   
                    // Get the local PDF path
                    String file = args.getString(0);
                    // Get the settings from passed from JS that determine options
                    // for the view
                    JSONObject settings = args.getJSONObject(1);
                    showPdf(file, settings);
                } else if (action.equals(NativeBridge.lookup(132)))  {
                    // Replaces any earlier registration, so only the most recent JavaScript
                    // listener receives events.
                    ionicCallback = cbc;
                } else {

                    // Any other action name falls into the generic catch and is answered with
                    // INVALID_ACTION.
                    throw new Exception(NativeBridge.lookup(133));
                }
                // Both actions reply with the same string and keep the callback open. The
                // registered callback can therefore go on receiving events after this reply.
                sendStringResult(cbc, PluginResult.Status.OK, actionsString, true);

            } catch (JSONException jse) {
                    jse.printStackTrace();
                    // Failures reply with the same string as success, distinguished only by the
                    // status.
                    sendStringResult(cbc, PluginResult.Status.JSON_EXCEPTION, actionsString, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendStringResult(cbc, PluginResult.Status.INVALID_ACTION, actionsString, true);
                }
            }
        });

        return true;
    }
    
    /**
     * Called by LinkClickListener with a non-empty URI. It sends a two-field event, a type marker
     * and the URL, and leaves opening the link to JavaScript.
     */
    public void onLinkClicked(String url)
    {
    	 JSONObject obj = new JSONObject();
         try {
             obj.put(NativeBridge.lookup(4064), NativeBridge.lookup(4065));
             obj.put(NativeBridge.lookup(4066), url);
             sendJsonResult(ionicCallback, PluginResult.Status.OK, obj, true);
         } catch (JSONException e) {
             e.printStackTrace();
         }
    }

    /**
     * Simple class to couple together the original arguments to the action
     * along with the callback context for that action
     * 
     */
    public class ActionCallback {
        public String action;
        public JSONArray data;
        public CallbackContext callbackContext;

        public ActionCallback(String action, JSONArray data, CallbackContext callbackContext) {
            this.action = action;
            this.data = data;
            this.callbackContext = callbackContext;
        }
    }

    private void logMessage(String msg) {
    }
    
    /**
     * Anonymous listeners and runnables use this to pass the plugin itself, because inside them
     * "this" refers to the anonymous object.
     */
    private PDFViewer getPlugin()
    {
    	return this;
    }
}
