package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: the default text, formatted with the arguments. */
public class ResManager {

    /**
     * The key and project are ignored; the platform looks up the key's text in the current
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
