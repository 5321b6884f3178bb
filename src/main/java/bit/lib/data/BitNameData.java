package bit.lib.data;

/**
 * A synchronised record that also has a name.
 */
public class BitNameData extends BitData {
    protected String name;

    public BitNameData() {
        name = "";
    }

    public BitNameData(long id, long ver, String name) {
        super(id, ver);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
