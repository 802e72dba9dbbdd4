/*
 * Stand-in for the hybrid-app engine's WeChat module, which can't be had here: it only keeps the
 * page's call context that waits for WeChat to open the app.
 */
package com.uzmap.pkg.uzmodules.uzWx;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class UzWx {
    public static UZModuleContext miniToApp;
}
