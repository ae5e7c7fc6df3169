/*
 * Stand-in for the PDF view library's com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer),
 * whose native renderer cannot load on the JVM. It draws no pages: load() opens the file with
 * Apache PDFBox and reports its page count through onLoad, or the failure through onError;
 * jumpTo moves to a page and reports the scroll. Only the members that the app calls.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PDFView extends RelativeLayout {
    private PDDocument document;
    private OnPageScrollListener onPageScrollListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page) {
        if (onPageScrollListener != null) {
            onPageScrollListener.onPageScrolled(page, 0f);
        }
    }

    public void recycle() {
        try {
            if (document != null) {
                document.close();
            }
        } catch (IOException ignored) {
        }
        document = null;
    }

    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnPageScrollListener onPageScroll;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * Ignored; the real view opens at this page.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            onPageScroll = listener;
            return this;
        }

        /**
         * Ignored, unlike the real view's gap between pages.
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator linkHandler(LinkHandler handler) {
            return this;
        }

        public void load() {
            onPageScrollListener = onPageScroll;
            // Loads and reports synchronously; the real view decodes on a background task.
            try {
                document = Loader.loadPDF(file);
            } catch (IOException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(document.getNumberOfPages());
            }
        }
    }
}
