/*
 * Maps a code string to a build environment, falling back to PRD whenever no constant matches.
 */
package com.bea.ccbapp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum BuildEnvironment {
    UAT("4"),

    PRD("5");

    private String code;

    BuildEnvironment(String code)
    {
        this.code = code;
    }
    public static BuildEnvironment fromCode(String code)
    {
        // Matches with equals on the stored code, so a null argument finds nothing; when several
        // constants match, the first declared wins.
        List<BuildEnvironment> list = Arrays.stream(BuildEnvironment.values()).filter(env ->env.code.equals(code)).collect(Collectors.toList());
        if(list.isEmpty()) return PRD;
        return list.get(0);
    }
}
