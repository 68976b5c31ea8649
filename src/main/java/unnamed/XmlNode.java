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
		node.index = XmlParser.nodeCount++;
		
		XmlParser.pending.insertChild(node, node.index);
		
		return node;
		
	}
	
	
	static XmlNode createTextNode() {
		
		XmlNode node = new XmlNode();
		
		node.text = new String();
		
		return node;
		
	}

	// get a deep child using a 1 based occurrence index per path component
	public final XmlNode findChild(String path, int[] indices) {
		XmlNode res = this;
		
		ElementList path_comp = new ElementList();
		path_comp.split(path, "/");
		
		// for each path component...
		for (int j = 0; j < path_comp.children.size(); j++) {
			String path2 = (String)path_comp.childAt(j);
			int loc_index = indices[j];
			int curr_occ = 0;
			int i = 0;
			ElementList children = res.children;

			if (children.children.size() == 0) return null;

			do {
				XmlNode el = (XmlNode)children.childAt(i++);
				
				// strip out the prefix part of the tag
				String tag_name = el.name != null ? el.name : "";
				int pos = tag_name.indexOf(':');
				if (pos != -1) tag_name = tag_name.substring(pos + 1);
				
				if (path2.equals(tag_name)) curr_occ++;
				if (i==children.children.size() || curr_occ == loc_index)
					{
					res = curr_occ == loc_index ? el : null;
					break;
					}
			} while(true);
			
			if (res == null) break;
		}
		return res;
	}

}
