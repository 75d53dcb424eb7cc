package net.lanvivik.tropicalimentos;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the screens read: stock, payments, van sale, printing, the order screen, the
 * client and product order, IVA and the printer's address.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
