package im.shs.tick.security.common;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Base of the project's authentication tokens: a request token carries the tenant number, the user
 * source, a principal and credentials; an authenticated token carries the user, its credentials and
 * its authorities.
 */
public abstract class TickAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;
    private Object credentials;
    private String tenantNo;
    private UserSource source;

    /**
     * An authentication request, not yet authenticated.
     */
    protected TickAuthenticationToken(String tenantNo, UserSource source, Object principal, Object credentials) {
        super(null);
        this.tenantNo = tenantNo;
        this.source = source;
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(false);
    }

    /**
     * An authenticated token, as a provider returns it.
     */
    protected TickAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(true);
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public UserSource getSource() {
        return source;
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        credentials = null;
    }

}
