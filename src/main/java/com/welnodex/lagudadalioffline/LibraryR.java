package com.welnodex.lagudadalioffline;

/**
 * Resource ids of the view library, whose resources ship in the app's own res.
 */
final class LibraryR {

    private LibraryR() {
    }

    static final class styleable {

        /** fit, heightRatio, anchor, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }

    }

}
