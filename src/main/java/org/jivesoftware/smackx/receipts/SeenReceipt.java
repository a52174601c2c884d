/*
 * Represents an XMPP receipt extension that marks a message as seen and carries that message's id.
 * It writes itself as a single empty element. Its nested Provider builds one back from a parsed
 * element's id attribute, and getFrom looks one up on a packet by the same element name and
 * namespace.
 */
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class SeenReceipt implements PacketExtension
{
	public static final String	NAMESPACE	= "urn:xmpp:receipts";
	public static final String	ELEMENT_RECEIVED	= "received";
	public static final String	ELEMENT_SEEN	= "seen";
	
	private String	id	= null;
    private String element;
    
    public SeenReceipt(String id)
    {
        this.id		= id;
        // The element name is fixed to seen here, so every instance reports and writes seen
        // whatever the ELEMENT_ constants hold.
        element ="seen";
    }
    
    public String getId()
    {
        return this.id;
    }

	@Override
	public String getElementName()
	{
		return element;
	}

	@Override
	public String getNamespace()
	{
		return NAMESPACE;
	}

	@Override
	public String toXML()
	{

        StringBuilder builder = new StringBuilder();
        // The id is escaped for XML. For id abc this writes <seen xmlns='urn:xmpp:receipts'
        // id='abc'/>.
        builder.append('<').append(element).append(" xmlns='").append(NAMESPACE).append("' id='").append(StringUtils.escapeForXML(id)).append("'/>");
        return builder.toString();
	
	}

	public static SeenReceipt getFrom(Packet packet)
	{
		// Casts whatever the packet holds under seen in this namespace; the lookup key matches
		// getElementName and getNamespace.
		return (SeenReceipt) packet.getExtension("seen", NAMESPACE);
	}

    public static class Provider extends EmbeddedExtensionProvider
    {
        /**
         * Creates a new SeenReceipt instance from the element's id attribute.
         *
         * @return a new SeenReceipt instance.
         */
        @Override
        protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
                Map<String, String> attributeMap, List<? extends PacketExtension> content)
        {
            return new SeenReceipt(attributeMap.get("id"));
        }
    }
}
