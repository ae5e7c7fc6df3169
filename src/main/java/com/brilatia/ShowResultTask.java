/*
 * Reports the failed connection check for the UrlLoadTask's plugin call, on the UI thread.
 */
package com.brilatia;

class ShowResultTask implements Runnable {
    final UrlLoadTask owner;

    ShowResultTask(UrlLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.host.reportConnectionFailure(this.owner.callback);
    }
}
