/*
 * Represents one element of a small XML tree: a name, an optional text value, optional binary data
 * and an ordered list of children. Parsing reads the input one character at a time through
 * readToken, which classifies each piece as start tag, end tag, text or CDATA. parseChildren
 * builds the tree recursively from those tokens, closing a level at each end tag. Serialising
 * writes each node as start tag, CDATA data, value text, children and end tag. Data is carried
 * encoded by StringCodec and optionally run through a cipher, and element names can be swapped
 * through a name map in both directions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlNode {
    private String value;
    private Vector children;
    private String name;
    private byte[] data;
    /**
     * Reused by readToken to hold the text of the token just read.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Scratch holder for the name-map lookup, shared by parsing and serialising; readToken clears
     * it after each token.
     */
    String mappedName;
    private InputStream input;
    /**
     * One-character lookahead: after a token is read, it holds the next unread character.
     */
    private char currentChar;
    static final int CDATA_OPEN_LENGTH = "<![CDATA[".length();
    static final int CDATA_CLOSE_LENGTH = "]]>".length();

    public XmlNode(String name) {
        this.name = name;
    }

    public XmlNode(String name, String value, Long longValue, byte[] data) {
        this.name = name;
        this.value = value;
        if (longValue != null) {
            this.value = longValue.toString();
        }
        this.data = data;
    }

    public XmlNode(String name, String dataValue) {
        this.name = name;
        // Stores the string as DataOutputStream.writeUTF bytes, a 2-byte length followed by
        // modified UTF-8; getDataString reverses this.
        this.data = toUtfBytes(dataValue);
    }

    public XmlNode(InputStream input, Hashtable nameMap, Rc4Cipher cipher) throws Exception {
        this.input = input;
        // Start with whitespace so that the first readToken call reads the first character.
        currentChar = ' ';
        // The input must begin with a start tag; its text becomes the root's name without mapping,
        // while children's names go through nameMap.
        if (readToken() != 2) {
            throw new Exception();
        }
        name = textBuffer.toString();
        parseChildren(this, nameMap, cipher);
    }

    public XmlNode(String input, Hashtable nameMap, Rc4Cipher cipher) throws Exception {
        // The bytes use the platform default charset, and parsing turns each byte into one char.
        this(new ByteArrayInputStream(input.getBytes()), nameMap, cipher);
    }

    public String toString() {
        return serializeNode(this, null, null);
    }

    public String serialize(Hashtable nameMap, Rc4Cipher cipher) {
        return serializeNode(this, nameMap, cipher);
    }

    private String serializeNode(XmlNode child, Hashtable nameMap, Rc4Cipher cipher) {
        StringBuffer buffer = new StringBuffer();

        if (nameMap != null) {
            // Names missing from the map are written unchanged.
            mappedName = (String) nameMap.get(child.getName());
            buffer.append("<").append(mappedName == null ? child.getName() : mappedName).append(">");
        } else {
            buffer.append("<").append(child.getName()).append(">");
        }
        if (child.getData() != null) {
            if (cipher != null) {
                // reset is called before every block, both here and in parseChildren, so each
                // node's data is crypted from the same starting cipher state when written and when
                // read.
                cipher.reset();
                buffer.append("<![CDATA[").append(StringCodec.encode(cipher.crypt(child.getData(), true))).append("]]>");
            } else {
                buffer.append("<![CDATA[").append(StringCodec.encode(child.getData())).append("]]>");
            }
        }
        if (child.getValue() != null) {
            // Value text is appended as is, after any data and before the children.
            buffer.append(child.getValue());
        }
        if (child.getChildren() != null) {
            for (int i = 0; i < child.getChildren().size(); i++) {
                buffer.append(serializeNode((XmlNode) child.getChildren().elementAt(i), nameMap, cipher));
            }
        }
        if (nameMap != null) {
            mappedName = (String) nameMap.get(child.getName());
            buffer.append("</").append(mappedName == null ? child.getName() : mappedName).append(">");
        } else {
            buffer.append("</").append(child.getName()).append(">");
        }
        return buffer.toString();
    }

    private void parseChildren(XmlNode parent, Hashtable nameMap, Rc4Cipher cipher) {
        XmlNode child = null;
        while (true) {
            // Reads tokens until parent's end tag or the end of input; a nested start tag
            // recurses, so each level consumes its own end tag.
            switch (readToken()) {
                case 0:
                    return;
                case 2:
                    if (nameMap != null) {
                        mappedName = (String) nameMap.get(textBuffer.toString());
                        child = new XmlNode(mappedName == null ? textBuffer.toString() : mappedName);
                    } else {
                        child = new XmlNode(textBuffer.toString());
                    }
                    parent.addChild(child);
                    parseChildren(child, nameMap, cipher);
                    break;
                // The end tag's name is not compared with parent's; any end tag closes the current
                // level.
                case 3:
                    return;
                case 4:
                    // A later text token in the same element replaces an earlier one.
                    parent.setValue(textBuffer.toString());
                    break;
                case 5:
                    // The CDATA text is decoded first, and the resulting bytes are then decrypted.
                    if (cipher != null) {
                        cipher.reset();
                        parent.setData(cipher.crypt(StringCodec.decode(textBuffer.toString()), false));
                    } else {
                        parent.setData(StringCodec.decode(textBuffer.toString()));
                    }
                    break;
            }
        }
    }

    // Returns 0 at end of input, 2 for a start tag, 3 for an end tag, 4 for text
    // and 5 for a CDATA section; the token text is left in textBuffer.
    private final int readToken() {
        textBuffer.setLength(0);
        try {
            // Leading whitespace is skipped before every token, so indentation between tags is
            // dropped; trailing spaces of a text token are kept up to the next '<'.
            while (isWhitespace(currentChar)) {
                currentChar = readChar();
            }
            if (currentChar == '<') {
                currentChar = readChar();
                // Any '!' after '<' starts a CDATA section; the loop then reads the rest of the
                // 9-character opener, leaving currentChar on the first content character.
                if (currentChar == "<![CDATA[".charAt(1)) {
                    for (int i = 1; i < CDATA_OPEN_LENGTH; i++) {
                        currentChar = readChar();
                    }
                    // Content ends at the first ']'; the next loop skips the remaining "]>", and
                    // the read after it loads the lookahead.
                    while (currentChar != "]]>".charAt(0)) {
                        textBuffer.append(currentChar);
                        currentChar = readChar();
                    }
                    for (int i = 1; i < CDATA_CLOSE_LENGTH; i++) {
                        currentChar = readChar();
                    }
                    currentChar = readChar();
                    return 5;
                }
                if (currentChar == '/') {
                    // Reads and discards the end tag's name through '>', then loads the lookahead.
                    currentChar = readChar();
                    while ((currentChar = readChar()) != '>') {
                    }
                    currentChar = readChar();
                    return 3;
                }
                // Everything up to '>' becomes the name, including any attributes or spaces.
                while (currentChar != '>') {
                    textBuffer.append(currentChar);
                    currentChar = readChar();
                }
                currentChar = readChar();
                return 2;
            }
            while (currentChar != '<') {
                textBuffer.append(currentChar);
                currentChar = readChar();
            }
        } catch (Exception ex2) {
            // Running out of input anywhere ends the token with 0, and the callers then stop
            // without using any text collected so far.
            return 0;
        } finally {
            mappedName = null;
        }
        return 4;
    }

    private final char readChar() throws Exception {
        int i = input.read();
        if (i == -1) {
            throw new Exception();
        }
        return (char) i;
    }

    private final boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private byte[] toUtfBytes(String dataDescription) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        // A null string gives null; a string whose encoded form exceeds 65535 bytes makes writeUTF
        // throw, which also returns null.
        if (dataDescription == null) {
            return null;
        }
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(dataDescription);
            return baos.toByteArray();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                    dos = null;
                }
                if (baos != null) {
                    baos.close();
                    baos = null;
                }
            } catch (Exception ex1) {
            }

        }
    }

    private String fromUtfBytes(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        if (data == null) {
            return null;
        }
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            // Returns null if the bytes are not a valid writeUTF record.
            return dis.readUTF();
        } catch (Exception ex) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
                if (bais != null) {
                    bais.close();
                    bais = null;
                }
            } catch (Exception ex1) {
            }

        }
        return null;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void addChild(XmlNode node) {
        // Null nodes are ignored; the children Vector is created on the first add.
        if (node != null) {
            if (children == null) {
                children = new Vector();
            }
            children.addElement(node);
        }
    }

    public void insertChild(XmlNode node, int position) {
        if (children == null) {
            children = new Vector();
        }
        // Unlike addChild, this stores null; position must lie between 0 and the current child
        // count.
        children.insertElementAt(node, position);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getValue() {
        return value;
    }

    public String getDataString() {
        if (data == null) {
            return null;
        }
        return fromUtfBytes(data);
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public boolean hasChild(String s) {
        if (children == null) {
            return false;
        }
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            XmlNode node = (XmlNode) e.nextElement();
            // Matches by name ignoring case, through equals below.
            if (node.equals(s)) {
                e = null;
                return true;
            }
        }
        e = null;
        return false;
    }

    public XmlNode findChild(String s) {
        if (children == null) {
            return null;
        }
        Enumeration e = children.elements();
        XmlNode temp = null;
        while (e.hasMoreElements()) {
            temp = (XmlNode) e.nextElement();
            if (temp.equals(s)) {
                e = null;
                return temp;
            }
        }
        temp = null;
        e = null;
        return null;
    }

    public Vector findChildren(String s) {
        // Returns null when the node has no children at all, but an empty Vector when children
        // exist and none match.
        if (children == null) {
            return null;
        }
        Vector matches = new Vector();
        Enumeration e = children.elements();
        XmlNode temp = null;
        while (e.hasMoreElements()) {
            temp = (XmlNode) e.nextElement();
            if (temp.equals(s)) {
                matches.addElement(temp);
            }
        }
        temp = null;
        e = null;
        return matches;
    }

    public Vector getChildren() {
        return children;
    }

    public long getLongValue() {
        // Throws NumberFormatException if the node has no value or the value is not a decimal
        // long.
        return Long.parseLong(value);
    }

    public boolean equals(Object s) {
        // Compares this node's name with a String argument ignoring case; any other argument type
        // throws ClassCastException, and null gives false.
        return name.equalsIgnoreCase((String) s);
    }
}
