// Stand-in for the AirBop push service's Application base: no push registration, a plain Application.
package com.welnodex.lagudadalioffline;

import android.app.Application;

public class AirBopApplication extends Application {
}
