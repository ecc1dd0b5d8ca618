package in.symeza.http.server;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link ResourceType} enum of the static resources served by Nano Web Server.
 */
public enum ResourceType {
    html, htm, js, css, txt, xml, pdf, jpeg, jpg, gif, png, bmp, zip, gz, none;
    
    private static final Logger logger;
    
    static{
        logger = Main.getLogger();
    }

    public static ResourceType toResourceType(String resType) {
        try {
            // valueOf matches constant names exactly, so "PNG" or a null argument ends in the
            // catch and maps to none.
            return valueOf(resType);
        } catch (Exception e) {
            logger.log(Level.FINE, e.toString(), e);
            return none;
        }
    }
}
