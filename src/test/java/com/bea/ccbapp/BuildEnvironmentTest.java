package com.bea.ccbapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildEnvironmentTest {
    @Test
    public void codesMapToTheirEnvironmentAndAnythingElseToProduction() {
        assertEquals(BuildEnvironment.UAT, BuildEnvironment.fromCode("4"));
        assertEquals(BuildEnvironment.PRD, BuildEnvironment.fromCode("5"));
        // Unknown codes and null both fall back to PRD rather than failing.
        assertEquals(BuildEnvironment.PRD, BuildEnvironment.fromCode("9"));
        assertEquals(BuildEnvironment.PRD, BuildEnvironment.fromCode(null));
    }
}
