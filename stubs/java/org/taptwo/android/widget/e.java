package org.taptwo.android.widget;

/**
 * Stand-in for the view-flow library's listener (its published name is hidden): told when the user
 * swipes past the last page.
 */
public interface e {
	void a();
}
