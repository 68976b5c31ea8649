package unnamed;

/**
 * Holds a tag name, its text and its child nodes. All three start empty, not null.
 */
final class SettingEntry {

    public String text;
    public ElementList nodes;
    public String tagName;

    public SettingEntry()
    {
        text = new String();
        nodes = new ElementList();
        tagName = new String();
    }
    
    
}
