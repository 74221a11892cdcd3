// Stand-in for Minecraft's ShaderType (the host can't be had here).
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX(".vsh"),
    FRAGMENT(".fsh");

    private final String extension;

    ShaderType(String extension) {
        this.extension = extension;
    }

    public String extension() {
        return extension;
    }
}
