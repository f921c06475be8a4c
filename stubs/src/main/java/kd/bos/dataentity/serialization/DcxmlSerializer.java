package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.deploy.DeployMetadata;

/**
 * Stand-in for the host platform's serializer of deploy packages, in a plain XML of its own:
 * {@code <DeployMetadata id=".." version="..">} holding one element per design meta, named as
 * the binder names its class, with one child element per field of the item's row (its text the
 * value; empty fields left out). Values read back as text.
 */
public class DcxmlSerializer {

    private final Map<String, Class<? extends AbstractDesignMeta>> binder;
    private boolean newlines;
    private boolean indent;

    public DcxmlSerializer(Map<String, Class<? extends AbstractDesignMeta>> binder) {
        this.binder = binder;
    }

    /** Primary keys of collections are not written by this format anyway. */
    public void setColloctionIgnorePKValue(boolean ignore) {
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public String serializeToString(Object deployMetadata, Object type) {
        DeployMetadata deploy = (DeployMetadata) deployMetadata;
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("DeployMetadata");
        if (deploy.getId() != null) {
            root.addAttribute("id", deploy.getId());
        }
        root.addAttribute("version", String.valueOf(deploy.getVersion()));
        for (AbstractDesignMeta meta : deploy.getDesignMetas()) {
            Element element = root.addElement(meta.getClass().getSimpleName());
            meta.getValues().forEach((key, value) -> {
                Object text = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                if (text != null && !(text instanceof Iterable)) {
                    element.addElement(key).setText(text.toString());
                }
            });
        }
        OutputFormat format = indent ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat();
        format.setNewlines(newlines || indent);
        StringWriter out = new StringWriter();
        try {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    /** The deploy package the text holds; the second argument is not used by this format. */
    public Object deserializeFromString(String xml, Object baseObject) {
        try {
            Element root = DocumentHelper.parseText(xml).getRootElement();
            DeployMetadata deploy = new DeployMetadata();
            deploy.setId(root.attributeValue("id"));
            deploy.setVersion(Long.parseLong(root.attributeValue("version", "0")));
            for (Element element : root.elements()) {
                Class<? extends AbstractDesignMeta> type = binder.get(element.getName());
                if (type == null) {
                    throw new IllegalArgumentException("unknown design meta: " + element.getName());
                }
                AbstractDesignMeta meta = type.getDeclaredConstructor().newInstance();
                element.elements().forEach(field -> meta.getValues().put(field.getName(), field.getText()));
                deploy.getDesignMetas().add(meta);
            }
            return deploy;
        } catch (DocumentException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a deploy package: " + e.getMessage(), e);
        }
    }
}
