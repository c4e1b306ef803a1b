package jp.co.dalvozo.stubs;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the engine stand-in (see ShadowMeCL): a simple grid layout of a content's units into
 * sheets. Characters sit in square cells of the character size, one after another along a line
 * at the character pitch; lines follow at the line pitch, a margin of one character size away
 * from the area's edges. Vertical text (textDir 1) runs top to bottom in columns from right to
 * left, horizontal text left to right in rows from top to bottom. Coordinates are sheet pixels.
 */
final class MeclLayout {

    /** One placed item: a character, a ruby character, an image or a rule. */
    static final class Item {
        MeclText.Unit unit;
        /** The cell, or the rule's line from (left, top) to (right, bottom). */
        final Rect rect = new Rect();
        /** The character size in pixels. */
        int size;
        /** Ruby characters are drawn but not hit or selected. */
        boolean ruby;
        /** The line of the sheet it sits on. */
        int line;
    }

    static final class Sheet {
        final List<Item> chars = new ArrayList<Item>();
        final List<Item> images = new ArrayList<Item>();
        final List<Item> rules = new ArrayList<Item>();
        int top = -1;
        int last = -1;
        int lines;
        /** In a spread: the last position of its first page (-1 on a single page). */
        int firstLast = -1;
    }

    private static final class Line {
        final List<Item> items = new ArrayList<Item>();
        int thick;
        int length;
        boolean pageBefore;
        /** The &lt;HR /&gt; of a rule line. */
        MeclText.Unit rule;
        int startPos = -1;
    }

    final List<Sheet> sheets = new ArrayList<Sheet>();
    private final List<Line> lines = new ArrayList<Line>();
    private boolean pageNext;
    final boolean vertical;
    final int charSize;
    /** Two pages a sheet (see pairPages). */
    boolean spread;
    /** The size across the lines that the fullest sheet needs, margins included. */
    int extent;

    MeclLayout(List<MeclText.Unit> units, int from, int to, int areaWidth, int areaHeight,
            int charSize, int charPitch, int linePitch, boolean vertical, boolean ruby) {
        this.vertical = vertical;
        this.charSize = charSize;
        int margin = Math.max(0, Math.min(charSize, (Math.min(areaWidth, areaHeight) - charSize) / 2));
        int lineLength = (vertical ? areaHeight : areaWidth) - 2 * margin;
        int crossLength = (vertical ? areaWidth : areaHeight) - 2 * margin;

        // First the units are broken into lines.
        Line line = new Line();
        for (MeclText.Unit u : units) {
            if (u.pos < from || (to >= 0 && u.pos >= to)) {
                continue;
            }
            if (line.startPos < 0) {
                line.startPos = u.pos;
            }
            int kind = u.kind;
            if (kind == MeclText.CHAR || kind == MeclText.GAP) {
                int size = charSize * u.size / 100;
                int advance = charPitch * u.size / 100;
                if (!vertical && u.text != null && u.text.charAt(0) < 0x100) {
                    advance = advance / 2;
                }
                if (line.length > 0 && line.length + Math.min(advance, size) > lineLength) {
                    line = endLine(line);
                    line.startPos = u.pos;
                }
                if (kind == MeclText.CHAR) {
                    Item item = new Item();
                    item.unit = u;
                    item.size = size;
                    item.rect.set(line.length, 0, line.length + (vertical ? size : Math.min(advance, size)), size);
                    line.items.add(item);
                    line.thick = Math.max(line.thick, size);
                }
                line.length += advance;
                continue;
            }
            if (kind == MeclText.BR || line.length > 0) {
                line = endLine(line);
            }
            if (kind == MeclText.PAGE) {
                pageNext = true;
            } else if (kind == MeclText.RULE) {
                line.startPos = u.pos;
                line.rule = u;
                line.thick = charSize;
                line = endLine(line);
            } else if (kind == MeclText.IMAGE) {
                // Scaled down to fit the text area, keeping its aspect ratio.
                int w = u.width > 0 ? u.width : charSize;
                int h = u.height > 0 ? u.height : charSize;
                double scale = Math.min(1.0, Math.min((double) (areaWidth - 2 * margin) / w,
                        (double) (areaHeight - 2 * margin) / h));
                w = Math.max(1, (int) (w * scale));
                h = Math.max(1, (int) (h * scale));
                Item item = new Item();
                item.unit = u;
                int along = vertical ? h : w;
                int start = (lineLength - along) / 2;
                item.rect.set(start, 0, start + along, vertical ? w : h);
                line.startPos = u.pos;
                line.items.add(item);
                line.thick = vertical ? w : h;
                line = endLine(line);
            }
        }
        if (line.length > 0 || lines.isEmpty()) {
            endLine(line);
        }

        // Then the lines are stacked onto sheets.
        Sheet sheet = null;
        int used = 0;
        for (Line l : lines) {
            if (l.thick == 0) {
                l.thick = charSize;
            }
            if (sheet == null || (sheet.lines > 0 && (l.pageBefore || used + l.thick > crossLength))) {
                sheet = new Sheet();
                sheets.add(sheet);
                used = 0;
            }
            if (sheet.top < 0) {
                sheet.top = l.startPos;
            }
            int across = vertical ? areaWidth - margin - used - l.thick : margin + used;
            for (Item item : l.items) {
                Rect r = item.rect;
                int off = item.unit.kind == MeclText.IMAGE ? 0 : l.thick - item.size;
                if (vertical) {
                    r.set(across + off / 2, margin + r.left, across + off / 2 + r.height(), margin + r.right);
                } else {
                    r.set(margin + r.left, across + off, margin + r.right, across + off + r.height());
                }
                item.line = sheet.lines;
                if (item.unit.kind == MeclText.IMAGE) {
                    sheet.images.add(item);
                } else {
                    sheet.chars.add(item);
                }
                if (sheet.top < 0 || item.unit.pos < sheet.top) {
                    sheet.top = item.unit.pos;
                }
                sheet.last = Math.max(sheet.last, item.unit.pos);
                if (ruby && item.unit.ruby != null) {
                    addRuby(sheet, l, item);
                }
            }
            if (l.rule != null) {
                Item rule = new Item();
                rule.unit = l.rule;
                int mid = across + l.thick / 2;
                if (vertical) {
                    rule.rect.set(mid, margin, mid, margin + lineLength);
                } else {
                    rule.rect.set(margin, mid, margin + lineLength, mid);
                }
                sheet.rules.add(rule);
            }
            sheet.lines++;
            extent = Math.max(extent, used + l.thick + 2 * margin);
            used += (l.items.isEmpty() || l.items.get(0).unit.kind == MeclText.CHAR)
                    ? l.thick * linePitch / charSize : l.thick + linePitch - charSize;
        }
        for (Sheet s : sheets) {
            if (s.top < 0) {
                s.top = from;
            }
            if (s.last < s.top) {
                s.last = s.top;
            }
        }
    }

    /**
     * Makes spreads of the pages laid out at half the area's width: each sheet holds two pages
     * side by side, the first on the right for vertical text and on the left otherwise.
     */
    void pairPages(int half) {
        List<Sheet> pages = new ArrayList<Sheet>(sheets);
        sheets.clear();
        spread = true;
        for (int i = 0; i < pages.size(); i += 2) {
            Sheet sheet = pages.get(i);
            sheet.firstLast = sheet.last;
            Sheet second = i + 1 < pages.size() ? pages.get(i + 1) : new Sheet();
            move(vertical ? sheet : second, half, 0);
            move(second, 0, sheet.lines);
            sheet.chars.addAll(second.chars);
            sheet.images.addAll(second.images);
            sheet.rules.addAll(second.rules);
            sheet.lines += second.lines;
            sheet.last = Math.max(sheet.last, second.last);
            sheets.add(sheet);
        }
    }

    private static void move(Sheet page, int dx, int lines) {
        for (List<Item> items : Arrays.asList(page.chars, page.images, page.rules)) {
            for (Item item : items) {
                item.rect.offset(dx, 0);
                item.line += lines;
            }
        }
    }

    /** Adds the line (a page break before it goes with it) and returns a new one. */
    private Line endLine(Line line) {
        line.pageBefore = pageNext;
        pageNext = false;
        lines.add(line);
        return new Line();
    }

    /** The reading, at half size, beside a vertical base (right) or above a horizontal one. */
    private void addRuby(Sheet sheet, Line line, Item first) {
        String reading = first.unit.ruby;
        int count = first.unit.rubyCount;
        int index = line.items.indexOf(first);
        Item lastBase = line.items.get(Math.min(line.items.size(), index + count) - 1);
        int size = Math.max(1, first.size / 2);
        int n = reading.codePointCount(0, reading.length());
        int span = vertical ? lastBase.rect.bottom - first.rect.top : lastBase.rect.right - first.rect.left;
        int start = (vertical ? first.rect.top : first.rect.left) + (span - n * size) / 2;
        for (int k = 0, i = 0; i < reading.length(); k++) {
            int cp = reading.codePointAt(i);
            Item item = new Item();
            item.unit = new MeclText.Unit();
            item.unit.kind = MeclText.CHAR;
            item.unit.pos = first.unit.pos;
            item.unit.link = first.unit.link;
            item.unit.text = new String(Character.toChars(cp));
            item.size = size;
            item.ruby = true;
            item.line = sheet.lines;
            int a = start + k * size;
            if (vertical) {
                item.rect.set(first.rect.right, a, first.rect.right + size, a + size);
            } else {
                item.rect.set(a, first.rect.top - size, a + size, first.rect.top);
            }
            sheet.chars.add(item);
            i += Character.charCount(cp);
        }
    }

    /** Sheet number (from 1) holding the first drawn item at or after textNo. */
    int sheetOf(int textNo) {
        for (int i = 0; i < sheets.size(); i++) {
            if (sheets.get(i).last >= textNo) {
                return i + 1;
            }
        }
        return sheets.size();
    }

    /** The character item under (x, y) on the sheet; with nearest set, the closest one. */
    Item charAt(Sheet sheet, int x, int y, boolean nearest) {
        Item best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Item item : sheet.chars) {
            if (item.ruby) {
                continue;
            }
            if (item.rect.contains(x, y)) {
                return item;
            }
            long dx = item.rect.centerX() - x;
            long dy = item.rect.centerY() - y;
            if (nearest && dx * dx + dy * dy < bestDistance) {
                bestDistance = dx * dx + dy * dy;
                best = item;
            }
        }
        return best;
    }

    /**
     * One rectangle per line for the sheet's characters with positions from start to end (both
     * included) that also pass the cell filter (any cell when cell is -2). range receives the
     * first and last covered positions.
     */
    static List<Rect> rects(Sheet sheet, int start, int end, int cell, int[] range) {
        List<Rect> rects = new ArrayList<Rect>();
        Rect current = null;
        boolean first = true;
        int line = -1;
        for (Item item : sheet.chars) {
            MeclText.Unit u = item.unit;
            if (item.ruby || u.pos < start || u.pos > end || (cell != -2 && u.cell != cell)) {
                continue;
            }
            if (current == null || item.line != line) {
                current = new Rect(item.rect);
                rects.add(current);
                line = item.line;
            } else {
                current.union(item.rect);
            }
            if (range != null) {
                if (first) {
                    range[0] = u.pos;
                }
                range[1] = u.pos;
            }
            first = false;
        }
        return rects;
    }
}
