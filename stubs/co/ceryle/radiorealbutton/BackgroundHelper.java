/*
 * Stand-in for co.ceryle.radiorealbutton.BackgroundHelper as the compiled app calls it:
 * newRequestQueue(Context) is Volley's Volley.newRequestQueue(Context), moved into this
 * class by the shrinker (R8). It hands on to Volley.
 */
package co.ceryle.radiorealbutton;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class BackgroundHelper {

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }
}
