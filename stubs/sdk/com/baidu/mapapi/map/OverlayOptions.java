/* Stand-in for the Baidu map SDK (a renderer, not rebuilt here): keeps what the app sets, draws a plain background. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
