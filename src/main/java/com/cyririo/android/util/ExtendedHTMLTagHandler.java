package com.cyririo.android.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The tags Html.fromHtml leaves out: lists (ul/ol with li, bulleted or numbered, nested lists
 * indented further) and struck-through text (s, strike, del).
 */
public class ExtendedHTMLTagHandler implements Html.TagHandler {

    private static final int INDENT = 30;

    /** One entry per open list: -1 for ul, else the last number used in the ol. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase();
        if (name.equals("ul") || name.equals("ol")) {
            if (opening) {
                lists.push(name.equals("ul") ? -1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (name.equals("li")) {
            if (opening) {
                newLine(output);
                int number = lists.isEmpty() ? -1 : lists.peek();
                if (number >= 0) {
                    lists.pop();
                    lists.push(number + 1);
                    output.append(String.valueOf(number + 1)).append(". ");
                }
                start(output, new ListItem());
            } else {
                int depth = Math.max(lists.size(), 1);
                boolean bullet = lists.isEmpty() || lists.peek() < 0;
                Object[] spans = bullet
                        ? new Object[]{new LeadingMarginSpan.Standard(INDENT * (depth - 1)), new BulletSpan(INDENT)}
                        : new Object[]{new LeadingMarginSpan.Standard(INDENT * depth)};
                end(output, ListItem.class, spans);
                newLine(output);
            }
        } else if (name.equals("s") || name.equals("strike") || name.equals("del")) {
            if (opening) {
                start(output, new Strike());
            } else {
                end(output, Strike.class, new Object[]{new StrikethroughSpan()});
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    /** Marks where an element starts with a zero-length span. */
    private static void start(Editable output, Object mark) {
        output.setSpan(mark, output.length(), output.length(), Spanned.SPAN_MARK_MARK);
    }

    /** Replaces the element's latest start mark with the given spans over its text. */
    private static void end(Editable output, Class<?> markType, Object[] spans) {
        Object[] marks = output.getSpans(0, output.length(), markType);
        if (marks.length == 0) {
            return;
        }
        Object mark = marks[marks.length - 1];
        int start = output.getSpanStart(mark);
        output.removeSpan(mark);
        if (start < output.length()) {
            for (Object span : spans) {
                output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static class ListItem {
    }

    private static class Strike {
    }
}
