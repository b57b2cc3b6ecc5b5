/**
 * Details entered for an item: title (key), description (label), comma-joined tags (values), and
 * the destination chosen for it (tag).
 */
public class ItemInfo {

    private String key;
    private String label;
    private String values;
    private Object tag;

    public ItemInfo(String key, String label, String values) {
        this.key = key;
        this.label = label;
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getValues() {
        return values;
    }

    public String[] getValueList() {
        return StringUtil.split(values, ',');
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
