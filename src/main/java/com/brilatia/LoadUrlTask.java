/*
 * Loads the UrlLoadTask's URL on the UI thread: a POST with param's default-charset bytes as the
 * body, or a plain load otherwise.
 */
package com.brilatia;

class LoadUrlTask implements Runnable {
    final UrlLoadTask owner;

    LoadUrlTask(UrlLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        if (this.owner.isPost) {
            this.owner.targetView.postUrl(this.owner.url, this.owner.param.getBytes());
        } else {
            this.owner.targetView.loadUrl(this.owner.url);
        }
    }
}
