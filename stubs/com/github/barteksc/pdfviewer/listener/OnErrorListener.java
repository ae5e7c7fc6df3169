/* Stand-in for the PDF view library's listener type of the same name (android-pdf-viewer). */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
