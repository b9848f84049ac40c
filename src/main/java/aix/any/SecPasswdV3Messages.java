package aix.any;

import java.util.ListResourceBundle;

public class SecPasswdV3Messages extends ListResourceBundle {

private static final String COPYRIGHT = 
    "Example Confidential OCO Source Materials " + 
    "5724-F82 " + 
    "(C) Copyright Example Corp. 2003,2004 " + 
    "The source code for this program is not published or otherwise " + 
    "divested of its trade secrets, irrespective of what has been " + 
    "deposited with the U.S. Copyright Office.";

public final static String CLASS_NAME = "aix.any.SecPasswdV3Messages"; //$NON-NLS-1$

// Message keys
public final static String description                               = "description"; //$NON-NLS-1$

public final static String HCVXA0030W                          = "HCVXA0030W"; //$NON-NLS-1$
public final static String HCVXA0031W                          = "HCVXA0031W"; //$NON-NLS-1$




public Object[][] getContents() {
    return contents_;
}

private static final Object[][] contents_ = {

        { description, "Description: Collects password information (user name, flags, and the last password change date) from the /etc/security/passwd file." },
        { HCVXA0030W, "HCVXA0030W An invalid entry was found in the file {0} for the user {1}. The unrecognized entry is: {2}." },
        { HCVXA0031W, "HCVXA0031W The file {0} does not contain required attribute {1} for the user {2}." }
}; // end contents_

} // SecPasswdV3Messages
