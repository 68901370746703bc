// Stand-in for androidx.appcompat.app.AppCompatActivity: a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing, so AppCompat methods such as getSupportActionBar are absent here.
 */
public class AppCompatActivity extends Activity {
}
