// Stand-in for the Android support Multidex library's MultiDexApplication: an Application whose attachBaseContext calls the no-op MultiDex.install.
package android.support.multidex;

import android.app.Application;
import android.content.Context;

public class MultiDexApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
