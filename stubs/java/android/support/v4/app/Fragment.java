/*
 * Stand-in for the support library's Fragment (not served by Maven Central): only what the code
 * calls, the activity it is attached to.
 */
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

    private Activity activity;

    public final Activity getActivity() {
        return activity;
    }

    public void onAttach(Activity activity) {
        this.activity = activity;
    }
}
