/*
 * Turns markdown into an HTML page line by line and loads it into the web view. loadMarkDownData
 * wraps the result of toHtml in a page. toHtml escapes HTML characters first, then sorts each
 * trimmed line into heading, list item, paragraph text or blank. It opens or closes the p and ul
 * blocks as the kind of line changes, and inline rewrites links, bold and italic within a line
 * through replace.
 */
package com.selvara.promobiandroidagent.utils.markdown.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.selvara.promobiandroidagent.utils.markdown.Replacement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView showing markdown text as HTML. Handled: # headings, paragraphs (a single line break
 * stays one), "-", "*" or "+" lists, **bold**, *italic* or _italic_ and [links](url).
 */
public class MarkdownView extends WebView {

	/**
	 * Used with matches(), so the whole line must fit. The hashes give the level, the lazy group
	 * the text, and trailing spaces and hashes are dropped: "## Title ##" gives level 2 and
	 * "Title".
	 */
	private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s*(.*?)\\s*#*");
	/**
	 * Whitespace must follow the marker, so a line starting with "**bold**" stays paragraph text
	 * rather than a list item.
	 */
	private static final Pattern LIST_ITEM = Pattern.compile("[-*+]\\s+(.*)");
	/**
	 * The URL part stops at the first ")" or whitespace, so a URL containing either is not matched
	 * as a link.
	 */
	private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");
	/**
	 * The backreference makes the closing marker equal the opening one, so "**a__" is not bold.
	 */
	private static final Pattern BOLD = Pattern.compile("(\\*\\*|__)(.+?)\\1");
	/**
	 * Group 1 holds star italics and group 2 underscore italics. Underscores need no word
	 * character on either side, so snake_case_name stays as it is.
	 */
	private static final Pattern ITALIC = Pattern.compile("\\*(.+?)\\*|(?<!\\w)_(.+?)_(?!\\w)");

	public MarkdownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the markdown text; the style, when given, is CSS for the page.
	 */
	public void loadMarkDownData(String markdown, String style) {
		// The meta tag declares UTF-8, matching the encoding passed when the page is loaded.
		final StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		if (style != null) {
			html.append("<style>").append(style).append("</style>");
		}
		html.append("</head><body>").append(toHtml(markdown)).append("</body></html>");
		loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
	}

	private static String toHtml(String markdown) {
		// Escaping runs before any tag is added, so the text's own markup shows literally while
		// the generated tags stay intact. "&" goes first so the entities made here are not escaped
		// twice, and a quote inside a link URL cannot end the href attribute.
		final String text = markdown.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		final StringBuilder html = new StringBuilder();
		// the block being written: "p", "ul" or null
		String block = null;
		// Splitting on an optional "\r" handles both Unix and Windows line endings.
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			final Matcher heading = HEADING.matcher(line);
			final Matcher item = LIST_ITEM.matcher(line);
			// A blank line or a heading belongs to no block (null); a list item needs "ul" and any
			// other line "p".
			final String opening = line.isEmpty() || heading.matches() ? null : item.matches() ? "ul" : "p";
			// A change of block kind closes the open one. Consecutive paragraph lines get a "<br
			// />" instead, so "a\nb" gives "<p>a<br />b</p>" while "a\n\nb" gives
			// "<p>a</p><p>b</p>".
			if (block != null && !block.equals(opening)) {
				html.append("</").append(block).append(">");
			} else if ("p".equals(block)) {
				html.append("<br />");
			}
			if (opening != null && !opening.equals(block)) {
				html.append("<").append(opening).append(">");
			}
			block = opening;
			if (heading.matches()) {
				final int level = heading.group(1).length();
				html.append("<h").append(level).append(">").append(inline(heading.group(2))).append("</h").append(level).append(">");
			} else if ("ul".equals(opening)) {
				html.append("<li>").append(inline(item.group(1))).append("</li>");
			} else if (opening != null) {
				html.append(inline(line));
			}
		}
		// Closes the block still open when the text ends without a blank line.
		if (block != null) {
			html.append("</").append(block).append(">");
		}
		return html.toString();
	}

	/**
	 * Bold is replaced before italic because ITALIC would otherwise read "**x**" as a star pair
	 * around "*x" and leave a stray star.
	 */
	private static String inline(String text) {
		text = replace(text, LINK, new Replacement() {
			@Override
			public String replacement(Matcher match) {
				return "<a href=\"" + match.group(2) + "\">" + match.group(1) + "</a>";
			}
		});
		text = replace(text, BOLD, new Replacement() {
			@Override
			public String replacement(Matcher match) {
				return "<strong>" + match.group(2) + "</strong>";
			}
		});
		return replace(text, ITALIC, new Replacement() {
			@Override
			public String replacement(Matcher match) {
				return "<em>" + (match.group(1) != null ? match.group(1) : match.group(2)) + "</em>";
			}
		});
	}

	/**
	 * quoteReplacement makes "$" and "\" in the produced text literal, not group references.
	 * StringBuffer is the type appendReplacement accepts on Android.
	 */
	private static String replace(String text, Pattern pattern, Replacement replacement) {
		final Matcher matcher = pattern.matcher(text);
		final StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.replacement(matcher)));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
