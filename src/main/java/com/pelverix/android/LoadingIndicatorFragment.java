/*
 * Abstract base whose view is just the loading-indicator layout, inflated without being attached
 * to the container; subclasses add the fragment's behavior.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LoadingIndicatorFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.np__fragment_loading_indicator, container, false);
	}
}
