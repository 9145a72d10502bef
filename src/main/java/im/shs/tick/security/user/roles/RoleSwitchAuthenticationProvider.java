/*
 * Handles a role_switch request in the shared provider order. First switchUserRole returns the
 * user for the department asked for. Then the access token in the credentials is resolved through
 * the token services and must belong to the same userId. Only after both steps succeed is an
 * authenticated token built.
 */
package im.shs.tick.security.user.roles;

import im.shs.tick.security.common.TickAuthenticationProvider;
import im.shs.tick.security.service.TickUser;
import im.shs.tick.security.service.UserDetailsService;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;

/**
 * Authenticates a role_switch request: the user as the lookup gives it for the department asked
 * for, and the access token one that this server issued, still valid, to the user of that userId.
 */
public class RoleSwitchAuthenticationProvider extends TickAuthenticationProvider<RoleSwitchAuthenticationToken> {

    /**
     * Turns the presented access token back into the authentication it was issued with. In the
     * example this is the same DefaultTokenServices instance that issues tokens.
     */
    private final ResourceServerTokenServices tokenServices;

    public RoleSwitchAuthenticationProvider(UserDetailsService userDetailsService,
            ResourceServerTokenServices tokenServices) {
        super(RoleSwitchAuthenticationToken.class, userDetailsService);
        this.tokenServices = tokenServices;
    }

    @Override
    protected UserDetails retrieveUser(RoleSwitchAuthenticationToken token) {
        return token.getTenantNo() != null
                ? userDetailsService.switchUserRole(token.getTenantNo(), token.getSource(), token.getUserId(),
                        token.getDeptId())
                : userDetailsService.switchUserRole(token.getSource(), token.getUserId(), token.getDeptId());
    }

    @Override
    protected void checkCredentials(RoleSwitchAuthenticationToken token, UserDetails user) {
        Authentication holder;
        try {
            // An unknown or expired token raises InvalidTokenException here. It is turned into bad
            // credentials, so the failure handler sees the same exception type as for the other
            // grants.
            holder = tokenServices.loadAuthentication(token.getAccessToken());
        } catch (InvalidTokenException e) {
            throw badCredentials();
        }
        // A token that is valid but belongs to another user is rejected here. So is a token whose
        // principal is not a TickUser. For example, userId 2 passes only when the token's TickUser
        // has id 2.
        if (!(holder.getPrincipal() instanceof TickUser)
                || !token.getUserId().equals(((TickUser) holder.getPrincipal()).getId())) {
            throw badCredentials();
        }
    }

    @Override
    protected RoleSwitchAuthenticationToken createSuccessAuthentication(RoleSwitchAuthenticationToken token,
            UserDetails user) {
        // The principal is the user that switchUserRole returned, and the token carries the
        // authorities that came with that user.
        return new RoleSwitchAuthenticationToken(user, token.getCredentials(), user.getAuthorities());
    }

}
