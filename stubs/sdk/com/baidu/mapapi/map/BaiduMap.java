/* Stand-in for the Baidu map SDK (a renderer, not rebuilt here): keeps what the app sets, draws a plain background. */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private MapStatus status;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public synchronized void setMapStatus(MapStatusUpdate update) {
		status = update.status;
	}

	public synchronized MapStatus getMapStatus() {
		return status;
	}

	public synchronized Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = new Overlay(options);
		overlays.add(overlay);
		return overlay;
	}

	public synchronized List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}
}
