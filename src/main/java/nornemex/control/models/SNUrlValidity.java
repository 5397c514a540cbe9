/*
 * Holds the result of a URL check: a validity flag, a failure description and, when the string
 * parses, a java.net.URL.
 */
package nornemex.control.models;

import java.net.MalformedURLException;
import java.net.URL;

public class SNUrlValidity {
    private boolean isValid;
    private String invalidityDescription;
    private URL url;
    private String urlString;

    public SNUrlValidity(boolean isValid) {
        this.isValid = isValid;
        // The url and urlString stay null here, so getInvalidityDescription returns " url: null".
        invalidityDescription = "";
    }

    public SNUrlValidity(boolean isValid, String url, String invalidityDescription) {
        this.isValid = isValid;
        this.urlString = url;
        this.invalidityDescription = invalidityDescription;
        try {
            // A malformed string only prints a stack trace and leaves url null.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public boolean isValid() {
        return isValid;
    }

    public URL getURL() {
        return url;
    }

    public String getInvalidityDescription() {
        return invalidityDescription + " url: " + urlString;
    }


}
