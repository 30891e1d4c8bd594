// Stands in for SVGAPlayer's SVGAVideoEntity: a decoded animation, here a pulsing shape of one colour.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    final int color;
    final int frames;
    final int fps;

    SVGAVideoEntity(int color, int frames, int fps) {
        this.color = color;
        this.frames = frames;
        this.fps = fps;
    }
}
