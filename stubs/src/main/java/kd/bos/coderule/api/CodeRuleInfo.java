package kd.bos.coderule.api;

/** Stand-in for the host platform's code rule of an entity: numbers are its prefix and a running sequence. */
public class CodeRuleInfo {

    private final String entity;
    private final String prefix;
    private final int length;

    public CodeRuleInfo(String entity, String prefix, int length) {
        this.entity = entity;
        this.prefix = prefix;
        this.length = length;
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }
}
