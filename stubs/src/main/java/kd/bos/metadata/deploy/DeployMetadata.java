package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.metadata.devportal.DesignCloudMeta;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.script.DesignScriptMeta;

/**
 * Stand-in for the host platform's deploy package of one design item: its id, its version (the
 * epoch milliseconds of a form's or a script's last change; 0 for apps, clouds and rules, whose
 * designs carry their own dates) and the design metas it holds (a form with its entity, or one
 * app, cloud, script or rule).
 */
public class DeployMetadata {

    private static final Map<String, Class<? extends AbstractDesignMeta>> BINDER = new LinkedHashMap<>();

    static {
        for (Class<? extends AbstractDesignMeta> type : List.of(DesignFormMeta.class, DesignEntityMeta.class, DesignAppMeta.class,
                DesignCloudMeta.class, DesignScriptMeta.class, DesignBalanceRuleMeta.class, DesignConvertRuleMeta.class)) {
            BINDER.put(type.getSimpleName(), type);
        }
    }

    private String id;
    private long version;
    private final List<AbstractDesignMeta> designMetas = new ArrayList<>();

    /** The binding of the serialized element names to the design meta classes. */
    public static Map<String, Class<? extends AbstractDesignMeta>> getDCBinder() {
        return BINDER;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<AbstractDesignMeta> getDesignMetas() {
        return designMetas;
    }
}
