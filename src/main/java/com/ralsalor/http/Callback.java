package com.ralsalor.http;

import com.ralsalor.net.ResponseCallback;

/**
 * The SDK's request callback: the ResponseCallback contract, one success or failure per request.
 */
public interface Callback extends ResponseCallback {
}
