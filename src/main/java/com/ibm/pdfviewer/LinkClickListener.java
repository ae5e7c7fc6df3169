package com.ibm.pdfviewer;

import com.github.barteksc.pdfviewer.e_2;
import com.github.barteksc.pdfviewer.j.b_2;
import com.github.barteksc.pdfviewer.l.a;

/**
 * Sends external links to JavaScript and handles links to pages inside the document by jumping
 * there.
 */
public class LinkClickListener
	implements b_2
{
	
	private e_2 pdfView = null;
	
	private PDFViewer pdfViewer = null;
	
	public LinkClickListener(e_2 view, PDFViewer viewer)
	{
		pdfView = view;
		pdfViewer = viewer;
	}

	@Override
	public void a(a event) 
	{	
		final String uri = event.a().c();
		Integer page = event.a().b();
		
		// A non-empty URI wins over a page target; a link with neither is ignored.
		if (uri != null && !uri.isEmpty())
		{
			pdfViewer.onLinkClicked(uri);
		} 
		else if (page != null )
		{
			pdfView.C(page);
		}
		
	}

}
