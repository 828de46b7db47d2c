package com.selteto.ui.manager;

/**
 * Implemented by a host Activity that wants SDK pages in a container of its own. Activities that
 * do not implement it get the pages in android.R.id.content.
 */
public interface FragmentContainerHost {
    /**
     * Id of the ViewGroup in the activity's layout that SDK fragments are added to.
     */
    int getFragmentContainerId();
}
