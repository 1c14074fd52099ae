/*
 * Callback that receives an integer key together with its new integer value.
 */
package com.zallelix.goggbridge.other.listener;

public interface OnKeyValueChangeListener
{
	void valueChanged(int key, int value);
}
