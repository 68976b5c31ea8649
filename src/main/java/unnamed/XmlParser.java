/*
 * Converts an XML string into an XmlNode tree under a synthetic element named ROOT by repeatedly
 * slicing the front off the remaining text. parse normalizes line endings and drops any XML
 * declaration and DOCTYPE, then parseNodes walks the text, adding text, processing-instruction,
 * comment, CDATA and element children. It recurses for each open element until the matching close
 * tag returns control with the leftover text. The static nodeCount and pending are shared by all
 * instances and reset by each parse.
 */
package unnamed;

import java.util.Hashtable;

public final class XmlParser {
    static int nodeCount = 0;
    static ElementList pending = new ElementList();

    // Takes the range when the text is long enough, otherwise the rest of the text from start.
    private static String slice(String text, int start, int end) {
        // For example slice("abc", 1, 5) gives "bc" instead of throwing, because 5 exceeds the
        // length.
        if (text.length() >= end) {
            return text.substring(start, end);
        }
        return text.substring(start);
    }

    public final XmlNode parse(String xml) {
        nodeCount = 0;
        pending = new ElementList();
        SettingEntry state = new SettingEntry();
        ElementList lines = new ElementList();
        // Line endings are normalized in two passes, CRLF then lone CR, so "a\r\nb\rc" becomes
        // "a\nb\nc".
        lines.split(xml, "\r\n");
        lines.split(lines.join("\n"), "\r");
        String text = lines.join("\n");
        int start = text.indexOf("<");
        // Only a declaration starting with <?x or <?X is removed, up to and including the first
        // ?>.
        if (start != -1 && ((text.substring(start, start + 3).equals("<?x")) || text.substring(start, start + 3).equals("<?X"))) {
            text = text.substring(text.indexOf("?>") + 2, text.length());
        }
        // Everything up to the end of the DOCTYPE is dropped; when a [ appears before the first >,
        // the internal subset is skipped through ]>.
        int doctype = text.indexOf("<!DOCTYPE");
        if(doctype != -1) {
            int end = text.indexOf(">", doctype) + 1, bracket;
            if ((bracket = text.indexOf("[", doctype)) < end && bracket != -1) {
                end = text.indexOf("]>", doctype) + 2;
            }
            text = text.substring(end, text.length());
        }
        state.text = text;
        XmlNode root = XmlNode.createElement();
        root.name = "ROOT";
        root.children = parseNodes(state).nodes;
        pending = new ElementList();
        return root;
    }

    private SettingEntry parseNodes(SettingEntry state) {
        while (state.text.length() != 0) {
            int tagStart;
            // Text before the next < becomes a text child with entities decoded; with no < left
            // the remainder is consumed and the loop ends.
            if ((tagStart = state.text.indexOf("<")) != 0) {
                int index = state.nodes.children.size();
                state.nodes.insertChild(XmlNode.createTextNode(), index);
                if (tagStart == -1) {
                    state.nodes.setChildField(decodeEntities(state.text), index, "value");
                    state.text = "";
                    continue;
                }
                state.nodes.setChildField(decodeEntities(slice(state.text, 0, tagStart)), index, "value");
                state.text = slice(state.text, tagStart, state.text.length());
                continue;
            }
            // Processing instructions and comments become plain XmlNode children whose value is
            // the raw body between the delimiters.
            if(slice(state.text, 1, 2).equals("?")) {
                int end = state.text.indexOf("?>");
                String body = slice(state.text, 2, end);
                int index = state.nodes.children.size();
                XmlNode node = new XmlNode();
                node.text = new String();
                state.nodes.insertChild(node, index);
                state.nodes.setChildField(body, index, "value");
                state.text = slice(state.text, end + 2, state.text.length());
            } else if(slice(state.text, 1, 4).equals("!--")) {
                int end = state.text.indexOf("-->");
                String body = slice(state.text, 4, end);
                int index = state.nodes.children.size();
                XmlNode node = new XmlNode();
                node.text = new String();
                state.nodes.insertChild(node, index);
                state.nodes.setChildField(body, index, "value");
                state.text = slice(state.text, end + 3, state.text.length());
            } else if(slice(state.text, 1, 9).equals("![CDATA[")) {
                int end = state.text.indexOf("]]>");
                String body = slice(state.text, 9, end);
                int index = state.nodes.children.size();
                state.nodes.insertChild(XmlNode.createTextNode(), index);
                state.nodes.setChildField(body, index, "value");
                state.text = slice(state.text, end + 3, state.text.length());
            } else {
                // Recognizes the close tag of the element being parsed, exact or with whitespace
                // removed, so "</item >" closes item; returning hands the leftover text back to
                // the caller.
                if(slice(state.text, 1, state.tagName.length() + 3).equals("/" + state.tagName + ">") || stripWhitespace(slice(state.text, 1, state.tagName.length() + 3)).equals("/" + state.tagName)) {
                    state.text = slice(state.text, state.text.indexOf(">") + 1, state.text.length());
                    state.tagName = "";
                    return state;
                }
                int end = state.text.indexOf(">");
                boolean selfClosing;
                // A / just before > marks a self-closing tag; end is pulled back so the tag text
                // excludes it.
                if ((selfClosing = slice(state.text, end - 1, end).equals("/"))) {
                    end--;
                }

                String tag = slice(state.text, 1, end);
                ElementList parts;
                (parts = new ElementList()).split(tag, "\n");
                parts.split(parts.join(" "), "\t");
                String normalized = parts.join(" ");
                int space = normalized.indexOf(" ");
                String attributes = new String();
                String tagName;
                if (space != -1) {
                    tagName = normalized.substring(0, space);
                    attributes = normalized.substring(space + 1, normalized.length());
                } else {
                    tagName = normalized;
                }
                int index = state.nodes.children.size();
                state.nodes.insertChild(XmlNode.createElement(), index);
                state.nodes.setChildField(stripWhitespace(tagName), index, "name");
                if (attributes.length() > 0) {
                    state.nodes.setChildField(parseAttributes(attributes), index, "attributes");
                }
                // Open elements recurse with a fresh state carrying the rest of the text and this
                // tag name; the child's collected nodes become contents and parsing resumes from
                // its leftover text.
                if(!selfClosing) {
                    SettingEntry child;
                    (child = new SettingEntry()).text = slice(state.text, end + 1, state.text.length());
                    child.tagName = tagName;
                    SettingEntry result = parseNodes(child);
                    state.nodes.setChildField(result.nodes, index, "contents");
                    state.text = result.text;
                } else {
                    // Skips past the two-character /> terminator.
                    state.text = slice(state.text, end + 2, state.text.length());
                }
            }
        }
        return state;
    }

    /**
     * Reads name=value pairs until no = remains; the name is everything before the first =, the
     * value lies between the first quote found and the next identical one. For a="1" b='2', the
     * first pass picks the double quote and yields a to 1, leaving " b='2'", which yields b to 2.
     */
    private static Hashtable parseAttributes(String text) {
        Hashtable attributes = new Hashtable();
        while(true) {
            int equals = text.indexOf("=");
            if(text.length() == 0 || equals == -1) {
                return attributes;
            }
            int singleQuote = text.indexOf("'");
            int doubleQuote = text.indexOf("\"");
            int quoteStart = 0;
            String quote = new String();
            // Picks whichever quote character occurs first; if only one kind is present, that kind
            // is used.
            if (singleQuote < doubleQuote && singleQuote != -1 || doubleQuote == -1) {
                quoteStart = singleQuote;
                quote = "'";
            }
            if ((doubleQuote < singleQuote || singleQuote == -1) && doubleQuote != -1) {
                quoteStart = doubleQuote;
                quote = "\"";
            }
            int quoteEnd = text.indexOf(quote, quoteStart + 1);
            String value = text.substring(quoteStart + 1, quoteEnd);
            attributes.put(stripWhitespace(text.substring(0, equals)), decodeEntities(value));
            text = text.substring(quoteEnd + 1, text.length());
        }
    }

    /**
     * Removes every newline, space and tab anywhere in the text, not only at the ends, so " a b "
     * becomes "ab".
     */
    private static String stripWhitespace(String text) {
        ElementList parts;
        (parts = new ElementList()).split(text, "\n");
        parts.split(parts.join(""), " ");
        parts.split(parts.join(""), "\t");
        return parts.join("");
    }

    private static String decodeEntities(String text) {
        ElementList parts;
        (parts = new ElementList()).split(text, "&lt;");
        parts.split(parts.join("<"), "&gt;");
        parts.split(parts.join(">"), "&quot;");
        parts.split(parts.join("\""), "&apos;");
        // &amp; is decoded last so "&amp;lt;" yields the literal "&lt;" rather than "<".
        parts.split(parts.join("'"), "&amp;");
        return parts.join("&");
    }
}
