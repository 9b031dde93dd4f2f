/*
 * Keeps one process-wide table of NAT sessions keyed by source port, bounded in both count and
 * age. createSession purges expired entries, evicts the single oldest entry if the table is still
 * full, and then stores a new record with a resolved host label. Every public method synchronizes
 * on the class, so the shared SparseArray and the cleanup timestamp change only under that lock.
 */
package com.evvivo.nthbe.android.core.proxy;

import android.util.SparseArray;

import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;

public class NatSessionManager {
    static final int MAX_SESSION_COUNT = 700; // 最大连接数
    static final long SESSION_TIMEOUT_NS = 60 * 1000000000L; // 连接超时 60s

    static final SparseArray<NatSession> Sessions = new SparseArray<>();
    private static long lastCleanupNanoTime = 0;
    static final long CLEANUP_INTERVAL_NS = 10 * 1000000000L; // 清除超时会话的时间间隔为 10s

    /* 以源端口为键创建会话 */
    public static synchronized NatSession createSession(int portKey /* 该参数源端口 */, int remoteIP, short remotePort) {
        long now = System.nanoTime();
        // Purging is triggered either by time or by a full table, so expired entries go before any
        // live session is evicted.
        if (now - lastCleanupNanoTime >= CLEANUP_INTERVAL_NS || Sessions.size() >= MAX_SESSION_COUNT) {
            clearExpiredSessions();
        }
        if (Sessions.size() >= MAX_SESSION_COUNT) {
            removeOldestSession();
        }

        NatSession session = new NatSession();
        session.LastNanoTime = now;
        session.RemoteIP = remoteIP;
        session.RemotePort = remotePort;

        // A fake address is mapped back to its host name. If that yields null, or the address is
        // not fake, the IP's string form is stored instead.
        if (PZKey.isFakeIP(remoteIP)) {
            session.RemoteHost = PZDNSProxyServer.reverseLookup(remoteIP);
        }
        if (session.RemoteHost == null) {
            session.RemoteHost = CommonMethods.ipIntToString(remoteIP);
        }

        // put replaces any session already stored under the same source port.
        Sessions.put(portKey, session);
        return session;
    }

    public static synchronized NatSession getSession(int portKey) {
        return Sessions.get(portKey);
    }

    public static synchronized int getSessionCount() {
        return Sessions.size();
    }

    /**
     * Linear scan that is called only from within createSession's lock. A null value is chosen
     * outright because it takes Long.MIN_VALUE, which no later entry can undercut.
     */
    private static void removeOldestSession() {
        int oldestIndex = -1;
        long oldestTime = Long.MAX_VALUE;

        for (int i = 0; i < Sessions.size(); i++) {
            NatSession session = Sessions.valueAt(i);
            if (session == null || session.LastNanoTime < oldestTime) {
                oldestTime = session == null ? Long.MIN_VALUE : session.LastNanoTime;
                oldestIndex = i;
            }
        }

        if (oldestIndex >= 0) {
            Sessions.removeAt(oldestIndex);
        }
    }

    public synchronized static void clearExpiredSessions() {
        long timeNow = System.nanoTime();
        // Iterates backwards so that removeAt does not shift entries that have not yet been
        // visited.
        for (int i = Sessions.size() - 1; i >= 0; i--) {
            NatSession item = Sessions.valueAt(i);
            if (item == null || timeNow - item.LastNanoTime > SESSION_TIMEOUT_NS) {
                Sessions.removeAt(i);
            }
        }
        lastCleanupNanoTime = timeNow;
    }

    public static synchronized void clear() {
        Sessions.clear();
        lastCleanupNanoTime = 0;
    }
}
