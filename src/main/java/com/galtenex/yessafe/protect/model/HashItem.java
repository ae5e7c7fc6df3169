/*
 * One input entry for a scan: a hash plus its source string.
 */
package com.galtenex.yessafe.protect.model;

public interface HashItem {
    String getSource();
    String getHash();
}
