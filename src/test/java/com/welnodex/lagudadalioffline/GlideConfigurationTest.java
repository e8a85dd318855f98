/*
 * Checks that GlideConfiguration.applyOptions asks the builder for ARGB_8888 decoding. The
 * anonymous builder records the format passed to setDecodeFormat and still forwards it, so the
 * builder otherwise behaves as usual.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /**
     * Stays null if applyOptions never sets a decode format, which fails the assertion.
     */
    private DecodeFormat decodeFormat;

    @Test
    public void prefersArgb8888() {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat = format;
                return super.setDecodeFormat(format);
            }
        };

        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat);
    }

}
