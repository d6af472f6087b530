/*
 * Stand-in for the device's network statistics service ("netstats"), which the Robolectric device
 * does not have. Registered as that service, it lets the framework's own NetworkStatsManager and
 * NetworkStats run, and answers their per-uid summary query from the traffic recorded here.
 */
package org.telbenor.wearbatterywifihelper.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public final class NetworkStatsStandIn {

    private record Usage(int networkType, int uid, long rxBytes, long txBytes, long timeMillis) {}

    private static final List<Usage> usages = new ArrayList<>();

    private NetworkStatsStandIn() {}

    /** Forgets earlier records and registers the stand-in; call it before the app first asks for the service. */
    public static void install() {
        usages.clear();
        INetworkStatsSession session = answering(INetworkStatsSession.class, "getSummaryForAllUid",
                args -> summaryForAllUid((NetworkTemplate) args[0], (long) args[1], (long) args[2]));
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                answering(INetworkStatsService.class, "openSessionForUsageStats", args -> session));
    }

    /** Records traffic; networkType is ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void addUsage(int networkType, int uid, long rxBytes, long txBytes, long timeMillis) {
        usages.add(new Usage(networkType, uid, rxBytes, txBytes, timeMillis));
    }

    /** One entry per uid: the bytes of its records on the template's network within [start, end]. */
    private static NetworkStats summaryForAllUid(NetworkTemplate template, long start, long end) {
        Map<Integer, long[]> bytesByUid = new TreeMap<>();
        for (Usage usage : usages) {
            int matchRule = usage.networkType() == ConnectivityManager.TYPE_WIFI
                    ? NetworkTemplate.MATCH_WIFI : NetworkTemplate.MATCH_MOBILE;
            if (matchRule == template.getMatchRule() && usage.timeMillis() >= start && usage.timeMillis() <= end) {
                long[] bytes = bytesByUid.computeIfAbsent(usage.uid(), uid -> new long[2]);
                bytes[0] += usage.rxBytes();
                bytes[1] += usage.txBytes();
            }
        }
        NetworkStats stats = new NetworkStats(end, bytesByUid.size());
        bytesByUid.forEach((uid, bytes) -> stats.insertEntry(null, uid, NetworkStats.SET_DEFAULT,
                NetworkStats.TAG_NONE, bytes[0], 0, bytes[1], 0, 0));
        return stats;
    }

    /** An implementation of the interface that answers the one named method and ignores the others. */
    private static <T> T answering(Class<T> type, String methodName, Function<Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().equals(methodName) ? answer.apply(args) : null));
    }
}
