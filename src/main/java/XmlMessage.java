/**
 * Base of the request data that goes out as an XML element of a PDU.
 */
public abstract class XmlMessage {
}
