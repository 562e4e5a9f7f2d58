/*
 * Turns a vanilla anvil cost into the cost charged: a free sender pays 0, CAPPED mode clamps to
 * the cap, and UNLIMITED passes the cost through unchanged.
 */
package at.solmerel.levelcap;

/** Applies the configured cap, or free access, to a vanilla anvil cost. */
record CostPolicy(Mode mode, int cap) {
    enum Mode { UNLIMITED, CAPPED }

    CostPolicy {
        if (mode == null || cap < 1 || cap >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException("mode must be UNLIMITED or CAPPED; max-level-cost must be 1..2147483646");
        }
        if (mode == Mode.CAPPED && cap > 39) {
            throw new IllegalArgumentException("CAPPED requires max-level-cost <= 39 for vanilla client compatibility");
        }
    }

    int apply(int vanillaCost, boolean free) {
        // Negative costs come back unchanged even for free senders, and AnvilPricing.from then
        // rejects them.
        if (vanillaCost < 0) {
            return vanillaCost;
        }
        if (free) {
            return 0;
        }
        return mode == Mode.CAPPED ? Math.min(vanillaCost, cap) : vanillaCost;
    }
}
