package com.landeto.app.ui;

import android.support.v4.app.Fragment;

/**
 * A fragment of the in-call screen; SipCallScreen only keeps a field of this type.
 */
public class SipCallFragment extends Fragment {
}
