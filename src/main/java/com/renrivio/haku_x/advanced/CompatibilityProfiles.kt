/*
 * Holds the built-in rule catalog and turns a startup mode plus a game key into a pool decision.
 * Explicit modes bypass the catalog. AUTO needs a parsable identity and exactly one automatic
 * matching rule.
 */
package com.renrivio.haku_x.advanced

object CompatibilityProfiles {
    /** High initial pool placement for Halo CE's new-game crash; see docs/HALO5.9.1.md. */
    val haloPool = CompatibilityRule(
        id = "halo-ce-high-pool-v1",
        titleId = 0x4D53_0004L,
        revisions = setOf(8L),
        emulatorBase = "1.3.0",
        automatic = true,
        reason =
        "High initial kernel pool placement for Halo CE's new-game bay crash",
        evidence =
        "docs/HALO5.9.1.md: user reports successful workaround and 5.9 operation; " +
            "certificate title ID/revision supplied as 4D530004.8; independent logs/repeat tests pending",
    )

    val rules: List<CompatibilityRule> = listOf(haloPool)

    fun resolvePool(
        mode: CompatibilityMode,
        gameKey: String?,
        emulatorVersion: String,
        catalog: List<CompatibilityRule> = rules,
    ): CompatibilityDecision {
        // ON and OFF are applied as given, with no rule id.
        if (mode != CompatibilityMode.AUTO) {
            return CompatibilityDecision(mode == CompatibilityMode.ON, mode, "Explicit startup profile override", null)
        }
        val identity = CompatibilityIdentity.fromGameKey(gameKey)
            ?: return CompatibilityDecision(false, mode, "No verified title/revision identity", null)
        // Non-automatic rules never enable the pool here, even when the title, revision and build
        // all match.
        val matches = catalog.filter { it.automatic && it.matches(identity, emulatorVersion) }
        // Two or more matches count as no match. A known title with an unmatched revision or
        // build, e.g. 4D530004.9, gets a hint to try On.
        return matches.singleOrNull()?.let { CompatibilityDecision(true, mode, it.reason, it.id) }
            ?: catalog.firstOrNull { it.titleId == identity.titleId }
                ?.let { CompatibilityDecision(false, mode, "No approved automatic rule for this revision/build; use On to test", null) }
            ?: CompatibilityDecision(false, mode, "No matching automatic rule", null)
    }
}
