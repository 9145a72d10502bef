package im.shs.tick.security.social;

import im.shs.tick.security.common.TickAuthenticationProvider;
import im.shs.tick.security.service.UserDetailsService;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Authenticates a social_openid request: the user that the lookup finds for the platform's sign-in
 * code. Exchanging the code with the platform is the lookup's own work, so no further credentials
 * are checked here.
 */
public class SocialAuthenticationProvider extends TickAuthenticationProvider<SocialAuthenticationToken> {

    public SocialAuthenticationProvider(UserDetailsService userDetailsService) {
        super(SocialAuthenticationToken.class, userDetailsService);
    }

    @Override
    protected UserDetails retrieveUser(SocialAuthenticationToken token) {
        return token.getTenantNo() != null
                ? userDetailsService.loadBySocial(token.getTenantNo(), token.getSource(), token.getType(),
                        token.getCode())
                : userDetailsService.loadBySocial(token.getSource(), token.getType(), token.getCode());
    }

    @Override
    protected void checkCredentials(SocialAuthenticationToken token, UserDetails user) {
    }

    @Override
    protected SocialAuthenticationToken createSuccessAuthentication(SocialAuthenticationToken token,
            UserDetails user) {
        return new SocialAuthenticationToken(user, token.getCredentials(), user.getAuthorities());
    }

}
