package im.shs.tick.security.common;

/**
 * The grant types of the project's token granters.
 */
public enum GrantType {

    USER_PASSWORD,
    MOBILE_PASSWORD,
    MOBILE_SMS,
    SOCIAL_OPENID,
    ROLE_SWITCH;

    /**
     * The grant_type value that a client sends: the constant's name in lower case.
     */
    @Override
    public String toString() {
        return name().toLowerCase();
    }

}
