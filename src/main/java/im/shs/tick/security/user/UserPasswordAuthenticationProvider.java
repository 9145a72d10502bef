/*
 * Supplies the username-and-password steps to TickAuthenticationProvider. That base class looks
 * the user up, checks the account's status, checks the credentials and builds the result, in that
 * order, and it turns a missing user into bad credentials.
 */
package im.shs.tick.security.user;

import im.shs.tick.security.common.TickAuthenticationProvider;
import im.shs.tick.security.service.UserDetailsService;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Authenticates a user_password request: the user found by username, and the password matched by
 * the password encoder.
 */
public class UserPasswordAuthenticationProvider extends TickAuthenticationProvider<UserPasswordAuthenticationToken> {

    private final PasswordEncoder passwordEncoder;

    public UserPasswordAuthenticationProvider(UserDetailsService userDetailsService, PasswordEncoder passwordEncoder) {
        super(UserPasswordAuthenticationToken.class, userDetailsService);
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    protected UserDetails retrieveUser(UserPasswordAuthenticationToken token) {
        // With a tenantNo, loadByUserName gets the tenant, the source and the username. With a
        // null tenantNo it gets only the source and the username.
        return token.getTenantNo() != null
                ? userDetailsService.loadByUserName(token.getTenantNo(), token.getSource(), token.getUsername())
                : userDetailsService.loadByUserName(token.getSource(), token.getUsername());
    }

    @Override
    protected void checkCredentials(UserPasswordAuthenticationToken token, UserDetails user) {
        // passwordEncoder.matches compares the raw request password with the user's encoded one. A
        // failure throws the shared bad-credentials exception, which looks the same as an unknown
        // username.
        if (!passwordEncoder.matches(token.getPassword(), user.getPassword())) {
            throw badCredentials();
        }
    }

    @Override
    protected UserPasswordAuthenticationToken createSuccessAuthentication(UserPasswordAuthenticationToken token,
            UserDetails user) {
        // Puts the UserDetails in place of the username, so later code reads the signed-in user
        // from getPrincipal. The authorities come from the user, and the base class copies the
        // details.
        return new UserPasswordAuthenticationToken(user, token.getCredentials(), user.getAuthorities());
    }

}
