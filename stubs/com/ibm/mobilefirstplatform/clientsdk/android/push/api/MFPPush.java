/*
 * Stand-in for the push client SDK's push client class (the SDK can't be had here): only its
 * class name is used.
 */
package com.ibm.mobilefirstplatform.clientsdk.android.push.api;

public class MFPPush {
}
