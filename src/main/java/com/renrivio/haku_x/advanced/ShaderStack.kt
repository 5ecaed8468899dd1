/*
 * Merges two shader presets into one combined preset, running the pre preset's passes first and
 * the post preset's passes after them. build reads both presets through readPreset, which follows
 * #reference lines, and checks the pass counts, aliases, lookup textures and parameter names for
 * clashes. It then loads every post source and its includes through readSource. The presets,
 * sources and parameters are hashed into a cache id, and an existing output under that id is
 * returned at once. Otherwise the post sources are rewritten with shifted pass numbers into a
 * fresh staging folder, the merged preset is written there, and the folder is renamed into place.
 * Every file lookup goes through confined.
 */
package com.renrivio.haku_x.advanced

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs

object ShaderStack {
    /**
     * A raw preset value together with the preset or source file it came from, so a relative path
     * in it resolves against that file's folder.
     */
    data class Value(val text: String, val origin: File)
    data class Result(val file: File, val parameters: Map<String, Float>)

    /**
     * Keys that carry a pass index; build adds the pass offset to the trailing number, so post
     * shader0 becomes shader3 when the pre preset has three passes.
     */
    private val indexed = Regex("(shader|filter_linear|wrap_mode|float_framebuffer|srgb_framebuffer|mipmap_input|alias|frame_count_mod|scale_type|scale_type_x|scale_type_y|scale|scale_x|scale_y)([0-9]+)")
    private val identifier = Regex("[A-Za-z_][A-Za-z_0-9]*")

    fun build(root: File, pre: File, preParameters: Map<String, Float>, post: File, postParameters: Map<String, Float>): Result {
        val base = root.canonicalFile
        val preset = readPreset(base, pre)
        val postPreset = readPreset(base, post)
        /**
         * offset is the pre pass count, which is also the index the first post pass takes in the
         * combined chain.
         */
        val offset = passCount(preset)
        val postCount = passCount(postPreset)
        /**
         * The combined chain may hold at most 16 passes, the same cap passCount puts on each
         * preset.
         */
        require(offset + postCount <= 16) { "Stack exceeds 16 passes" }
        require(preset["feedback_pass"] == null && preset["imports"] == null && postPreset["imports"] == null) {
            "Imported uniform/feedback configuration is unsupported in a stack"
        }
        val aliasKeys = Regex("alias[0-9]+")
        /**
         * Aliases from both presets, plus the name reserved for the last pre pass, must be valid
         * identifiers and pairwise distinct; empty aliases are ignored.
         */
        val aliases = preset.filterKeys { aliasKeys.matches(it) }.values.map { it.text }.filter { it.isNotEmpty() } +
            postPreset.filterKeys { aliasKeys.matches(it) }.values.map { it.text }.filter { it.isNotEmpty() } +
            "HAKU_PreOutput"
        require(aliases.all { identifier.matches(it) } && aliases.distinct().size == aliases.size) {
            "Conflicting or unsupported pass aliases"
        }
        val textures = listValue(preset, "textures")
        val postTextures = listValue(postPreset, "textures")
        /**
         * Lookup texture names become keys in the merged file, so a name used by both stages is
         * rejected.
         */
        require(textures.plus(postTextures).distinct().size == textures.size + postTextures.size) {
            "Conflicting lookup texture names"
        }
        val sources = linkedMapOf<File, String>()
        val include = Regex("(?m)^\\s*#include\\s+\"([^\"]+)\"")
        /**
         * Only post pass sources are read and copied, because their pass indices must be
         * rewritten; pre pass files are referenced where they are.
         */
        repeat(postCount) { readSource(sources, include, base, resolve(base, postPreset.getValue("shader$it"))) }
        /**
         * Post names come from every loaded post source, includes too, while the pre side below
         * scans only each pass's top-level file.
         */
        val postParams = sources.values.flatMap { source -> Regex("#pragma\\s+parameter\\s+([A-Za-z_][A-Za-z_0-9]*)").findAll(source).map { it.groupValues[1] }.toList() }.toSet()
        // The pre stage's own pass sources declare parameters too, so they join its names.
        val preParams = (0 until offset).flatMap { pass -> Regex("#pragma\\s+parameter\\s+([A-Za-z_][A-Za-z_0-9]*)").findAll(resolve(base, preset.getValue("shader$pass")).readText()).map { it.groupValues[1] }.toList() }
        val preNames = (listValue(preset, "parameters") + preParameters.keys + preParams).toSet()
        val postNames = (listValue(postPreset, "parameters") + postParameters.keys + postParams).toSet()
        require(preNames.intersect(postNames).isEmpty()) { "Shader stages have conflicting parameter names" }
        /**
         * Because the two stages share no parameter names, this plus cannot overwrite a value.
         */
        val parameters = preParameters + postParameters
        /**
         * The abs test also rejects NaN and infinities, since NaN fails every comparison and an
         * infinity exceeds Float.MAX_VALUE.
         */
        require(parameters.size <= 64 && parameters.values.all { abs(it) <= Float.MAX_VALUE }) { "Stack parameter limit exceeded" }
        val digest = MessageDigest.getInstance("SHA-256")
        /**
         * A zero byte follows each string, so inputs such as "ab","c" and "a","bc" feed different
         * bytes into the digest.
         */
        fun hash(value: String) { digest.update(value.toByteArray()); digest.update(0) }
        hash("stack-v1"); hash(base.path)
        /**
         * Sorting the keys makes the id independent of property order in the preset files.
         */
        listOf(preset, postPreset).forEach { values -> values.toSortedMap().forEach { (key, value) -> hash(key); hash(value.text); hash(value.origin.path) } }
        sources.toSortedMap(compareBy { it.path }).forEach { (file, text) -> hash(file.path); hash(text) }
        parameters.toSortedMap().forEach { (key, value) -> hash(key); hash(value.toString()) }
        /**
         * "and 255" turns the signed byte into 0..255 before formatting; the id keeps the first 20
         * hex digits.
         */
        val id = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }.take(20)
        val cache = File(base, ".stack-cache")
        check(cache.isDirectory || cache.mkdirs())
        val dest = File(cache, id)
        val finalName = "stack--${shortName(pre)}--${shortName(post)}--$id.slangp"
        val output = File(dest, finalName)
        /**
         * A finished output for the same inputs is reused without writing anything.
         */
        if (output.isFile) return Result(output, parameters)
        /**
         * Work goes into a uniquely named staging folder, so a partly written stack is not placed
         * under dest.
         */
        val stage = File(cache, ".stage-${UUID.randomUUID()}").apply { check(mkdirs()) }
        /**
         * Paths point at dest rather than stage, because stage is renamed to dest before the
         * preset is used.
         */
        fun postFile(file: File): File = File(dest, "post/${file.relativeTo(base).invariantSeparatorsPath}")
        try {
            for ((file, source) in sources) {
                // Only live code must name a post pass in range; a pass named in a comment is left as written.
                val code = source.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "").replace(Regex("//[^\\n]*"), "")
                require(Regex("\\bPass(Output|Feedback)([0-9]+)(Size)?\\b").findAll(code).all { it.groupValues[2].toInt() < postCount }) { "Invalid post-render pass reference" }
                // Include lines are rewritten to the absolute path of the copied include, so the
                // copies reference each other instead of the originals.
                val text = include.replace(source) { "#include ${quoted(postFile(resolve(base, Value(it.groupValues[1], file))).absolutePath)}" }
                    .replace(Regex("\\bPass(Output|Feedback)([0-9]+)(Size)?\\b")) {
                        val i = it.groupValues[2].toInt()
                        // After the check above, only references inside comments can be out of
                        // range here, and they are left unchanged.
                        if (i >= postCount) return@replace it.value
                        "Pass${it.groupValues[1]}${i + offset}${it.groupValues[3]}"
                    }.replace(Regex("\\bOriginalSize\\b"), "HAKU_PreOutputSize")
                    .replace(Regex("\\bOriginal\\b"), "HAKU_PreOutput")
                val out = File(stage, "post/${file.relativeTo(base).invariantSeparatorsPath}")
                out.parentFile.let { if (!it.isDirectory) check(it.mkdirs()) }
                out.writeText(text)
            }
            // shaders goes in first so it leads the written file; other keys follow in insertion
            // order.
            val combined = linkedMapOf<String, String>(); combined["shaders"] = (offset + postCount).toString()
            // Copies one preset's properties into combined, adding delta to indexed keys; source
            // says whether shader paths point at the rewritten copies.
            fun append(values: Map<String, Value>, delta: Int, source: Boolean) {
                val textureNames = listValue(values, "textures"); val parameterNames = listValue(values, "parameters")
                values.forEach { (key, value) ->
                    if (key == "shaders" || key == "textures" || key == "parameters") return@forEach
                    val match = indexed.matchEntire(key)
                    val outKey = if (match != null) "${match.groupValues[1]}${match.groupValues[2].toInt() + delta}" else key
                    val outValue = when {
                        match?.groupValues?.get(1) == "shader" -> (if (source) postFile(resolve(base, value)) else resolve(base, value)).absolutePath
                        // A key listed in textures names a lookup texture, and its value is an
                        // image path made absolute.
                        key in textureNames -> resolve(base, value).absolutePath
                        // feedback_pass must index a post pass and is shifted like the other
                        // indices.
                        key == "feedback_pass" -> { val i = value.text.toInt(); require(i in 0 until postCount); (i + delta).toString() }
                        else -> value.text
                    }
                    // Two properties landing on the same key, such as a non-indexed key set by
                    // both presets, abort the build.
                    require(!combined.containsKey(outKey)) { "Conflicting preset property: $outKey" }
                    combined[outKey] = outValue
                }
            }
            append(preset, 0, false); append(postPreset, offset, true)
            // With three pre passes this writes alias2, naming the last pre output that the
            // rewritten Original references use.
            combined["alias${offset - 1}"] = "HAKU_PreOutput"
            combined["textures"] = textures.plus(postTextures).joinToString(";")
            combined["parameters"] = listValue(preset, "parameters").plus(listValue(postPreset, "parameters")).distinct().joinToString(";")
            val final = File(stage, finalName)
            // Every value is written quoted, which quoted allows only when it holds no quote or
            // line break.
            final.writeText(combined.entries.joinToString("\n", postfix = "\n") { "${it.key} = ${quoted(it.value)}" })
            // If the rename fails but the output exists, another build published the same id
            // first, and its result is used.
            if (!stage.renameTo(dest) && !output.isFile) error("Cannot publish shader stack")
            // Other cache folders named by a 20-hex id are pruned to the three most recently
            // modified; staging folders do not match the pattern.
            cache.listFiles().orEmpty().filter { it.isDirectory && it.name.matches(Regex("[a-f0-9]{20}")) && it != dest }
                .sortedByDescending { it.lastModified() }.drop(3).forEach { it.deleteRecursively() }
        } catch (error: Throwable) { stage.deleteRecursively(); throw error }
        /**
         * After a successful rename stage no longer exists, so this only removes it when another
         * build published first.
         */
        stage.deleteRecursively()
        return Result(output, parameters)
    }

    /**
     * Returns the canonical file only when it lies strictly below base and is a regular file;
     * comparing canonical paths resolves links and ".." segments before the check.
     */
    private fun confined(base: File, file: File): File {
        val canonical = file.canonicalFile
        require(canonical.path.startsWith(base.path + File.separator) && canonical.isFile) {
            "Shader dependency is missing or outside the shader folder"
        }
        return canonical
    }

    private fun resolve(base: File, value: Value): File {
        // Absolute values are taken as given; relative ones resolve against the folder of the file
        // that holds them.
        val candidate = File(value.text).let { if (it.isAbsolute) it else File(value.origin.parentFile, value.text) }
        return confined(base, candidate)
    }

    /**
     * Referenced presets are read first in line order, each later one overriding earlier keys, and
     * the file's own keys are applied last so they win. visiting holds the chain being read,
     * rejecting cycles and nesting past 16; files above 128 KiB are refused.
     */
    private fun readPreset(base: File, file: File, visiting: Set<String> = emptySet()): LinkedHashMap<String, Value> {
        val preset = confined(base, file)
        require(preset.path !in visiting && visiting.size < 16 && preset.length() <= 128 * 1024) { "Preset reference cycle or size limit" }
        val result = linkedMapOf<String, Value>(); val own = linkedMapOf<String, Value>()
        preset.readLines().forEach { raw ->
            val line = raw.trim()
            if (line.startsWith("#reference")) {
                val parsed = Regex("#reference\\s+\"([^\"]+)\"\\s*(?:#.*)?").matchEntire(line) ?: error("Unsupported preset reference")
                result.putAll(readPreset(base, resolve(base, Value(parsed.groupValues[1], preset)), visiting + preset.path))
            } else if (line.isNotEmpty() && !line.startsWith('#')) {
                // A value is either a quoted string or the text before a trailing # comment,
                // trimmed in both cases.
                val parsed = Regex("([A-Za-z_][A-Za-z_0-9]*)\\s*=\\s*(?:\"([^\"]*)\"|([^#]*))\\s*(?:#.*)?").matchEntire(line) ?: error("Unsupported preset syntax")
                own[parsed.groupValues[1]] = Value((parsed.groups[2]?.value ?: parsed.groupValues[3]).trim(), preset)
            }
        }
        result.putAll(own)
        return result
    }

    /**
     * The count must be 1..16 and every key from shader0 to shader(count-1) must exist.
     */
    private fun passCount(values: Map<String, Value>): Int {
        val count = values["shaders"]?.text?.toIntOrNull() ?: error("Missing shader pass count")
        require(count in 1..16 && (0 until count).all { values.containsKey("shader$it") }) { "Invalid shader pass count" }
        return count
    }

    /**
     * Example: "a;;b; " gives [a, b].
     */
    private fun listValue(values: Map<String, Value>, key: String): List<String> = values[key]?.text?.split(';')?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Loads the file and its quoted includes depth-first, keyed by canonical file so a file
     * included twice is read once; limits are 256 files, 1 MiB per file and 8 Mi characters in
     * total.
     */
    private fun readSource(sources: LinkedHashMap<File, String>, include: Regex, base: File, file: File) {
        val resolved = confined(base, file)
        if (resolved in sources) return
        require(sources.size < 256 && resolved.length() <= 1024 * 1024) { "Shader source limit exceeded" }
        val text = resolved.readText()
        sources[resolved] = text
        require(sources.values.sumOf { it.length } <= 8 * 1024 * 1024) { "Shader source budget exceeded" }
        // Strip comments so only live code is checked for unsupported semantics.
        val code = text.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "").replace(Regex("//[^\\n]*"), "")
        require(!code.contains(Regex("\\bOriginalHistory[0-9]*")) && !code.contains(Regex("\\bPassPrev[0-9]+"))) {
            "Original-history/legacy pass semantics are unsupported in a stack"
        }
        require(!code.contains("#include <")) { "System shader includes are unsupported in a stack" }
        // Includes are found in the raw text, so an include inside a comment is followed as well.
        include.findAll(text).forEach { readSource(sources, include, base, resolve(base, Value(it.groupValues[1], resolved))) }
    }

    /**
     * Example: "my crt--v2.slangp" gives "my_crt-v2"; collapsing hyphen runs keeps "--" out of
     * each part, so the separators in the output name stand apart.
     */
    private fun shortName(file: File): String = file.nameWithoutExtension.replace(Regex("[^A-Za-z0-9_-]"), "_").replace(Regex("-+"), "-").take(28)
    private fun quoted(value: String): String { require('"' !in value && '\n' !in value && '\r' !in value) { "Unsupported quote in shader path/value" }; return "\"$value\"" }
}
