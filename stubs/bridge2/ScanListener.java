/*
 * Stand-in for the runtime-protection library's listener type: it is handed each callback result.
 */
package bridge2;

import app.bridge2.ParamBag;

public interface ScanListener {
    void onResult(ParamBag data);
}
