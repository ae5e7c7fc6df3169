/*
 * Wraps a single horizontal ProgressDialog for download progress. showDialog builds and shows it
 * with a maximum and a cancel action, setProgress and completeProgress update it while it is
 * showing, and dismissDialog closes it and clears the reference so the next showDialog builds a
 * fresh one.
 */
package com.ralsalor.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.ralsalor.fileutils.FileUtils;

import app.bridge2.NativeBridge;

public class ProgressHelper {

  private ProgressDialog dialog;
  /**
   * Text shown by completeProgress, loaded when the dialog is shown.
   */
  private String message;

  public boolean dismissDialog() {
    if (isShowing()) {
      dialog.dismiss();
      dialog = null;
      return true;
    }
    return false;
  }

  public boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  /**
   * Returns false without changes when a dialog is already showing; returns true even if show
   * throws, since that exception is only printed.
   */
  public boolean showDialog(Context context, final Runnable cancelAction, final int max) {
    if (isShowing())
      return false;

    message = FileUtils.getStringResource(NativeBridge.get(8277), context);
    // Falls back to another looked-up text when the resource lookup returns one particular value.
    if (message.equals(NativeBridge.get(8278)))
      message = NativeBridge.get(8279);

    dialog = new ProgressDialog(context);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setMessage(FileUtils.getStringResource(NativeBridge.get(8280), context));
    dialog.setIndeterminate(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMax(max);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      dialog.setProgressNumberFormat(FileUtils.getStringResource(NativeBridge.get(8281), context));

    // Cancelling dismisses the dialog and runs cancelAction but leaves the field set; isShowing
    // then reports false.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        cancelAction.run();
      }
    });

    try {
      dialog.show();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return true;
  }

  public void completeProgress() {
    if (isShowing()) {
      dialog.setProgress(dialog.getMax());
      dialog.setMessage(message);
    }
  }

  /**
   * Returns false and does nothing when no dialog is showing.
   */
  public boolean setProgress(int progress) {
    if (isShowing()) {
      dialog.setProgress(progress);
      return true;
    } else
      return false;
  }
}
