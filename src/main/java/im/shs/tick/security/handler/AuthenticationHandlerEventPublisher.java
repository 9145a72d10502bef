package im.shs.tick.security.handler;

import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Hands each authentication outcome of a ProviderManager to the project's handlers, with the
 * request and the response of the current servlet request. Set it on the ProviderManager that the
 * token granters are given.
 */
public class AuthenticationHandlerEventPublisher implements AuthenticationEventPublisher {

    private final AuthenticationSuccessHandler successHandler;

    private final AuthenticationFailureHandler failureHandler;

    public AuthenticationHandlerEventPublisher(AuthenticationSuccessHandler successHandler,
            AuthenticationFailureHandler failureHandler) {
        this.successHandler = successHandler;
        this.failureHandler = failureHandler;
    }

    @Override
    public void publishAuthenticationSuccess(Authentication authentication) {
        ServletRequestAttributes attributes = currentRequest();
        successHandler.handle(authentication, attributes.getRequest(), attributes.getResponse());
    }

    @Override
    public void publishAuthenticationFailure(AuthenticationException exception, Authentication authentication) {
        ServletRequestAttributes attributes = currentRequest();
        failureHandler.handle(exception, authentication, attributes.getRequest(), attributes.getResponse());
    }

    private static ServletRequestAttributes currentRequest() {
        return (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    }

}
