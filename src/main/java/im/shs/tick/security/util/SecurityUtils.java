package im.shs.tick.security.util;

import im.shs.tick.security.service.TickUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Access to the signed-in user of the current security context.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The TickUser that the current authentication holds as principal (an OAuth2Authentication's
     * principal is its user authentication's); null when there is no authentication or its
     * principal is no TickUser.
     */
    public static TickUser getUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof TickUser) {
            return (TickUser) authentication.getPrincipal();
        }
        return null;
    }

}
