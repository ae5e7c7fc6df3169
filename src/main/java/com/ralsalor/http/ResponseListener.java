/*
 * Receives a request's outcome as a RequestFailure or as text.
 */
package com.ralsalor.http;

public interface ResponseListener {
   void onResponse(RequestFailure response);
   void onFailure(String text);
}
