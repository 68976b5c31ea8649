package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*
	*********************
	**** ARRAY CLASS ****
	*********************
	
	Vector-like implementation of an array for use with XML files.  */
public final class ElementList {
	
	/* *Field* - The parsed children.
		-Can be any child depending on use case */
	public Vector children;
	
	/* *Constructor* - Generates basic empty array */
	public ElementList() { children = new Vector(); }
	
	/* *Attribute Method* - Get a child at an index. */
	public final Object childAt(int index) { return children.elementAt(index); }
	
	/* *Modifier Method* - Insert a child at an index. */
	public final void insertChild(Object val, int index) { children.insertElementAt(val, index); }
	
	/* *Modifier Method* - Set the field of the child at an index. */
	public final void setChildField(Object val, int index, String field) {

		/* Get the actual XMLNode object */
		XmlNode n = (XmlNode)(children.elementAt(index));

		/* Set the different fields */
		if (field == "name") { n.name = (String)val; }
		else if (field == "attributes") { n.attributes = (Hashtable)val; }
		else if (field == "contents") { n.children = (ElementList)val; }
		else if (field == "value") { n.text = (String)val; }
	}

	/* *Modifier Method* - Split a separator-separated
		String into Strings in array. */
	final void split(String s, String separator) {
		
		/* Erase the current children of ElementList */
		children.removeAllElements();

		/* Reference the strings */
		int index = 0;
		int last = 0;
		int len = separator.length();

		/* Go through the separator */
		while ( (     index = s.indexOf(separator, last)  ) != -1) {

			/* Push child into this */
			children.addElement(s.substring(last,index));
			last = index + len;
		}

		/* Add the remaining String */
		children.addElement(s.substring(last));
	}
	
	/* *Attribute Method* - Join Strings in this elementList into a single
		String separated by a certain separator */
	final String join(String separator) {

		/* Initiate the buffer */
		int index = 0;
		StringBuffer r = new StringBuffer();
		while (index < children.size()) {
			r.append(children.elementAt(index++));
			if (index < children.size()) {
				r.append(separator);
			}
		}
		return r.toString();
	}



}
