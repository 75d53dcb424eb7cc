/*
 * Callback that asks the host to show another support-library fragment.
 */
package net.lanvivik.tropicalimentos.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentChangeInterface {
	public void changeFragment(Fragment fragment);
}
