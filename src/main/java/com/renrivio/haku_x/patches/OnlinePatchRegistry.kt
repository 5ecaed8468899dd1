/*
 * Decides whether a patch entry has an online approval and reports the result as user-facing text.
 * semanticHash serialises a pack's fields into a canonical byte stream and hashes it. approval
 * requires exactly one registry record that matches both that hash and the content hash, plus the
 * title, revision and emulator. description turns the result into a label.
 */
package com.renrivio.haku_x.patches

import com.renrivio.haku_x.advanced.CompatibilityIdentity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

internal object OnlinePatchRegistry {
    // Empty, so online patch loading is fail-closed.
    internal val approvals: List<OnlinePatchApproval> = emptyList()

    internal fun semanticHash(pack: PatchPack): String {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            // Writes a length-prefixed UTF-8 string.
            fun text(value: String) {
                val encoded = value.toByteArray(Charsets.UTF_8)
                out.writeInt(encoded.size)
                out.write(encoded)
            }
            // The version tag and the length prefixes keep different field sequences from
            // producing the same bytes.
            text("hakux-online-approval-v1")
            listOf(pack.id, pack.name, pack.version, pack.author, pack.description, pack.emulatorBase).forEach(::text)
            out.writeLong(pack.titleId)
            out.writeInt(pack.revisions.size)
            // Revisions and conflicts are sorted, so their collection order does not change the
            // hash, while writes are hashed in their given order.
            pack.revisions.sorted().forEach(out::writeLong)
            out.writeInt(pack.conflicts.size)
            pack.conflicts.sorted().forEach(::text)
            out.writeInt(pack.writes.size)
            pack.writes.forEach { write ->
                out.writeLong(write.address)
                out.writeInt(write.expected.size)
                write.expected.forEach(out::writeInt)
                out.writeInt(write.replacement.size)
                write.replacement.forEach(out::writeInt)
            }
        }
        return PatchPack.hash(bytes.toByteArray())
    }

    internal fun approval(
        entry: PatchEntry,
        game: String?,
        emulator: String,
        registry: List<OnlinePatchApproval> = approvals,
    ): OnlinePatchApproval? {
        val identity = CompatibilityIdentity.fromGameKey(game) ?: return null
        if (!entry.available || !entry.pack.matches(game, emulator)) return null
        val digest = Regex("[0-9a-f]{64}")
        // singleOrNull returns null when no record or more than one record matches, so a duplicate
        // approval withdraws approval. The 64-character lowercase hex check rejects malformed
        // digests. The emulator base is compared with the text before the first dash, so "abc-1.2"
        // gives "abc".
        return registry.singleOrNull { approval ->
            digest.matches(approval.contentSha256) &&
                digest.matches(approval.semanticSha256) &&
                approval.contentSha256 == entry.hash &&
                approval.semanticSha256 == semanticHash(entry.pack) &&
                approval.patchId == entry.pack.id &&
                approval.titleId == identity.titleId &&
                approval.revisions.contains(identity.revision) && approval.revisions.isNotEmpty() &&
                approval.revisions.all { it in entry.pack.revisions } &&
                approval.emulatorBase == emulator.substringBefore('-') &&
                approval.emulatorBase == entry.pack.emulatorBase &&
                approval.rationale.isNotBlank() && approval.reviewReference.isNotBlank()
        }
    }

    fun description(
        entry: PatchEntry,
        game: String?,
        emulator: String,
    ): String {
        // Only an entry with an approval is reported as reviewed; any other is offline only.
        approval(entry, game, emulator)?.let { return "Reviewed for online play · ${it.rationale}" }
        return "Not approved for online play · offline only"
    }
}
