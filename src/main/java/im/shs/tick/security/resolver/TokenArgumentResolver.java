/*
 * Lets controller methods take a TickUser parameter that is filled from the security layer through
 * SecurityUtils instead of from request data.
 */
package im.shs.tick.security.resolver;

import im.shs.tick.security.service.TickUser;
import im.shs.tick.security.util.SecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class TokenArgumentResolver implements HandlerMethodArgumentResolver {

    private static final Logger log = LoggerFactory.getLogger(TokenArgumentResolver.class);

    @Override
    public boolean supportsParameter(MethodParameter methodParameter) {
        // Uses equals rather than isAssignableFrom, so only parameters declared exactly as
        // TickUser match, not supertypes such as UserDetails.
        return methodParameter.getParameterType().equals(TickUser.class);
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer,
            NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) {
        // The request, parameter and binder are not consulted; the argument is whatever
        // SecurityUtils.getUser() returns.
        return SecurityUtils.getUser();
    }

}
