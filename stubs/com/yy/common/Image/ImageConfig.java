// Stand-in for the host image loader's request config: the wanted size (0 = as decoded).
package com.yy.common.Image;

public class ImageConfig {

    public final int width;
    public final int height;

    public ImageConfig(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ImageConfig defaultConfig() {
        return new ImageConfig(0, 0);
    }

    public static ImageConfig defaultImageConfig() {
        return defaultConfig();
    }
}
