/*
 * Carries a mobile_sms request into MobileSmsAuthenticationProvider and carries its result back.
 * The request constructors store the mobile and the SMS code unauthenticated, while the third
 * stores a user with authorities and is authenticated.
 */
package im.shs.tick.security.mobile.sms;

import im.shs.tick.security.common.TickAuthenticationToken;
import im.shs.tick.security.common.UserSource;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A mobile_sms request: the mobile is its principal, the SMS code its credentials.
 */
public class MobileSmsAuthenticationToken extends TickAuthenticationToken {

    /**
     * Leaves tenantNo null, so the provider looks the mobile up without a tenant.
     */
    public MobileSmsAuthenticationToken(UserSource source, String mobile, String smsCode) {
        this(null, source, mobile, smsCode);
    }

    public MobileSmsAuthenticationToken(String tenantNo, UserSource source, String mobile, String smsCode) {
        super(tenantNo, source, mobile, smsCode);
    }

    public MobileSmsAuthenticationToken(Object principal, Object credentials,
            Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    public String getMobile() {
        return (String) getPrincipal();
    }

    /**
     * This is the value the provider compares with the cached code; it returns null once
     * eraseCredentials has run.
     */
    public String getSmsCode() {
        return (String) getCredentials();
    }

}
