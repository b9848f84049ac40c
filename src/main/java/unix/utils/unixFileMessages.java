package unix.utils;

import java.util.ListResourceBundle;

public class unixFileMessages extends ListResourceBundle {

public final static String CLASS_NAME = "unix.utils.unixFileMessages"; //$NON-NLS-1$

// Message keys
public final static String HCVUU0005W                          = "HCVUU0005W"; //$NON-NLS-1$

public Object[][] getContents() {
    return contents_;
}

private static final Object[][] contents_ = {

        { HCVUU0005W, "HCVUU0005W Unable to run the {0} command." }
}; // end contents_

} // unixFileMessages
