/*
 * A DialogFragment subclass whose onCreate only delegates to the superclass.
 */
package com.fennevel.custom;

import android.os.Bundle;

public class SimpleFragment extends androidx.fragment.app.DialogFragment {

	@Override
	public void onCreate(Bundle ssi) {
		super.onCreate(ssi);
	}

}
