/*
 * Provides a small path language for walking DOM trees and a loader for text request templates
 * with ${key} placeholders. Paths are '/'-separated element names evaluated from a root node. Each
 * step can go up with '..', filter on one attribute, start at the Nth same-named child, or match
 * the child's text. doFindPath backtracks across siblings when a deeper step fails, and the
 * startFrom overloads resume a search past a node found earlier. formatMessage reads a resource
 * relative to a class and substitutes each key through replaceToken, which accepts plain values,
 * Functions or Suppliers.
 */
package com.oracle.graalvm.component.installer.uln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RpcUtils {
    public static Node findPath(Document doc, String pathSpec) {
        return findPath(doc.getDocumentElement(), pathSpec);
    }

    public static Node findPath(Node root, String path) {
        return findPath(root, 0, Arrays.asList(path.split("/")));
    }

    /**
     * startFrom is wrapped in a one-element array so every recursive level shares it; clearing it
     * once it is passed turns off skipping for all later levels.
     */
    public static Node findPath(Node root, Node startFrom, int pos, List<String> path) {
        return doFindPath(root, startFrom == null ? null : new Node[]{startFrom}, pos, path);
    }

    static Node findPath(Node root, int pos, List<String> path) {
        return doFindPath(root, null, pos, path);
    }

    public static Node findPath(Node root, Node startFrom, String path) {
        return findPath(root, startFrom, 0, Arrays.asList(path.split("/")));
    }

    /**
     * Returns the node reached after the last step, or null; when pos is already past the last
     * step, root itself is returned.
     */
    private static Node doFindPath(Node root, Node[] startFrom, int pos, List<String> path) {
        Node current = root;

        for (int index = pos; index < path.size(); index++) {
            String p = path.get(index);
            if ("..".equals(p)) {
                current = current.getParentNode();
                continue;
            }
            String content = null;
            int counter = 1;
            String attName = null;
            String attValue = null;
            // A step such as member[@type="x"] keeps only member elements whose type attribute
            // equals x. The filter is cut out of the step, so member[@type="x"][2] still leaves
            // [2] for the bracket parsing below. A step that starts with "[@" is not treated as a
            // filter.
            int attQuery = p.indexOf("[@");
            if (attQuery > 0) {
                int eq = p.indexOf("=\"");
                if (eq <= 0) {
                    throw new IllegalArgumentException();
                }
                attName = p.substring(attQuery + 2, eq);
                int quot = p.indexOf('"', eq + 2);
                if (quot == -1) {
                    throw new IllegalArgumentException();
                }
                attValue = p.substring(eq + 2, quot);
                if (p.length() <= quot + 1 || p.charAt(quot + 1) != ']') {
                    throw new IllegalArgumentException();
                }
                p = p.substring(0, attQuery) + p.substring(quot + 2);
            }
            // Bracket content starting with a digit is a 1-based position, so name[2] passes over
            // the first matching name; any other content must equal the element text ignoring
            // case, as in name[faultCode].
            int bracket = p.indexOf('[');
            if (bracket > 0) {
                int end = p.lastIndexOf(']');
                if (end == -1) {
                    throw new IllegalArgumentException();
                }
                content = p.substring(bracket + 1, end);
                p = p.substring(0, bracket);
                if (!content.isEmpty() && Character.isDigit(content.charAt(0))) {
                    counter = Integer.parseUnsignedInt(content);
                    content = null;
                }
            }
            Node next = current.getFirstChild();

            // startFrom points to a 'tip' already visited. Any nodes before or equal
            // to that node should be skipped.
            if (startFrom != null && startFrom[0] != null && startFrom[0].getParentNode() == current) {
                next = startFrom[0];
            }
            while (next != null) {
                Node n = next;
                next = n.getNextSibling();
                // Text, comment and other non-element children are ignored, as are elements with
                // another name.
                if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals(p)) {
                    continue;
                }
                if (attName != null) {
                    Node attr = n.getAttributes().getNamedItem(attName);
                    if (attr == null || !attValue.equals(attr.getTextContent())) {
                        continue;
                    }
                }
                if (startFrom != null && startFrom[0] != null) {
                    // not reached the searched item yet, continue the search,
                    // but erase startFrom once it is passed.
                    if (startFrom[0] == n) {
                        startFrom[0] = null;
                    }
                    continue;
                }
                // The counter drops for each element that passed the name and attribute filters,
                // so with [3] the third and later matches are eligible; a failed descent falls
                // through to the next sibling.
                if ((--counter <= 0) &&
                                (content == null ||
                                content.equalsIgnoreCase(n.getTextContent()))) {
                    Node result = doFindPath(n, startFrom, index + 1, path);
                    if (result != null) {
                        return result;
                    }
                }
            }
            // not found for the current part
            return null;
        }
        return current;
    }

    /**
     * Lines are joined with '\n' and the result is trimmed, so blank lines at either end of the
     * template vanish; keys that do not occur in the template change nothing.
     */
    public static String formatMessage(Class<?> clazz, String messageResource, Map<String, ?> replaces) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (InputStream is = clazz.getResourceAsStream(messageResource);
                BufferedReader r = new BufferedReader(new InputStreamReader(is));) {
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }
        String msg = sb.toString();
        for (String k : replaces.keySet()) {
            msg = replaceToken(msg, k, replaces::get);
        }
        return msg.trim();
    }

    /**
     * For k="auth" the token is ${auth}; the provider is consulted only if the token occurs, and
     * every occurrence gets the same value. A Function value is applied to the key and a Supplier
     * is called, each result cast to CharSequence; null becomes empty text and anything else its
     * toString().
     */
    @SuppressWarnings("unchecked")
    static String replaceToken(String msg, String k, Function<String, ?> provider) {
        String token = "${" + k + "}";
        if (msg.indexOf(token) < 0) {
            return msg;
        }
        Object v = provider.apply(k);
        if (v instanceof Function) {
            return msg.replace(token, (CharSequence) ((Function<String, ?>) v).apply(k));
        } else if (v instanceof Supplier<?>) {
            return msg.replace(token, (CharSequence) ((Supplier<?>) v).get());
        } else if (v == null) {
            return msg.replace(token, "");
        } else {
            return msg.replace(token, v.toString());
        }
    }
}
