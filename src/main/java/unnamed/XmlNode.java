/*
 * Holds a parsed XML element or text node and resolves slash-separated paths through its children;
 * elements register with the parser as they are created.
 */
package unnamed;

import java.util.Hashtable;

public final class XmlNode
{
	
	private int index;

	public 	String name;
	public 	Hashtable attributes;
	public	ElementList children;
	public	String text;
	
	static XmlNode createElement() {
		
		XmlNode node = new XmlNode();
		
		node.name = new String();
		node.attributes = new Hashtable();
		node.children = new ElementList();
		// Each element takes the next parser node number and is inserted at that position in the
		// parser's pending list.
		node.index = XmlParser.nodeCount++;
		
		XmlParser.pending.insertChild(node, node.index);
		
		return node;
		
	}
	
	
	/**
	 * Text nodes get only text; name, attributes and children stay null.
	 */
	static XmlNode createTextNode() {
		
		XmlNode node = new XmlNode();
		
		node.text = new String();
		
		return node;
		
	}

	// get a deep child using a 1 based occurrence index per path component
	public final XmlNode findChild(String path, int[] indices) {
		// indices needs one 1-based occurrence per path component: "data/feed" with {1, 3} gives
		// the third feed under the first data. Prefixes are ignored, so "x:feed" matches "feed".
		XmlNode res = this;
		
		ElementList components = new ElementList();
		components.split(path, "/");
		
		// for each path component...
		for (int j = 0; j < components.children.size(); j++) {
			String component = (String)components.childAt(j);
			int wanted = indices[j];
			int found = 0;
			int i = 0;
			ElementList children = res.children;

			// A node with no children ends the search with null.
			if (children.children.size() == 0) return null;

			do {
				XmlNode el = (XmlNode)children.childAt(i++);
				
				// strip out the prefix part of the tag
				String tagName = el.name != null ? el.name : "";
				int pos = tagName.indexOf(':');
				if (pos != -1) tagName = tagName.substring(pos + 1);
				
				if (component.equals(tagName)) found++;
				if (i==children.children.size() || found == wanted)
					{
					res = found == wanted ? el : null;
					break;
					}
			} while(true);
			
			if (res == null) break;
		}
		return res;
	}

}
