package app.scan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.DisplaySettings;
import app.bridge2.TimingSettings;
import bridge2.MalwareList;

@RunWith(RobolectricTestRunner.class) // Log.e, for an entry left out
public class ScanResultDispatcherTest {
    @Test
    public void eachSetFlagReportsItsPackageString() {
        List<String> reported = new ArrayList<>();
        // The first listener takes package strings for set flags; the second takes the names of
        // malware entries.
        ScanResultDispatcher dispatcher = new ScanResultDispatcher(reported::add, null);
        dispatcher.onResult(new DisplaySettings(true));
        dispatcher.onResult(new DisplaySettings(false));
        // Only flags set to true report, in the order of the calls.
        dispatcher.onResult(new TimingSettings(true));
        assertEquals(Arrays.asList("s2537", "s2530"), reported);
    }

    @Test
    public void anEntryMissingAFieldIsLeftOutAndTheOthersAreReported() {
        List<List<String>> reported = new ArrayList<>();
        new ScanResultDispatcher(null, reported::add).onResult(new MalwareList(Arrays.asList(
                new String[]{"Example.Overlay.A", null, "00", "com.example.overlay.a", "A"},
                new String[]{"Example.Banker.B", "2", "00", "com.example.banker.b", "B"})));
        assertEquals(Arrays.asList(Arrays.asList("Example.Banker.B")), reported);
    }
}
