package dorreren.me;

import androidx.lifecycle.ViewModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Held in a ViewModel so the saved message ids survive configuration changes.
 */
public class PhotoFragmentModel extends ViewModel {
    //tracks all pictures that were stored on device
    Set savedImages = new HashSet();
}
