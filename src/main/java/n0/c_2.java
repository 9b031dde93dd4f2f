package n0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and verifies a bootstrap manifest. A manifest is trusted only with a valid signature of
 * the service's signing key, which this build does not carry, so every manifest is refused.
 */
public final class c_2 {

    private c_2() {
    }

    /** The manifest document: {"expires": seconds, "seeds": [...], "emergency": [...], "signature": "..."}. */
    public static JSONObject c(String body) throws JSONException {
        return new JSONObject(body);
    }

    /** The verified manifest at time now (seconds); throws for an expired or unverifiable one. */
    public static a_2 e(JSONObject manifest, long now) throws JSONException {
        long expires = manifest.getLong("expires");
        if (expires <= now) {
            throw new JSONException("Manifest expired");
        }
        if (!verified(manifest)) {
            throw new JSONException("Manifest signature not verified");
        }
        return new a_2(seeds(manifest.optJSONArray("seeds")), seeds(manifest.optJSONArray("emergency")), expires);
    }

    private static boolean verified(JSONObject manifest) {
        // No signing key is present in this build: nothing verifies.
        return false;
    }

    private static List<f> seeds(JSONArray list) throws JSONException {
        List<f> seeds = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject seed = list.getJSONObject(i);
            seeds.add(new f(seed.getString("address"), seed.optInt("port", 443), seed.optString("name", "www.nthbe.com")));
        }
        return seeds;
    }
}
