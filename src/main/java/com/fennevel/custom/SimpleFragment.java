package com.fennevel.custom;

import android.os.Bundle;

/**
 * Adds no behaviour; its only override passes the bundle straight to super.
 */
public class SimpleFragment extends androidx.fragment.app.c_2 {

	@Override
	public void D0(Bundle ssi) {
		super.D0(ssi);
	}

}
