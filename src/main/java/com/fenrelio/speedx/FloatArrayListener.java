/*
 * Callback interface through which a caller is handed an array of float values.
 */
package com.fenrelio.speedx;

interface FloatArrayListener {

    void onValues(float[] values);
}
