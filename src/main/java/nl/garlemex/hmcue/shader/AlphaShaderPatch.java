/*
 * Rewrites GLSL for translucent entity fragment shaders so that a marked vertex colour supplies
 * alpha instead of tint. patch is a chain of early returns that checks the config flag, an
 * existing marker, the shader stage, the shader name, the required identifiers and a matching
 * colour line. Only if every check passes does insertUtilities add the decoding helper before
 * main, and then both colour-line forms are rewritten to call it.
 */
package nl.garlemex.hmcue.shader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.garlemex.hmcue.ClientConfig;

public final class AlphaShaderPatch {
    /**
     * Doubles as the helper's include guard, so source that has already been patched is skipped
     * the next time.
     */
    private static final String MARKER = "HMCUE_ALPHA_UTILS";
    private static final String[] TARGETS = {
        "rendertype_entity_translucent"
    };
    /**
     * Checked before TARGETS, so an excluded name is rejected even if it also contains a target.
     */
    private static final String[] EXCLUDED = {
        "item", "text", "gui", "position_tex", "particle", "weather",
        "damagedblock", "crumbling", "destroy_stage", "block_break"
    };
    private static final Pattern COLOR_TEXTURE_VERTEX_MOD = Pattern.compile(
        "vec4\\s+color\\s*=\\s*texture\\s*\\(\\s*Sampler0\\s*,\\s*texCoord0\\s*\\)\\s*\\*\\s*vertexColor\\s*\\*\\s*ColorModulator\\s*;"
    );
    private static final Pattern COLOR_TEXTURE_VERTEX = Pattern.compile(
        "vec4\\s+color\\s*=\\s*texture\\s*\\(\\s*Sampler0\\s*,\\s*texCoord0\\s*\\)\\s*\\*\\s*vertexColor\\s*;"
    );

    private AlphaShaderPatch() {}

    public static String patch(Object id, Object type, String src) {
        if (src == null || !ClientConfig.alphaFadeEnabled || src.contains(MARKER)) {
            return src;
        }
        if (type != null && !String.valueOf(type).toLowerCase().contains("fragment")) {
            return src;
        }
        // For example, "minecraft:shaders/core/rendertype_entity_translucent.fsh" reduces to
        // "rendertype_entity_translucent".
        String shader = shaderName(String.valueOf(id).toLowerCase());
        if (containsAny(shader, EXCLUDED) || !containsAny(shader, TARGETS)) {
            return src;
        }
        if (!src.contains("Sampler0") || !src.contains("texCoord0")
            || (!src.contains("fragColor") && !src.contains("gl_FragData") && !src.contains("gl_FragColor"))) {
            return src;
        }
        if (!COLOR_TEXTURE_VERTEX_MOD.matcher(src).find() && !COLOR_TEXTURE_VERTEX.matcher(src).find()) {
            return src;
        }

        String out = insertUtilities(src);
        // Without the helper the calls to it would not compile, so the source stays as it is.
        if (out.equals(src)) {
            return src;
        }
        // The modulated form is replaced first, and its rewritten line no longer fits the plain
        // pattern, so no line is rewritten twice.
        out = replace(out, COLOR_TEXTURE_VERTEX_MOD, "vec4 color = texture(Sampler0, texCoord0) * hmcue_decode_alpha_marker(vertexColor) * ColorModulator;");
        out = replace(out, COLOR_TEXTURE_VERTEX, "vec4 color = texture(Sampler0, texCoord0) * hmcue_decode_alpha_marker(vertexColor);");
        return out;
    }

    private static String insertUtilities(String src) {
        int mainStart = src.indexOf("void main");
        // A main at index zero also counts as absent.
        if (mainStart <= 0) {
            return src;
        }
        // A vertex colour with r=1, g=4 carries an alpha value in its blue channel.
        String utils = "\n#ifndef HMCUE_ALPHA_UTILS\n#define HMCUE_ALPHA_UTILS\n"
            + "vec4 hmcue_decode_alpha_marker(vec4 color) {\n"
            + "    ivec3 rgb = ivec3(floor(color.rgb * 255.0 + vec3(0.5)));\n"
            + "    return rgb.r == 1 && rgb.g == 4\n"
            + "        ? vec4(1.0, 1.0, 1.0, (float(rgb.b) / 255.0) * color.a)\n"
            + "        : color;\n"
            + "}\n#endif\n\n";
        // Example: a colour of (1/255, 4/255, 128/255, 0.5) rounds to (1, 4, 128) and decodes to
        // white with an alpha of about 0.25.
        return src.substring(0, mainStart) + utils + src.substring(mainStart);
    }

    private static String replace(String src, Pattern pattern, String replacement) {
        // Keeps any $ or backslash in the replacement literal.
        return pattern.matcher(src).replaceAll(Matcher.quoteReplacement(replacement));
    }

    private static String shaderName(String id) {
        String normalised = id.replace('\\', '/');
        // The later of '/' or ':' ends the prefix, and with neither present the start is 0.
        int start = Math.max(normalised.lastIndexOf('/'), normalised.lastIndexOf(':')) + 1;
        String path = normalised.substring(start);
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * This is a plain substring test, so longer names that contain a target still match.
     */
    private static boolean containsAny(String value, String[] needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
