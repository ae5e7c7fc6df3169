package com.ralsalor.crypto;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

	/** Text parts compare as strings, whose differences are not only -1. */
	@Test
	public void isLessThanHoldsForEveryLowerTextPart() {
		// compareTo gives 'b' minus 'g', which is -5 here, not -1.
		assertTrue(new Version("beta").isLessThan(new Version("gamma")));
	}
}
