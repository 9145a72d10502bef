/*
 * Carries a mobile_password request to its provider and carries the authenticated result back. The
 * request constructors store the mobile and the password unauthenticated, while the third
 * constructor stores a user and authorities and marks the token authenticated.
 */
package im.shs.tick.security.mobile.pwd;

import im.shs.tick.security.common.TickAuthenticationToken;
import im.shs.tick.security.common.UserSource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A mobile_password request: the mobile is its principal, the password its credentials.
 */
public class MobilePasswordAuthenticationToken extends TickAuthenticationToken {

    /**
     * The tenantNo is null here, which sends the provider to the lookup without a tenant.
     */
    public MobilePasswordAuthenticationToken(UserSource source, String mobile, String password) {
        this(null, source, mobile, password);
    }

    public MobilePasswordAuthenticationToken(String tenantNo, UserSource source, String mobile, String password) {
        super(tenantNo, source, mobile, password);
    }

    public MobilePasswordAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    /**
     * Serves request tokens only: on an authenticated token the principal is a UserDetails, and
     * this cast throws ClassCastException.
     */
    public String getMobile() {
        return (String) getPrincipal();
    }

    public String getPassword() {
        return (String) getCredentials();
    }

}
