/*
 * Routes scan results, delivered through ScanListener.onResult, to one of two callbacks according
 * to the result's type. Eight types cast the result to their own settings class and, when its flag
 * is set, report one fixed NativeBridge string to the package callback. MALWARE_LIST gathers the
 * names of entries whose fields are all present and hands that list to the malware callback. All
 * other types are ignored.
 */
package app.scan;

import android.util.Log;

import com.brilatia.malware.MalwareListCallback;
import com.brilatia.malware.PackageCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.bridge2.DisplaySettings;
import app.bridge2.ParamBag;
import app.bridge2.ModeSettings;
import app.bridge2.NativeBridge;
import app.bridge2.ConnectionSettings;
import app.bridge2.FullscreenSettings;
import bridge2.SecuritySettings;
import bridge2.MalwareList;
import bridge2.ScanListener;
import bridge2.ProtectionSettings;
import bridge2.ScanSettings;
import app.bridge2.TimingSettings;

public class ScanResultDispatcher implements ScanListener {

    /**
     * Both callbacks are set once in the constructor and never null-checked, so each must be
     * non-null before a matching result arrives.
     */
    private final PackageCallback promonCallback;
    private final MalwareListCallback malwareCallback;
    public ScanResultDispatcher(final PackageCallback onPromonScannedCallback,
                                final MalwareListCallback onMalwareScannedCallback) {

        // Bind the PackageCallback implementation
        promonCallback = onPromonScannedCallback;
        // Bind the MalwareListCallback implementation
        malwareCallback = onMalwareScannedCallback;
    }

    @Override
    public void onResult(ParamBag callbackData) {

        // Each cast relies on getType matching the result's runtime class; a mismatch throws
        // ClassCastException.
        switch (callbackData.getType()) {
            // ----------------------------------------------------------------- [PROMON PACKAGES]
            case DISPLAY:
                // A result reports at most one string, and every enabled result produces its own
                // call, so repeats reach the callback each time.
                if (((DisplaySettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2537));

                }
                break;
            case SCAN:
                if (((ScanSettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2536));
                }
                break;
            case PROTECTION:
                if (((ProtectionSettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2535));
                }
                break;
            case CONNECTION:
                if (((ConnectionSettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2534));
                }
                break;
            case SECURITY:
                if (((SecuritySettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2533));
                }
                break;
            case FULLSCREEN:
                if (((FullscreenSettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2532));
                }
                break;
            case MODE:
                if (((ModeSettings)(callbackData)).isEnabled()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2531));
                }
                break;
            case TIMING:
                // TIMING is the one case gated on isVisible instead of isEnabled.
                if (((TimingSettings)(callbackData)).isVisible()) {
                    promonCallback.onPackageScanned(NativeBridge.getString(2530));
                }
                break;

            // --------------------------------------------------------------------- [MALWARE LIST]
            case MALWARE_LIST:
                // Example: with three entries where entry 1 has no hash, the list holds the names
                // of entries 0 and 2. If no entry is complete, the callback still runs, with an
                // empty list.
                final MalwareList malware = (MalwareList)callbackData;

                // Names of the reported malware entries, in reported order
                final List<String> malwareList = new ArrayList<>();

                // An entry missing any field makes requireNonNull throw NullPointerException, which
                // is caught below, so that entry is left out and the callback still runs.
                for (int k = 0; k < malware.size(); k++) {
                    // Add to the list of malware once every field of the entry is present
                    try {
                        Objects.requireNonNull(malware.getName(k));
                        Objects.requireNonNull(malware.getVersion(k));
                        Objects.requireNonNull(malware.getHash(k));
                        Objects.requireNonNull(malware.getPackageName(k));
                        Objects.requireNonNull(malware.getLabel(k));
                        malwareList.add(malware.getName(k));
                    } catch (IndexOutOfBoundsException | NullPointerException ex) {
                        // requireNonNull without a message throws with a null message, so
                        // String.valueOf turns it into the text "null" for the log call.
                        Log.e(NativeBridge.getString(2529), String.valueOf(ex.getMessage()));
                    }
                }

                // Hand the collected names to the malware callback
                malwareCallback.onMalwareListReady(malwareList);
                break;
            // Other result types reach neither callback.
            default:
                break;
        }
    }
}
