/*
 * An OkHttp interceptor that tags each outgoing request with a fresh UUID header and a JSON header
 * of device and app details, logs a send event, and proceeds along the chain. It then logs a
 * second event with timing, status and sizes. The configured host decides two things: whether the
 * tokens are added, and, through classifyUrl, which prefix the event names get. The payload built
 * before the call is reused after it, so the send timestamp stored there is the base for latency.
 * JSON failures are swallowed and don't stop the request.
 */
package com.ralsalor.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.common.security.SecurityManager;
import com.ralsalor.config.Analytics;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.auth.AuthorizationManager;

public final class RequestInfoInterceptor implements Interceptor {
    /**
     * Supplies the host that each request's url is compared against; set in the constructor.
     */
    private RalsalorSettings config;
    /**
     * Source of the device id, the package info and the app label.
     */
    private final Context context;

    private static final String TAG = null;

    static {
        NativeBridge.a(RequestInfoInterceptor.class, 68);
    }

    public RequestInfoInterceptor(RalsalorSettings config, Context context) {
        this.config = config;
        this.context = context;
    }

    /**
     * Picks one of two event-name prefixes by a substring test: a url that contains the configured
     * host anywhere, even in its path or query, gets the first prefix, and every other url gets
     * the second.
     */
    private String classifyUrl(String url) {
        String methodName = NativeBridge.a(440);
        ClientLogger.enter(RequestInfoInterceptor.class.getSimpleName(), methodName);
        if (url.contains(config.getHost())) {
            ClientLogger.exit(RequestInfoInterceptor.class.getSimpleName(), methodName);
            return NativeBridge.a(441);
        } else {
            ClientLogger.exit(RequestInfoInterceptor.class.getSimpleName(), methodName);
            return NativeBridge.a(442);
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String timestampKey = NativeBridge.a(443);
        String methodName = NativeBridge.a(444);
        ClientLogger.enter(RequestInfoInterceptor.class.getSimpleName(), methodName);
        Request original = chain.request();
        // The url used for analytics is cut before the first occurrence of the NativeBridge.a(445)
        // text when that text is present; the request itself keeps its full url.
        String url = original.url().toString().contains(NativeBridge.a(445))? original.url().toString().substring(0, original.url().toString().indexOf(NativeBridge.a(445))) : original.url().toString();
        // A new id is generated per call and kept, with the url, in this call alone, since the
        // client's calls share one instance.
        String requestId = UUID.randomUUID().toString();
        // addHeader appends rather than replaces, so a request that already carries this header
        // ends up with two values.
        Request request = original.newBuilder().addHeader(NativeBridge.a(446), requestId).build();

        JSONObject deviceInfo = new JSONObject();

        try {
            // Fallback id that stays in place when SecurityManager throws; the error is logged and
            // the header is still built.
            String deviceId = NativeBridge.a(447);

            try {
                deviceId = SecurityManager.getInstance().getDeviceId(context);
            } catch (Exception e) {
                ClientLogger.getInstance(TAG).logErrorWithThrowable(NativeBridge.a(448), e);
            }

            deviceInfo.put(NativeBridge.a(449), deviceId);
            deviceInfo.put(NativeBridge.a(450), NativeBridge.a(451));
            deviceInfo.put(NativeBridge.a(452), AuthorizationManager.getInstance().getApplicationId());
            deviceInfo.put(NativeBridge.a(453), Build.VERSION.RELEASE);
            deviceInfo.put(NativeBridge.a(454), Build.BRAND);
            deviceInfo.put(NativeBridge.a(455), Build.MODEL);
            // The user's and the device's tokens go to the configured server alone.
            if (original.url().host().equalsIgnoreCase(config.getHost())) {
                // This test matches the host exactly, ignoring case, unlike the substring test in
                // classifyUrl, so a url that only mentions the host elsewhere gets no tokens.
                deviceInfo.put(NativeBridge.a(456), RalsalorSettings.getInstance().getToken());
                deviceInfo.put(NativeBridge.a(457), RalsalorSettings.getInstance().getDeviceToken());
            }
            try {
                // If the package lookup fails, an error is logged and the three version fields are
                // left out, while the rest of the header still goes.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                deviceInfo.put(NativeBridge.a(458), packageInfo.versionName);
                // The concatenation stores the version code as a string, not a number.
                deviceInfo.put(NativeBridge.a(459), packageInfo.versionCode + NativeBridge.a(460));
                deviceInfo.put(NativeBridge.a(461), packageInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                ClientLogger.getInstance(TAG).logErrorWithThrowable(NativeBridge.a(462), e);
            }

            String appName = getAppName(context);
            deviceInfo.put(NativeBridge.a(463), appName!=null?URLEncoder.encode(appName, NativeBridge.a(464)):appName);

        } catch (JSONException e) {
        }

        // Built after the try block, so any fields put before a JSONException still go out in the
        // header.
        request = request.newBuilder().addHeader(NativeBridge.a(465), deviceInfo.toString()).build();

        JSONObject payload = new JSONObject();
        try {
            if(request.body() != null) {
                // A length of -1 means the size is unknown, so the size field is left out rather
                // than sent as -1.
                long contentLength = request.body().contentLength();
                if (contentLength!=-1) {
                    payload.put(NativeBridge.a(466), contentLength);
                }
            }

            // Wall-clock milliseconds, stored under timestampKey and read back once the response
            // arrives.
            long sendTimeStamp = new Date().getTime();

            payload.put(NativeBridge.a(467), url);
            payload.put(NativeBridge.a(468), Analytics.Category.NETWORK.toString());
            payload.put(NativeBridge.a(469), requestId);
            payload.put(timestampKey, sendTimeStamp);
            payload.put(NativeBridge.a(470), request.method());
            // The send event carries no payload; only the completion event below gets the fields.
            Analytics.log(classifyUrl(url) + NativeBridge.a(471), null);
        } catch (JSONException e) {
        }

        // Errors from proceed reach the caller, and no completion event is logged for that call.
        final Response response = chain.proceed(request);

        long receivedTimeStamp;
        try {

            // Read back from payload; if the earlier put failed, get throws JSONException, which
            // the catch below swallows, so no completion event is logged.
            Long sentTimeStamp = (Long) payload.get(timestampKey);
            receivedTimeStamp = new Date().getTime();
            // For example, sent at 1000 and received at 1250 gives a latency of 250 ms.
            long latency = receivedTimeStamp - sentTimeStamp;

            payload.put(NativeBridge.a(472), receivedTimeStamp);
            payload.put(NativeBridge.a(473), latency);
            payload.put(NativeBridge.a(474), response.code());

            ResponseBody body = response.body();
            if(body != null) {
                long bytesReceived = body.contentLength();
                // As with the request, an unknown length (-1) is left out.
                if (bytesReceived != -1) {
                    payload.put(NativeBridge.a(475), bytesReceived);
                }
            }


            Analytics.log(classifyUrl(url) + NativeBridge.a(476), payload);
        } catch (Exception e) {
        }
        // Analytics failures above are swallowed, so the response still returns to the chain.
        ClientLogger.exit(RequestInfoInterceptor.class.getSimpleName(), methodName);
        return response;
    }

    /**
     * Looks up the ApplicationInfo of the context's own package and returns its label; if the
     * lookup fails, the value from NativeBridge.a(479) is returned instead.
     */
    public String getAppName(Context context) {
        String methodName = NativeBridge.a(477);
        ClientLogger.enter(RequestInfoInterceptor.class.getSimpleName(), methodName);
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ClientLogger.getInstance(TAG).logErrorWithThrowable(NativeBridge.a(478), e);
        }
        ClientLogger.exit(RequestInfoInterceptor.class.getSimpleName(), methodName);
        return (String) (appInfo != null?packageManager.getApplicationLabel(appInfo):NativeBridge.a(479));
    }
}
