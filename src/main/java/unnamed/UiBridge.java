/*
 * Declares UI operations keyed by name: opening designs or pages, lookups, and entry removal.
 */
package unnamed;

public interface UiBridge {
  void openDesign(String name, XmlNode design, ActionListener listener);

  void openPage(String name, ActionListener listener);

  XmlNode currentDesign();

  int lookupId(String name);

  Object getResource(String name);

  void removeEntry(String name);
}
