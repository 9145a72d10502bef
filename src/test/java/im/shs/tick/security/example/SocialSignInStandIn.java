package im.shs.tick.security.example;

import im.shs.tick.security.common.SocialType;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the sign-in service of the third-party platforms, which the example cannot reach. A
 * platform would exchange the sign-in code for the openid of the user who signed in; this one
 * takes the code for that openid.
 */
@Component
public class SocialSignInStandIn {

    public String openId(SocialType type, String code) {
        return code;
    }

}
