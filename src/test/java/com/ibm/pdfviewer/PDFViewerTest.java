package com.ibm.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.ccbapp.PluginHarness;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    private PluginHarness app;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        app = PluginHarness.start();
        // PDFBox writes a fresh two-page file into the cache dir for each test.
        pdf = new File(app.activity.getCacheDir(), "two-pages.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
    }

    /** The show job stops at the back icon, looked up by a hidden drawable name (PDFViewer:330-331). */
    @Test
    public void showStopsAtTheHiddenIconName() throws Exception {
        JSONObject options = new JSONObject().put(NativeBridge.lookup(4036), "#000000")
                .put(NativeBridge.lookup(4040), "#FFFFFF");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The failure shows only as a printed stack trace, so stderr is captured. It is restored
        // in finally so later output does not land in the buffer.
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        PluginResult result;
        try {
            result = app.await(app.exec("PDFViewer", NativeBridge.lookup(131),
                    new JSONArray().put(pdf.getPath()).put(options).toString()));
        } finally {
            System.setErr(stderr);
        }
        // When the job throws, it answers INVALID_ACTION rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
        assertTrue(err.toString().contains("NotFoundException"));
        assertTrue(err.toString().contains("PDFViewer.createBackButton"));
    }

    @Test
    public void channelGetsPageTouchesAndLinks() throws Exception {
        // The channel stays open, and each await on it takes the next message sent to it.
        String channel = app.exec("PDFViewer", NativeBridge.lookup(132), "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), app.await(channel).getStatus());
        PDFViewer plugin = (PDFViewer) app.pluginManager.getPlugin("PDFViewer");
        PDFView view = new PDFView(app.activity, null);
        List<Integer> pages = new ArrayList<>();
        // wired as showPdf wires it: a page scroll is a touch
        view.fromFile(pdf).onPageScroll((page, offset) -> {
            pages.add(page);
            plugin.onPageTouched(null);
        }).load();
        LinkClickListener links = new LinkClickListener(view, plugin);

        // A link with no uri is a page jump. It scrolls to page 1, and that scroll reports one
        // touch.
        links.handleLinkEvent(new LinkTapEvent(new PdfDocument.Link(1, null)));
        assertEquals("[1]", pages.toString());
        assertEquals(NativeBridge.lookup(4063),
                new JSONObject(app.await(channel).getMessage()).getString(NativeBridge.lookup(4062)));
        plugin.onPageTouched(null); // within 500 ms: dropped

        // A link with a uri is sent as a link message and leaves the page where it is, so the list
        // stays [1].
        links.handleLinkEvent(new LinkTapEvent(new PdfDocument.Link(1, "https://example.org/terms")));
        JSONObject link = new JSONObject(app.await(channel).getMessage());
        assertEquals(NativeBridge.lookup(4065), link.getString(NativeBridge.lookup(4064)));
        assertEquals("https://example.org/terms", link.getString(NativeBridge.lookup(4066)));
        assertEquals("[1]", pages.toString());
    }

    @Test
    public void badCallsAnswerTheirErrors() {
        // Without the options object, the show job answers JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), app.await(app.exec("PDFViewer",
                NativeBridge.lookup(131), new JSONArray().put(pdf.getPath()).toString())).getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                app.await(app.exec("PDFViewer", "unknown", "[]")).getStatus());
    }
}
