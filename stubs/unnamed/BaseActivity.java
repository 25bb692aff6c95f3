/*
 * Stand-in for Flutter's FlutterActivity: onCreate takes the engine from provideFlutterEngine (a
 * new DisplayListener when that gives null) and passes it to configureFlutterEngine; onDestroy
 * releases it when shouldReleaseListener() says so.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseActivity extends Activity implements ChannelOwner {
    public DisplayListener flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayListener engine = provideFlutterEngine(this);
        this.flutterEngine = engine != null ? engine : new DisplayListener(this);
        configureFlutterEngine(this.flutterEngine);
    }

    public DisplayListener provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(DisplayListener engine) {
    }

    public DisplayListener getFlutterEngine() {
        return this.flutterEngine;
    }

    public boolean shouldReleaseListener() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldReleaseListener()) {
            this.flutterEngine.release();
        }
    }
}
