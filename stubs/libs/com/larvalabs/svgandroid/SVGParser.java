// Stand-in for svg-android's parser: swaps one fill/stroke colour in the SVG text, then parses and renders with androidsvg.
package com.larvalabs.svgandroid;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGParser {
    // A fill or stroke value, as an attribute (fill="#rrggbb") or a style property (fill:#rrggbb).
    private static final Pattern PAINT = Pattern.compile("((?:fill|stroke)\\s*(?:=\\s*[\"']|:)\\s*)#([0-9a-fA-F]{6})(?![0-9a-fA-F])");

    public static SVG getSVGFromResource(Resources res, int resId) throws SVGParseException {
        return parse(res.openRawResource(resId), false, 0, 0);
    }

    public static SVG getSVGFromResource(Resources res, int resId, int searchColor, int replaceColor) throws SVGParseException {
        return parse(res.openRawResource(resId), true, searchColor, replaceColor);
    }

    public static SVG getSVGFromInputStream(InputStream in) throws SVGParseException {
        return parse(in, false, 0, 0);
    }

    public static SVG getSVGFromInputStream(InputStream in, int searchColor, int replaceColor) throws SVGParseException {
        return parse(in, true, searchColor, replaceColor);
    }

    /**
     * svg-android parses the SVG with its own parser. Here the text goes to androidsvg instead,
     * and the search colour is swapped only in six-digit hex fill and stroke values, with its
     * alpha bits ignored.
     */
    private static SVG parse(InputStream in, boolean swap, int searchColor, int replaceColor) {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (swap) text = swapColor(text, searchColor & 0xFFFFFF, String.format("#%06x", replaceColor & 0xFFFFFF));
            return new SVG(com.caverock.androidsvg.SVG.getFromString(text).renderToPicture());
        } catch (IOException | com.caverock.androidsvg.SVGParseException e) {
            throw new SVGParseException(e);
        }
    }

    private static String swapColor(String text, int search, String replacement) {
        Matcher m = PAINT.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String paint = Integer.parseInt(m.group(2), 16) == search ? m.group(1) + replacement : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(paint));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
