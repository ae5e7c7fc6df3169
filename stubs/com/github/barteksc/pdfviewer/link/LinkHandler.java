/* Stand-in for the PDF view library's link handler type of the same name (android-pdf-viewer). */
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public interface LinkHandler {
    void handleLinkEvent(LinkTapEvent event);
}
