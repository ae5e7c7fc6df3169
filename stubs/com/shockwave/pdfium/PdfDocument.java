/*
 * Stand-in for the PDF view library's native binding (pdfium-android) com.shockwave.pdfium.PdfDocument:
 * only its Link, a link's target page or URI.
 */
package com.shockwave.pdfium;

public class PdfDocument {
    public static class Link {
        private final Integer destPageIdx;
        private final String uri;

        public Link(Integer destPageIdx, String uri) {
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
