package com.pelverix.android;

/**
 * Marker for the delegate a screen receives through BaseFragment.setListener. Each screen casts it to
 * its own callback interface.
 */
interface FragmentListener {
}
