package kd.bos.metadata.dao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.script.DesignScriptMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's design metadata store: the data center's design items are the
 * rows of the host entities the design metas name (bos_formmeta, bos_entityobject,
 * bos_devportal_bizapp, bos_devportal_bizcloud, bos_devportal_script, bal_balanceupdaterule).
 * Deploying a package writes its items into those rows (a row with the same id is replaced);
 * rebuilding and clearing the runtime metadata, which the platform does elsewhere, is recorded as
 * done in the rows of "bos_runtimemeta" ({id, action}).
 */
public final class MetadataDao {

    private static final String RUNTIME = "bos_runtimemeta";

    private MetadataDao() {
    }

    public static void deployMetadata(String xml, Object option, Object context) {
        deployMetadata(read(xml), option, context);
    }

    public static void deployMetadata(DeployMetadata deployMetadata, Object option, Object context) {
        for (AbstractDesignMeta meta : deployMetadata.getDesignMetas()) {
            // Conversion rules live in their database table, which this store does not write.
            if (meta instanceof DesignConvertRuleMeta) {
                continue;
            }
            DynamicObject row = null;
            for (DynamicObject stored : BusinessDataServiceHelper.rows(meta.getEntityName())) {
                if (meta.getId() != null && meta.getId().equals(stored.getString("id"))) {
                    row = stored;
                }
            }
            if (row == null) {
                BusinessDataServiceHelper.rows(meta.getEntityName()).add(new DynamicObject(meta.getEntityName(), meta.getValues()));
            } else {
                meta.getValues().forEach(row::set);
            }
        }
    }

    public static void deployCloud(String xml) {
        deployMetadata(read(xml), null, null);
    }

    public static void deployAppMetadata(String xml, Object option) {
        deployMetadata(read(xml), null, null);
    }

    public static void rebuildRuntimeMetaById(String id) {
        record(id, "rebuild");
    }

    public static void clearSubRuntimeMeta(List<String> ids) {
        ids.forEach(id -> record(id, "clear"));
    }

    /**
     * Stand-in only: the deploy package of the data center's design item with this id (a form with
     * its entity, an app, a cloud, a script or a balance update rule), or null when there is none.
     */
    public static DeployMetadata loadDeployMetadata(String id) {
        DeployMetadata deploy = new DeployMetadata();
        deploy.setId(id);
        for (Class<? extends AbstractDesignMeta> type : DeployMetadata.getDCBinder().values()) {
            if (type == DesignEntityMeta.class || type == DesignConvertRuleMeta.class) {
                continue;
            }
            AbstractDesignMeta meta = newMeta(type);
            if (add(deploy, meta)) {
                if (meta instanceof DesignFormMeta) {
                    deploy.setVersion(((DesignFormMeta) meta).getVersion());
                    add(deploy, new DesignEntityMeta());
                } else if (meta instanceof DesignScriptMeta) {
                    deploy.setVersion(((DesignScriptMeta) meta).getVersion());
                }
                return deploy;
            }
        }
        return null;
    }

    /** Adds the meta with the fields of its row that has the package's id; false when there is no such row. */
    private static boolean add(DeployMetadata deploy, AbstractDesignMeta meta) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(deploy.getId(), meta.getEntityName());
        if (row == null) {
            return false;
        }
        row.getValues().forEach((key, value) -> meta.getValues().put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        deploy.getDesignMetas().add(meta);
        return true;
    }

    private static AbstractDesignMeta newMeta(Class<? extends AbstractDesignMeta> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DeployMetadata read(String xml) {
        return (DeployMetadata) new DcxmlSerializer(DeployMetadata.getDCBinder()).deserializeFromString(xml, null);
    }

    private static void record(String id, String action) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", id);
        values.put("action", action);
        BusinessDataServiceHelper.rows(RUNTIME).add(new DynamicObject(RUNTIME, values));
    }
}
