package com.brilatia;

/**
 * Runs on the UI thread. POST sends param as the body in the platform default charset, and GET
 * ignores param.
 */
class LoadUrlTask implements Runnable {
    final UrlLoadTask owner;

    LoadUrlTask(UrlLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        UrlLoadTask urlLoadTask = this.owner;
        if (urlLoadTask.isPost) {
            urlLoadTask.targetView.postUrl(urlLoadTask.url, urlLoadTask.param.getBytes());
        } else {
            urlLoadTask.targetView.loadUrl(urlLoadTask.url);
        }
    }
}
