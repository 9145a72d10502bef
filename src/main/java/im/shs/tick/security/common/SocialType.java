package im.shs.tick.security.common;

import cn.hutool.core.util.EnumUtil;

/**
 * The third-party sign-in platforms.
 */
public enum SocialType {

    WECHAT,
    QQ,
    WEIBO;

    /**
     * The constant of that name, case ignored; null for an unknown name.
     */
    public static SocialType getType(String name) {
        return EnumUtil.getBy(SocialType.class, type -> type.name().equalsIgnoreCase(name));
    }

}
