package im.shs.tick.security.mobile.sms;

import im.shs.tick.security.common.TickAuthenticationProvider;
import im.shs.tick.security.service.UserDetailsService;

import org.springframework.cache.Cache;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Authenticates a mobile_sms request: the user found by mobile, and the SMS code equal to the one
 * that the application keeps for that mobile in the cache. A matched code is evicted, so it serves
 * once.
 */
public class MobileSmsAuthenticationProvider extends TickAuthenticationProvider<MobileSmsAuthenticationToken> {

    private final Cache smsCodeCache;

    public MobileSmsAuthenticationProvider(UserDetailsService userDetailsService, Cache smsCodeCache) {
        super(MobileSmsAuthenticationToken.class, userDetailsService);
        this.smsCodeCache = smsCodeCache;
    }

    @Override
    protected UserDetails retrieveUser(MobileSmsAuthenticationToken token) {
        return token.getTenantNo() != null
                ? userDetailsService.loadByMobile(token.getTenantNo(), token.getSource(), token.getMobile())
                : userDetailsService.loadByMobile(token.getSource(), token.getMobile());
    }

    @Override
    protected void checkCredentials(MobileSmsAuthenticationToken token, UserDetails user) {
        String smsCode = smsCodeCache.get(token.getMobile(), String.class);
        if (smsCode == null || !smsCode.equals(token.getSmsCode())) {
            throw badCredentials();
        }
        smsCodeCache.evict(token.getMobile());
    }

    @Override
    protected MobileSmsAuthenticationToken createSuccessAuthentication(MobileSmsAuthenticationToken token,
            UserDetails user) {
        return new MobileSmsAuthenticationToken(user, token.getCredentials(), user.getAuthorities());
    }

}
