package codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexCodecTest {
    @Test
    public void twoLowerCaseDigitsPerByte() {
        // Leading zeros are kept and bytes above 0x7f are read unsigned: 0x0f, 0xa0, 0 give
        // 0fa000.
        assertEquals("0fa000", HexCodec.encode(new byte[]{0x0f, (byte) 0xa0, 0}));
    }
}
