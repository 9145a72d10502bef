package im.shs.tick.security.common;

import im.shs.tick.security.service.UserDetailsService;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The steps that the providers of the project's tokens share: look the user up, answer an unknown
 * user with bad credentials, check the account's status, check the token's credentials, and return
 * an authenticated token of the same class with the user as principal.
 */
public abstract class TickAuthenticationProvider<T extends TickAuthenticationToken> implements AuthenticationProvider {

    private final UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();

    private final Class<T> tokenClass;

    protected final UserDetailsService userDetailsService;

    protected TickAuthenticationProvider(Class<T> tokenClass, UserDetailsService userDetailsService) {
        this.tokenClass = tokenClass;
        this.userDetailsService = userDetailsService;
    }

    /**
     * Looks the user up: the tenant twin when the token carries a tenantNo, the twin without it
     * otherwise.
     */
    protected abstract UserDetails retrieveUser(T token);

    /**
     * Throws BadCredentialsException when the token's credentials do not hold for the user.
     */
    protected abstract void checkCredentials(T token, UserDetails user);

    protected abstract T createSuccessAuthentication(T token, UserDetails user);

    @Override
    public Authentication authenticate(Authentication authentication) {
        T token = tokenClass.cast(authentication);
        UserDetails user;
        try {
            user = retrieveUser(token);
        } catch (UsernameNotFoundException e) {
            throw badCredentials();
        }
        userDetailsChecker.check(user);
        checkCredentials(token, user);
        T result = createSuccessAuthentication(token, user);
        result.setDetails(token.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return tokenClass.isAssignableFrom(authentication);
    }

    protected static BadCredentialsException badCredentials() {
        return new BadCredentialsException(SpringSecurityMessageSource.getAccessor()
                .getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", "Bad credentials"));
    }

}
