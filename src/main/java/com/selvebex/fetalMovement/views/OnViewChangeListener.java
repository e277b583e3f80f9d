/*
 * Single-method callback through which a view reports an int orientation change.
 */
package com.selvebex.fetalMovement.views;

public  interface OnViewChangeListener {
    public void onViewChange(int orientation);
}
