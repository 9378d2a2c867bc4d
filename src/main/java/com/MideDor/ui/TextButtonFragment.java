/*
 * Inflates the text-button layout for this fragment; attachToRoot is false because the fragment
 * manager adds the returned view to the container.
 */
package com.MideDor.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.MideDor.getthere.R;

public class TextButtonFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout.
		View rootView = inflater.inflate(R.layout.fragment_text_button, container, false);
        return rootView;
	}

}
