package app.icons;

import com.evvivo.nthbekit.NativeCapture;
import com.evvivo.nthbekit.NativeTun;

import java.util.function.LongFunction;

/** Loads a rule's text from the tunnel for the record's policy generation. */
public final class CaptureRuleTextLoader implements LongFunction<String> {
    public final NativeTun tun;
    public final NativeCapture.Record generation;

    public CaptureRuleTextLoader(NativeTun tun, NativeCapture.Record index) {
        this.tun = tun;
        this.generation = index;
    }

    @Override
    public String apply(long ruleIndex) {
        // The policy generation is read from the record on each call.
        return tun.captureRuleText(generation.policyGeneration, ruleIndex);
    }
}
