/*
 * Rebuilds an OkHttp request so the header named by NativeBridge.a(0) carries a block of Build
 * device fields, set when the header is absent and appended to it otherwise.
 */
package com.ralsalor.net;

import android.os.Build;

import okhttp3.Request;

import app.bridge2.NativeBridge;

public class DeviceHeaderHelper {

	public static Request addDeviceInfo(Request request) {

		String headerName = NativeBridge.a(0);
		// Get the existing header value.
		String header = request.header(headerName);

		// Add the extended information
		String info = NativeBridge.a(1) +
				Build.DEVICE +
				NativeBridge.a(2) +
				Build.DISPLAY +
				NativeBridge.a(2) + 
				Build.MODEL +
				NativeBridge.a(3) + 
				Build.VERSION.SDK +
				NativeBridge.a(4) + 
				Build.VERSION.RELEASE +
				NativeBridge.a(5);

		// Add String to header value
		if (header != null && header.indexOf(NativeBridge.a(1)) < 0) {
			// A value that already holds the NativeBridge.a(1) text is left as is, so calling this
			// twice on one request adds the block only once.
			header = header + NativeBridge.a(6) + info;
		}
		else if (header ==null) {
			header = info;
		}

		return request.newBuilder()
				.removeHeader(headerName)
				.addHeader(headerName, header)
				.build();
	}
}
