/*
 * Stand-in for the push client SDK's messaging service base class (the SDK can't be had here):
 * a plain FirebaseMessagingService that adds nothing.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MFPPushIntentService extends FirebaseMessagingService {
}
