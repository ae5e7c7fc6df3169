/*
 * Full-screen dialog whose back key hands closing to the attached PDFViewer when one is set, and
 * otherwise simply dismisses the dialog itself.
 */
package com.ibm.pdfviewer;

import android.app.Dialog;
import android.content.Context;

public class FullScreenDialog extends Dialog {

    PDFViewer pdfViewer = null;
    
	public FullScreenDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onBackPressed() {

	    if (pdfViewer == null)
	    {
	        this.dismiss();
	    }
	    else
	    {
	        pdfViewer.closeDialog();
	    }
	}
	
	public void setPdfViewer(PDFViewer viewer)
	{
	    pdfViewer = viewer;
	}
}
