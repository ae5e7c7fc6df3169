/*
 * Runs one ServerRequest on whatever thread executes it. It adds device headers, builds a client
 * with this request's timeout, runs the call and hands the wrapped HttpResponse back to the
 * request. Failures are reported to the request's listener as RequestFailure objects instead of
 * being thrown. On every outcome, the finally block notifies the options' lock object so that a
 * thread waiting for the result can carry on.
 */
package com.ralsalor.net;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import app.bridge2.NativeBridge;

class RequestTask implements Runnable {
    private static final ClientLogger    logger = ClientLogger.getInstance(NativeBridge.getString(432));
    ServerRequest request;

    protected RequestTask(ServerRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        ClientLogger.enter(RequestTask.class.getSimpleName(), NativeBridge.getString(433));
        try{
            logger.logDebug(NativeBridge.getString(434) + request.getRequest().url().toString());

            Request okrequest = DeviceHeaderHelper.addDeviceInfo(request.getRequest());
            OkHttpClient httpClient = SecureHttpClient.get().getClient();
            // newBuilder starts from the shared client's settings, so the timeouts set here apply
            // only to this call and the shared client is left unchanged. One option value, in
            // milliseconds, sets the read, connect and write timeouts; for example, 30000 gives
            // each a 30-second limit.
            OkHttpClient.Builder builder = httpClient.newBuilder();
            builder.readTimeout(request.getOptions().getTimeout(), TimeUnit.MILLISECONDS);
            builder.connectTimeout(request.getOptions().getTimeout(), TimeUnit.MILLISECONDS);
            builder.writeTimeout(request.getOptions().getTimeout(), TimeUnit.MILLISECONDS);
            OkHttpClient localHttpClient = builder.build();
            // execute() blocks the running thread until a response arrives or a timeout fires.
            Response okresponse = localHttpClient.newCall(okrequest).execute();

            HttpResponse response = new HttpResponse(okresponse);
            response.setSource(request.getOptions());
            // If onResponse throws an exception, the generic branch below catches it and reports
            // it as UNEXPECTED_ERROR.
            request.onResponse(response);
        } catch (SocketTimeoutException e) {
            // A timeout is reported as a RequestFailure through onFailure; the early return skips the closing entry log but the finally block still runs.
            request.getListener().onFailure(new RequestFailure(ErrorCode.REQUEST_TIMEOUT, ErrorCode.REQUEST_TIMEOUT.getDescription(), request.getOptions()));
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(439));
            return;
        } catch (IllegalArgumentException e) {
            request.getListener().onFailure(new RequestFailure(ErrorCode.ILLEGAL_ARGUMENT_EXCEPTION, ErrorCode.ILLEGAL_ARGUMENT_EXCEPTION.getDescription() + NativeBridge.getString(437) +e.getMessage(), request.getOptions()));
        } catch (ConnectException e) {
            // This branch must come before the generic Exception catch; otherwise connection
            // failures would be reported without the extra suffix text.
            e.printStackTrace();
            request.getListener().onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, e.toString() + NativeBridge.getString(436), request.getOptions()));
        } catch (Exception e) {
            e.printStackTrace();
            request.getListener().onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, e.toString(), request.getOptions()));
            // Each exit path logs its own label, so the log shows which branch ended the run.
            ClientLogger.exit(getClass().getSimpleName(), NativeBridge.getString(435));
            return;
        }
        finally {
            // Wake up any thread waiting on this request's lock object
            if (request.getOptions() != null && request.getOptions().getLock() != null) {
                // notifyAll may only be called while holding the object's monitor, which is why
                // the synchronized block is needed. Requests with no options or no lock skip this
                // step.
                synchronized (request.getOptions().getLock()) {
                    request.getOptions().getLock().notifyAll();
                }
            }
        }
        // Reached only after success, after an illegal-argument failure and after a connection
        // failure, because the timeout and generic branches return early.
        ClientLogger.exit(RequestTask.class.getSimpleName(), NativeBridge.getString(438));
    }
}
