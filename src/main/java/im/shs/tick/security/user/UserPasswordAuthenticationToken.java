/*
 * Carries a user_password request to its provider and carries the authenticated result back. The
 * request constructors hold the username and the password unauthenticated, and the third
 * constructor holds a user with authorities and is authenticated.
 */
package im.shs.tick.security.user;

import im.shs.tick.security.common.TickAuthenticationToken;
import im.shs.tick.security.common.UserSource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A user_password request: the username is its principal, the password its credentials.
 */
public class UserPasswordAuthenticationToken extends TickAuthenticationToken {

    /**
     * Leaves tenantNo null, so the provider calls loadByUserName without a tenant.
     */
    public UserPasswordAuthenticationToken(UserSource source, String username, String password) {
        this(null, source, username, password);
    }

    public UserPasswordAuthenticationToken(String tenantNo, UserSource source, String username, String password) {
        super(tenantNo, source, username, password);
    }

    public UserPasswordAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    /**
     * Casts the principal, so it is valid only before authentication; afterwards the principal is
     * a UserDetails.
     */
    public String getUsername() {
        return (String) getPrincipal();
    }

    public String getPassword() {
        return (String) getCredentials();
    }

}
