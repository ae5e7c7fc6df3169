/*
 * Mutable holder for one matched entry, with a hash, a name, a path and a list of child strings,
 * filled through setters and printed by toString.
 */
package com.galtenex.yessafe.protect.model;

import java.util.List;

import app.bridge2.NativeBridge;

public class HashInfo {
    private String hash;
    private String name;
    private String path;
    private List<String> children;

    public HashInfo() {
    }

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Builds a brace-closed dump with each string field wrapped in single quotes, and null
        // fields print as the word null.
        return (new StringBuilder(NativeBridge.decode(4990))).append(hash).append('\'').append(NativeBridge.decode(4991)).append(name).append('\'').append(NativeBridge.decode(4992)).append(path).append('\'').append(NativeBridge.decode(4993)).append(children).append('}').toString();
    }
}
