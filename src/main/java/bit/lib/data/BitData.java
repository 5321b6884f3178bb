package bit.lib.data;

/**
 * Base of the synchronised records: the server id and the version the server gave it.
 */
public class BitData {
    protected long id;
    protected long ver;

    public BitData() {
    }

    public BitData(long id, long ver) {
        this.id = id;
        this.ver = ver;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVer() {
        return ver;
    }
}
