// Stand-in for the Android support Multidex library: the served AARs throw on JDK 17, and a JVM loads every class anyway, so install does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
