/*
 * Callback that receives a selected integer value through onSelected.
 */
package com.fenrelio.speedx;

public interface ValueListener { 
	void onSelected( int value );
}
