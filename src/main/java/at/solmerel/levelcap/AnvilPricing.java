/*
 * Pairs the level cost a player really pays with a copy of it, clamped to at most 39, that a
 * vanilla client can display, and reports the hidden difference between the two.
 */
package at.solmerel.levelcap;

/** Exact semantic cost plus an independently capped value for vanilla clients. */
record AnvilPricing(int actualCost, int visibleCost) {
    AnvilPricing {
        if (actualCost < 0 || visibleCost < 0 || visibleCost > 39 || visibleCost > actualCost) {
            throw new IllegalArgumentException("Invalid anvil price");
        }
    }

    static AnvilPricing from(CostPolicy policy, int vanillaCost, boolean free) {
        int actual = policy.apply(vanillaCost, free);
        if (actual < 0) {
            throw new IllegalArgumentException("Invalid vanilla anvil price");
        }
        // The visible cost is the actual cost clamped to 39, so under UNLIMITED a vanilla cost of
        // 55 gives actual 55, visible 39 and extra 16.
        return new AnvilPricing(actual, Math.min(actual, 39));
    }

    int extraCost() {
        return actualCost - visibleCost;
    }

    boolean canAfford(int playerLevel) {
        return playerLevel >= actualCost;
    }
}
