// Stand-in for the analytics session listener handed to the Flurry agent stand-in; it listens to nothing.
package com.welnodex.lagudadalioffline;

class FlurrySessionListener {
}
