/*
 * Carries a social_openid request: the SocialType sits in the principal slot and the sign-in code
 * sits in the credentials. SocialAuthenticationProvider passes both to the social lookup, and the
 * third constructor builds the authenticated result with the user as principal.
 */
package im.shs.tick.security.social;

import im.shs.tick.security.common.SocialType;
import im.shs.tick.security.common.TickAuthenticationToken;
import im.shs.tick.security.common.UserSource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A social_openid request: the platform type is its principal, the platform's sign-in code its
 * credentials.
 */
public class SocialAuthenticationToken extends TickAuthenticationToken {

    /**
     * A null tenantNo makes the provider call the social lookup without a tenant.
     */
    public SocialAuthenticationToken(UserSource source, SocialType type, String code) {
        this(null, source, type, code);
    }

    public SocialAuthenticationToken(String tenantNo, UserSource source, SocialType type, String code) {
        super(tenantNo, source, type, code);
    }

    public SocialAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    /**
     * Casts the principal, so it only works on request tokens; on the authenticated result the
     * principal is the user and the cast fails.
     */
    public SocialType getType() {
        return (SocialType) getPrincipal();
    }

    public String getCode() {
        return (String) getCredentials();
    }

}
