package unnamed;

final class SettingEntry {

    public String key;
    public ElementList spec;
    public String value;

    public SettingEntry()
    {
        key = new String();
        spec = new ElementList();
        value = new String();
    }
    
    
}
