/*
 * Callback contract run after a successful authentication, receiving the authenticated principal
 * plus the servlet request and response.
 */
package im.shs.tick.security.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

public interface AuthenticationSuccessHandler {
    void handle(Authentication authentication, HttpServletRequest request, HttpServletResponse response);
}
