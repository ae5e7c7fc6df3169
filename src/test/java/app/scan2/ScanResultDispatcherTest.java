package app.scan2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.bridge2.DisplaySettings;
import app.bridge2.TimingSettings;

public class ScanResultDispatcherTest {
    @Test
    public void eachSetFlagReportsItsPackageString() {
        List<String> reported = new ArrayList<>();
        ScanResultDispatcher dispatcher = new ScanResultDispatcher(reported::add, null);
        dispatcher.onResult(new DisplaySettings(true));
        dispatcher.onResult(new DisplaySettings(false));
        dispatcher.onResult(new TimingSettings(true));
        assertEquals(Arrays.asList("s2537", "s2530"), reported);
    }
}
