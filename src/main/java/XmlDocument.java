/*
 * Reads and writes XmlNode trees, optionally with a fixed US-ASCII XML declaration and with CDATA
 * data passed through one shared Rc4Cipher. Element names are translated through writeNameMap when
 * writing and through readNameMap when reading; either may be null to keep names as they are. read
 * and parse store the parsed tree as root until reset clears it.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class XmlDocument {
    private XmlNode root;
    private Hashtable writeNameMap;
    private Hashtable readNameMap;
    private Rc4Cipher cipher = new Rc4Cipher();

    private final String xmlHeader = "<?xml version=\"1.0\" encoding=\"US-ASCII\"?>";

    public XmlDocument() {
    }

    public String write(XmlNode rootNode, boolean includeHeader, boolean encrypt) {
        StringBuffer buffer = new StringBuffer();
        if (includeHeader) {
            buffer.append(xmlHeader);
        }
        buffer.append(rootNode.serialize(writeNameMap, encrypt ? cipher : null));
        return buffer.toString();
    }

    public void setWriteNameMap(Hashtable writeNameMap) {
        this.writeNameMap = writeNameMap;
    }

    public void setReadNameMap(Hashtable readNameMap) {
        this.readNameMap = readNameMap;
    }

    public XmlNode getRoot() {
        return root;
    }

    public Rc4Cipher getCipher() {
        return cipher;
    }

    public XmlNode read(InputStream input, boolean includesHeader, boolean encrypted) throws Exception {

        if (includesHeader) {
            // Each header character must match in order; a mismatch throws "Badly formed XML", and
            // an early end of input throws from readChar.
            for (int i = 0; i < xmlHeader.length(); i++) {
                if (readChar(input) != xmlHeader.charAt(i)) {
                    throw new Exception("Badly formed XML");
                }
            }
        }
        root = new XmlNode(input, readNameMap, encrypted ? cipher : null);
        return root;
    }

    private char readChar(InputStream input) throws Exception {
        int i = input.read();
        if (i == -1) {
            throw new Exception();
        }
        return (char) i;
    }

    public XmlNode parse(String document, boolean includesHeader, boolean encrypted) throws Exception {
        if (includesHeader) {
            // The header may appear anywhere in the string, but as many leading characters as the
            // header has are dropped.
            if (document.indexOf(xmlHeader) > -1) {
                document = document.substring(xmlHeader.length());
            } else {
                throw new Exception("Badly formed XML");
            }
        }
        root = new XmlNode(document, readNameMap, encrypted ? cipher : null);
        return root;
    }

    public void reset() {
        root = null;
    }
}
