/*
 * Callback contract for reacting to a failed authentication, given the exception, the
 * authentication involved and the servlet request and response.
 */
package im.shs.tick.security.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface AuthenticationFailureHandler {
    void handle(AuthenticationException e, Authentication authentication, HttpServletRequest request,
            HttpServletResponse response);
}
