/*
 * Throttles logins by keeping, per IP address and per principal, a time until which further
 * attempts are refused. Each failure moves both times forward five minutes from a floor fifteen
 * minutes in the past, and a success clears both. isBlocked and getBlockedSeconds read these times
 * against the current clock.
 */
package com.zenrelix.ascema.managerservice.rest.security;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class LoginAttemptService {
    private static final Logger LOG = Logger.getLogger(LoginAttemptService.class.getName());

    public record IpAndPrinciple(String ip, String principle) {
    }

    /**
     * Values are blocked-until times, not counts; entries are removed only on a successful login.
     */
    private final Map<String, LocalDateTime> ipAttemptsCache = new ConcurrentHashMap<>();
    private final Map<String, LocalDateTime> nameAttemptsCache = new ConcurrentHashMap<>();

    public void loginSucceeded(IpAndPrinciple key) {
        ipAttemptsCache.remove(key.ip());
        nameAttemptsCache.remove(key.principle());
        LOG.log(Level.INFO, "Successful Login {0}",key.principle());
    }

    public void loginFailed(IpAndPrinciple key) {
        LOG.log(Level.INFO, "Failed Login {0} from {1}",new Object[]{key.principle(),key.ip()});
        // compute updates each key atomically, so concurrent failures for one IP both count.
        // Tracing from time t: quick failures store t-10min, then t-5, t and t+5, so only the
        // fourth quick failure blocks, for five minutes, and each further failure adds five more.
        ipAttemptsCache.compute(key.ip(), (k, ipBlockedUntil) -> {
            LocalDateTime floor = LocalDateTime.now().minus (15, ChronoUnit.MINUTES);
            // Clamping to the floor means failures older than fifteen minutes stop adding to the
            // block.
            if (ipBlockedUntil == null || ipBlockedUntil.isBefore(floor)) {
                ipBlockedUntil = floor;
            }
            return ipBlockedUntil.plus(5, ChronoUnit.MINUTES);
        });

        nameAttemptsCache.compute(key.principle(), (k, nameBlockedUntil) -> {
            LocalDateTime floor = LocalDateTime.now().minus (15, ChronoUnit.MINUTES);
            if (nameBlockedUntil == null || nameBlockedUntil.isBefore(floor)) {
                nameBlockedUntil = floor;
            }
            return nameBlockedUntil.plus(5, ChronoUnit.MINUTES);
        });
    }

    public boolean isBlocked(IpAndPrinciple key) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nameBlockedUntil = nameAttemptsCache.get(key.principle());

        if (nameBlockedUntil == null) {
            nameBlockedUntil = now;
        }

        LocalDateTime ipBlockedUntil = ipAttemptsCache.get(key.ip());
        if (ipBlockedUntil == null) {
            ipBlockedUntil = now;
        }

        // A missing entry counts as now, and isAfter is strict, so a missing entry never blocks.
        boolean ret = nameBlockedUntil.isAfter(now) || ipBlockedUntil.isAfter(now);
        if (ret) {
            LOG.log(Level.INFO, " Login Blocked {0} from {1} ip timeout is {2} name timeout is {3}",new Object[]{key.principle(),key.ip(),ipBlockedUntil,nameBlockedUntil});
        }

        return ret;
    }

    public long getBlockedSeconds(IpAndPrinciple key){
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nameBlockedUntil = nameAttemptsCache.get(key.principle());

        if (nameBlockedUntil == null) {
            nameBlockedUntil = now;
        }

        LocalDateTime ipBlockedUntil = ipAttemptsCache.get(key.ip());
        if (ipBlockedUntil == null) {
            ipBlockedUntil = now;
        }

        // An absent entry gives 0 seconds; an expired entry gives a negative count of the seconds
        // since it lapsed.
        long namesec=now.until(nameBlockedUntil, ChronoUnit.SECONDS);
        long ipsec = now.until(ipBlockedUntil, ChronoUnit.SECONDS);
        return Math.max(namesec ,ipsec );
    }

}
