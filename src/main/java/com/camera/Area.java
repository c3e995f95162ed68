/*
 * Pairs a rectangle with an integer weight, with value equality that compares both fields and
 * treats two null rectangles as equal.
 */
package com.camera;

import android.graphics.Rect;

public final class Area {
	public Rect rect;
	public int weight;
	
	public Area(Rect rect, int weight) {
		this.rect = rect;
		this.weight = weight;
	}

	public Area(int left, int top, int right, int bottom, int weight) {
		this.rect = new Rect(left, top, right, bottom);
		this.weight = weight;
	}

	@Override
	public boolean equals(Object obj) {
		boolean r = false;
		if (obj instanceof Area) {
			Area area = (Area) obj;
			r = (this.rect == null ? area.rect == null : this.rect.equals(area.rect)) && this.weight == area.weight;
		}
		return r;
	}
}
