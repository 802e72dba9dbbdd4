/*
 * Stand-in for the hybrid-app engine's main activity, which can't be had here.
 */
package com.uzmap.pkg;

import android.app.Activity;

public class EntranceActivity extends Activity {
}
