package n0;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The process's pool of recovery Seeds: those of the last accepted manifest, ordered by their
 * last good time, with failed Seeds skipped until the pool is reset and emergency Seeds resting
 * for a while after a failure. The manifest refresh runs on one background thread at a time.
 */
public final class e_2 {

    public static volatile e_2 k;

    private static final long EMERGENCY_REST_MILLIS = 60_000L;

    public final SharedPreferences a;
    public final AtomicInteger e = new AtomicInteger();
    public final Map<String, Long> f_2 = new HashMap<>();
    public final Set<String> g = new HashSet<>();
    private final Map<String, Long> emergencyRest = new HashMap<>();
    private final ExecutorService refresher = Executors.newSingleThreadExecutor();
    private boolean refreshing;
    private a_2 manifest;

    public e_2(Context context) {
        this.a = context.getSharedPreferences("nthbe-service-recovery", Context.MODE_PRIVATE);
    }

    /** Starts a manifest refresh unless one is running; an accepted manifest replaces the Seeds. */
    public void i(Supplier<a_2> refresh) {
        final int generation = e.get();
        synchronized (this) {
            if (refreshing) {
                return;
            }
            refreshing = true;
        }
        refresher.execute(() -> {
            a_2 fresh = null;
            try {
                fresh = refresh.get();
            } finally {
                synchronized (e_2.this) {
                    refreshing = false;
                    if (fresh != null && generation == e.get()) {
                        manifest = fresh;
                    }
                }
            }
        });
    }

    /** The usable Seeds of a ladder at now (elapsed ms), fastest first. */
    public synchronized List<f> e(p_2 kind, long now) {
        List<f> seeds = new ArrayList<>();
        if (manifest == null || manifest.c * 1000L <= System.currentTimeMillis()) {
            return seeds;
        }
        for (f seed : kind == p_2.STANDARD ? manifest.a : manifest.b) {
            if (g.contains(seed.id())) {
                continue;
            }
            Long restUntil = emergencyRest.get(seed.id());
            if (kind == p_2.EMERGENCY && restUntil != null && restUntil > now) {
                continue;
            }
            seeds.add(seed);
        }
        seeds.sort((x, y) -> Long.compare(elapsedOf(x), elapsedOf(y)));
        return seeds;
    }

    private long elapsedOf(f seed) {
        Long elapsed = f_2.get(seed.id());
        return elapsed == null ? Long.MAX_VALUE : elapsed;
    }

    /** A Seed answered in elapsed ms. */
    public synchronized void h(long elapsed, f seed, p_2 kind) {
        f_2.put(seed.id(), elapsed);
        g.remove(seed.id());
        emergencyRest.remove(seed.id());
    }

    /** A standard Seed failed: skipped until the pool is reset. */
    public synchronized void g(f seed) {
        g.add(seed.id());
        f_2.remove(seed.id());
    }

    /** An emergency Seed failed at now (elapsed ms): it rests for a while. */
    public synchronized void f(long now, f seed, p_2 kind) {
        emergencyRest.put(seed.id(), now + EMERGENCY_REST_MILLIS);
    }

    /** Clears the emergency rests (after both ladders were used up, or on a reset). */
    public synchronized void b() {
        emergencyRest.clear();
    }
}
