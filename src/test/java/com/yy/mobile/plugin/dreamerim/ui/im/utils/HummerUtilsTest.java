/*
 * Checks HummerUtils.computeScaledSize against a limit of 300, using images built by size().
 */
package com.yy.mobile.plugin.dreamerim.ui.im.utils;

import com.syroren.im.model.chat.contents.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** Image-bubble sizes: fit the limit keeping the ratio; past 3:1 (whole ratio) the short side is limit / 3. */
public class HummerUtilsTest {

    private static int[] size(int width, int height) {
        Image image = new Image();
        image.width = width;
        image.height = height;
        return HummerUtils.computeScaledSize(image, 300);
    }

    @Test
    public void computeScaledSize() {
        // A 50 by 50 image is enlarged to fill 300 by 300.
        assertArrayEquals(new int[]{300, 300}, size(50, 50));
        assertArrayEquals(new int[]{225, 300}, size(300, 400));
        // 399 / 100 is 3 as a whole number, so plain fitting applies: 100 × 300 / 399 = 75. 400 /
        // 100 is 4 and gets a short side of 100.
        assertArrayEquals(new int[]{300, 75}, size(399, 100));
        assertArrayEquals(new int[]{300, 100}, size(400, 100));
        assertArrayEquals(new int[]{100, 300}, size(100, 400));
        assertArrayEquals(new int[]{300, 100}, size(300, 0)); // a side not known yet
        assertArrayEquals(new int[]{100, 300}, size(0, 300));
    }
}
