/*
 * Immutable progress snapshot for one objective; both maps are copied so caller changes never
 * reach it.
 */
package br.com.dalnoren.domain;

import java.util.Map;

public record ActingProgress(int count, int target, boolean complete,
                             Map<String, Integer> counters, Map<String, Integer> requirements) {
    public ActingProgress {
        counters = Map.copyOf(counters);
        requirements = Map.copyOf(requirements);
    }
}
