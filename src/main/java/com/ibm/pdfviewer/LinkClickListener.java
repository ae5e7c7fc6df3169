/*
 * Routes taps on PDF links: a non-empty URI is reported to the plugin, and otherwise a destination
 * page index makes the view jump to that page.
 */
package com.ibm.pdfviewer;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public class LinkClickListener
	implements LinkHandler
{
	
	private PDFView pdfView = null;
	
	private PDFViewer pdfViewer = null;
	
	public LinkClickListener(PDFView view, PDFViewer viewer)
	{
		pdfView = view;
		pdfViewer = viewer;
	}

	@Override
	public void handleLinkEvent(LinkTapEvent event) 
	{	
		final String uri = event.getLink().getUri();
		Integer page = event.getLink().getDestPageIdx();
		
		// A link carrying both a URI and a page index is reported as a URI, and the page is
		// ignored.
		if (uri != null && !uri.isEmpty())
		{
			pdfViewer.onLinkClicked(uri);
		} 
		else if (page != null )
		{
			pdfView.jumpTo(page);
		}
		
	}

}
