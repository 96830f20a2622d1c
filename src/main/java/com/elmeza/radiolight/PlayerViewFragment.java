/*
 * Empty fragment holding only a DEBUG switch, set to false.
 */
package com.elmeza.radiolight;

import com.actionbarsherlock.app.SherlockFragment;

public class PlayerViewFragment extends SherlockFragment {

    public static final boolean DEBUG = false;
}
