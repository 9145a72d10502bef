/*
 * Fills in the mobile-and-password steps of TickAuthenticationProvider. The base class runs them
 * in a fixed order: it casts the request, calls retrieveUser, checks the account's status, calls
 * checkCredentials, then calls createSuccessAuthentication. Finally it copies the request's
 * details onto the result.
 */
package im.shs.tick.security.mobile.pwd;

import im.shs.tick.security.common.TickAuthenticationProvider;
import im.shs.tick.security.service.UserDetailsService;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Authenticates a mobile_password request: the user found by mobile, and the password matched by
 * the password encoder.
 */
public class MobilePasswordAuthenticationProvider
        extends TickAuthenticationProvider<MobilePasswordAuthenticationToken> {

    private final PasswordEncoder passwordEncoder;

    public MobilePasswordAuthenticationProvider(UserDetailsService userDetailsService,
            PasswordEncoder passwordEncoder) {
        super(MobilePasswordAuthenticationToken.class, userDetailsService);
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    protected UserDetails retrieveUser(MobilePasswordAuthenticationToken token) {
        // The choice between the two lookups rests on null alone, so a token built by the
        // three-argument constructor always takes the lookup without a tenant.
        return token.getTenantNo() != null
                ? userDetailsService.loadByMobile(token.getTenantNo(), token.getSource(), token.getMobile())
                : userDetailsService.loadByMobile(token.getSource(), token.getMobile());
    }

    @Override
    protected void checkCredentials(MobilePasswordAuthenticationToken token, UserDetails user) {
        // The raw password from the request goes first and the user's encoded one second. A
        // mismatch throws the same bad-credentials exception as an unknown mobile, so a caller
        // cannot tell the two cases apart.
        if (!passwordEncoder.matches(token.getPassword(), user.getPassword())) {
            throw badCredentials();
        }
    }

    @Override
    protected MobilePasswordAuthenticationToken createSuccessAuthentication(MobilePasswordAuthenticationToken token,
            UserDetails user) {
        // The result holds the UserDetails as principal, not the mobile. It keeps the submitted
        // password as credentials until eraseCredentials sets them to null.
        return new MobilePasswordAuthenticationToken(user, token.getCredentials(), user.getAuthorities());
    }

}
