package greendroid.app;

import android.app.Application;

/**
 * Stand-in for GreenDroid's GDApplication (the library is not served): the application base
 * class the app extends. The app calls nothing of it.
 */
public class GDApplication extends Application {
}
