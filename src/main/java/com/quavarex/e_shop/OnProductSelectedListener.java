/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.quavarex.e_shop;

public interface OnProductSelectedListener {
}
