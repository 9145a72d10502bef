package im.shs.tick.security.example;

import cn.hutool.core.util.RandomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for an SMS gateway, which the example has none of: POST /sms?mobile=... puts a fresh
 * code into the cache that MobileSmsAuthenticationProvider reads, and logs the code instead of
 * sending it.
 */
@RestController
public class SmsGatewayStandIn {

    static final String CACHE = "sms";

    private static final Logger log = LoggerFactory.getLogger(SmsGatewayStandIn.class);

    private final Cache cache;

    public SmsGatewayStandIn(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(CACHE);
    }

    @PostMapping("/sms")
    public void send(@RequestParam String mobile) {
        String code = RandomUtil.randomNumbers(6);
        cache.put(mobile, code);
        log.info("SMS code for {}: {}", mobile, code);
    }

}
