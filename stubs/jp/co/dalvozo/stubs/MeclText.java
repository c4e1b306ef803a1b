package jp.co.dalvozo.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the engine stand-in (see ShadowMeCL): reads a composition text NNNN/Text/aText.dat
 * (UTF-16LE with BOM, the markup ShadowMCCImportEPUB writes, summed up at the top of ShadowMeCL)
 * into units.
 * Every unit keeps its byte offset in the file as it lies on disk (BOM and markup counted).
 */
final class MeclText {
    static final int CHAR = 0;
    /** End of a paragraph (\n): ends the current line if it holds anything. */
    static final int PARA = 1;
    /** &lt;BR /&gt;: ends the current line, even an empty one. */
    static final int BR = 2;
    static final int PAGE = 3;
    static final int RULE = 4;
    static final int IMAGE = 5;
    /** The gap between two table cells. */
    static final int GAP = 6;

    static final class Unit {
        int kind;
        int pos;
        /** The character (CHAR) or the image's SRC (IMAGE). */
        String text;
        /** Heading size in percent. */
        int size = 100;
        /** Index into links, -1 outside a link. */
        int link = -1;
        /** The position of the &lt;TD&gt; of the table cell holding it, -1 outside a table. */
        int cell = -1;
        /** On the first character of a ruby base: the reading and the number of base characters. */
        String ruby;
        int rubyCount;
        int width;
        int height;
    }

    static final class Link {
        String href;
    }

    final byte[] raw;
    final String chars;
    final List<Unit> units = new ArrayList<Unit>();
    final List<Link> links = new ArrayList<Link>();

    MeclText(byte[] raw, int[] headingSizes) {
        this.raw = raw;
        this.chars = new String(raw, StandardCharsets.UTF_16LE);
        int size = 100;
        int link = -1;
        int cell = -1;
        int cells = 0;
        int rubyStart = -1;
        StringBuilder reading = null;
        int i = (chars.length() > 0 && chars.charAt(0) == '\uFEFF') ? 1 : 0;
        while (i < chars.length()) {
            char c = chars.charAt(i);
            int start = i;
            if (c == '<') {
                int end = tagEnd(i);
                String tag = chars.substring(i + 1, end);
                i = end + 1;
                boolean close = tag.startsWith("/");
                String name = tagName(close ? tag.substring(1) : tag);
                if (reading != null && !name.equals("RT") && !name.equals("RUBY")) {
                    continue;
                }
                if (name.equals("PAGE")) {
                    add(PAGE, start, null);
                } else if (name.equals("BR")) {
                    add(BR, start, null);
                } else if (name.equals("HR")) {
                    add(RULE, start, null);
                } else if (name.length() == 2 && name.charAt(0) == 'H' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
                    size = close ? 100 : headingSizes[name.charAt(1) - '1'];
                } else if (name.equals("A")) {
                    if (close) {
                        link = -1;
                    } else {
                        Link l = new Link();
                        l.href = attr(tag, "HREF");
                        links.add(l);
                        link = links.size() - 1;
                    }
                } else if (name.equals("IMG")) {
                    Unit u = add(IMAGE, start, attr(tag, "SRC"));
                    u.width = toInt(attr(tag, "WIDTH"));
                    u.height = toInt(attr(tag, "HEIGHT"));
                    u.link = link;
                } else if (name.equals("RUBY")) {
                    rubyStart = close ? -1 : units.size();
                } else if (name.equals("RT")) {
                    if (!close) {
                        reading = new StringBuilder();
                    } else if (reading != null) {
                        if (rubyStart >= 0 && rubyStart < units.size()) {
                            units.get(rubyStart).ruby = reading.toString();
                            units.get(rubyStart).rubyCount = units.size() - rubyStart;
                        }
                        reading = null;
                    }
                } else if (name.equals("TR")) {
                    cells = 0;
                    if (!close) {
                        add(PARA, start, null);
                    }
                } else if (name.equals("TD")) {
                    if (close) {
                        cell = -1;
                    } else {
                        if (cells++ > 0) {
                            add(GAP, start, null);
                        }
                        cell = 2 * start;
                    }
                } else if (name.equals("TABLE") && close) {
                    add(PARA, start, null);
                }
                continue;
            }
            if (c == '\\' && i + 1 < chars.length()) {
                i++;
                c = chars.charAt(i);
            }
            int n = (Character.isHighSurrogate(c) && i + 1 < chars.length()) ? 2 : 1;
            String s = chars.substring(i, i + n);
            i += n;
            if (reading != null) {
                reading.append(s);
            } else if (c == '\n') {
                add(PARA, start, null);
            } else {
                Unit u = add(CHAR, start, s);
                u.size = size;
                u.link = link;
                u.cell = cell;
            }
        }
    }

    private Unit add(int kind, int charIndex, String text) {
        Unit u = new Unit();
        u.kind = kind;
        u.pos = 2 * charIndex;
        u.text = text;
        units.add(u);
        return u;
    }

    /** Index of the first unescaped '&gt;' after the '&lt;' at i (or the end of the text). */
    private int tagEnd(int i) {
        for (int j = i + 1; j < chars.length(); j++) {
            char c = chars.charAt(j);
            if (c == '\\') {
                j++;
            } else if (c == '>') {
                return j;
            }
        }
        return chars.length();
    }

    private static String tagName(String tag) {
        int n = 0;
        while (n < tag.length() && Character.isLetterOrDigit(tag.charAt(n))) {
            n++;
        }
        return tag.substring(0, n);
    }

    /** The value of KEY="value" in a tag, with its backslash escapes undone; null if absent. */
    static String attr(String tag, String key) {
        int i = tag.indexOf(" " + key + "=\"");
        if (i < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int j = i + key.length() + 3; j < tag.length(); j++) {
            char c = tag.charAt(j);
            if (c == '\\' && j + 1 < tag.length()) {
                c = tag.charAt(++j);
            } else if (c == '"') {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True for units that a position can resolve to (characters and images). */
    static boolean drawn(Unit u) {
        return u.kind == CHAR || u.kind == IMAGE;
    }

    /**
     * The drawn text of the units with positions from start to end, both ends included (a
     * negative end runs to the end); a line break, or a paragraph end after text, gives '\n'. With readable
     * set, a ruby base is replaced by its reading. If positions is given, it receives the position
     * of the unit behind each char of the result.
     */
    String text(int start, int end, boolean readable, List<Integer> positions) {
        StringBuilder sb = new StringBuilder();
        int skip = 0;
        for (Unit u : units) {
            if (u.pos < start || (end >= 0 && u.pos > end)) {
                continue;
            }
            String s = null;
            if (u.kind == CHAR) {
                s = u.text;
                if (readable && u.ruby != null) {
                    s = u.ruby;
                    skip = u.rubyCount;
                }
                if (skip > 0 && s == u.text) {
                    s = null;
                }
                if (skip > 0) {
                    skip--;
                }
            } else if (sb.length() > 0 && (u.kind == BR || (u.kind == PARA && sb.charAt(sb.length() - 1) != '\n'))) {
                s = "\n";
            }
            if (s != null) {
                sb.append(s);
                for (int k = 0; positions != null && k < s.length(); k++) {
                    positions.add(u.pos);
                }
            }
        }
        return sb.toString();
    }
}
