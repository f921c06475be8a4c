package stub.runner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.ext.form.control.CountDown;
import kd.bos.orm.query.QFilter;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stub.dcs.DcsServer;
import stub.gitlab.GitLab;

/**
 * Stand-in for the host platform's part at the start: it loads a seed into the platform
 * stand-ins, builds the GitLab stand-in's repositories, points the "gitBasePath" system parameter at a
 * temporary folder for the working copies unless the seed sets it, starts the DCS server stand-in and points the "dcsApiUrl" system parameter at it, opens forms with the plugins that the form registry (forms.json) names, plays a
 * script of user actions and prints after each step what the user would see.
 * Usage: Runner script [seed], the seed defaulting to stubs/seed.json.
 */
public class Runner implements AutoCloseable {

    private final JSONObject registry;
    private final List<FormView> open = new ArrayList<>();
    private final List<Object[]> boxes = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final DcsServer dcs;
    private final GitLab gitlab;
    private final Path gitBase;

    public Runner(JSONObject seed) throws IOException {
        try (InputStream in = Runner.class.getResourceAsStream("/forms.json")) {
            registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        RequestContext.load(seed.getJSONObject("context"));
        AccountUtils.load(seed.getJSONArray("accounts"));
        isv(seed.getString("isv"));
        AppCache.load(seed.getJSONObject("appCache"));
        SystemParamServiceHelper.load(seed.getJSONObject("sysParams"));
        BusinessDataServiceHelper.load(seed.getJSONObject("entities"), seed.getJSONObject("references"));
        CodeRuleServiceHelper.load(seed.getJSONObject("codeRules"));
        EnvTypeHelper.setProductEnv(seed.getBooleanValue("productEnv"));
        TimeServiceHelper.load(seed.getString("now"));
        DB.load(seed.getJSONArray("sql") == null ? null : seed.getJSONArray("sql").toJavaList(String.class));
        gitlab = new GitLab(seed.getJSONObject("dcs"));
        gitBase = SystemParamServiceHelper.getParameter("gitBasePath") == null ? Files.createTempDirectory("dcsgit") : null;
        if (gitBase != null) {
            SystemParamServiceHelper.setParameter("gitBasePath", gitBase.toString());
        }
        EntityMetadataCache.load(seed.getJSONObject("entityMetadata"));
        FormMetadataCache.load(seed.getJSONObject("formMetadata"));
        dcs = new DcsServer(seed.getJSONObject("dcs"));
        SystemParamServiceHelper.setParameter("dcsApiUrl", dcs.url());
    }

    @Override
    public void close() {
        dcs.close();
        gitlab.close();
        if (gitBase != null) {
            GitLab.delete(gitBase.toFile());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Runner script [seed]");
            System.exit(2);
        }
        String seed = Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/seed.json"));
        try (Runner runner = new Runner(JSON.parseObject(seed))) {
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    runner.play(line.trim());
                }
            }
        }
    }

    /** Plays one script line and prints what the user sees after it. */
    public void play(String line) {
        System.out.println("> " + line);
        seen.clear();
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        String[] args = line.split("\\s+");
        switch (words[0]) {
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                for (String pair : args) {
                    if (pair.contains("=")) {
                        String value = pair.substring(pair.indexOf('=') + 1);
                        params.put(pair.substring(0, pair.indexOf('=')), value.startsWith("L:") ? (Object) Long.valueOf(value.substring(2)) : value);
                    }
                }
                open(arg, params);
                break;
            case "set":
                current().getModel().setText(arg, rest);
                break;
            case "setrow":
                current().getModel().setText(args[2], line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "", Integer.parseInt(arg));
                break;
            case "select":
                int[] rows = Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray();
                current().<EntryGrid>getControl(arg).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                break;
            case "click":
                current().getControl(arg).click();
                break;
            case "item":
                item(arg, rest);
                break;
            case "op":
                current().doOperation(arg);
                break;
            case "cell":
            case "dblcell":
                current().<EntryGrid>getControl(arg).cellClick(Integer.parseInt(args[2]), args[3], "dblcell".equals(words[0]));
                break;
            case "link":
                if (current().getControl(arg) instanceof ReportList) {
                    current().<ReportList>getControl(arg).hyperLinkClick(Integer.parseInt(args[2]), args[3]);
                    break;
                }
                current().<EntryGrid>getControl(arg).hyperLinkClick(Integer.parseInt(args[2]), args[3]);
                break;
            case "filter":
                ((ReportView) current()).setFilter(arg, rest.isEmpty() ? List.of() : List.of((Object[]) rest.split(",")));
                break;
            case "query":
                ((ReportView) current()).query();
                break;
            case "check":
            case "uncheck":
                current().<TreeView>getControl(arg).userCheck(rest, "check".equals(words[0]));
                break;
            case "tree":
                tree(arg);
                break;
            case "node":
                current().<TreeView>getControl(arg).treeNodeClick(null, rest);
                break;
            case "expand":
                current().<TreeView>getControl(arg).userExpand(rest);
                break;
            case "upload":
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("name", Path.of(rest).getFileName().toString());
                file.put("url", Path.of(rest).toAbsolutePath().toUri().toString());
                current().<AttachmentPanel>getControl(arg).upload(file);
                break;
            case "countdown":
                current().<CountDown>getControl(arg).end();
                break;
            case "f7":
                f7(arg);
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(arg));
                break;
            case "close":
                current().close();
                break;
            case "focus":
                focus(arg);
                break;
            case "show":
                show(current(), arg);
                break;
            case "isv":
                isv("none".equals(arg) ? null : arg);
                break;
            case "sysparam":
                seen.add("[platform] " + arg + " = " + SystemParamServiceHelper.getParameter(arg));
                break;
            case "appcache":
                seen.add("[platform] " + arg + "." + rest + " = " + JSON.toJSONString(AppCache.get(arg).get(rest, Object.class)));
                break;
            case "rows":
                BusinessDataServiceHelper.rows(arg).forEach(row -> seen.add("[platform] " + arg + " " + row));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        seen.forEach(s -> System.out.println("  " + s));
        if (!boxes.isEmpty()) {
            System.out.println("  (a message box waits for an answer)");
        }
        System.out.println("  now on: " + (open.isEmpty() ? "nothing" : current().getFormShowParameter().getFormId()));
    }

    /** Clicks a toolbar item; an item the registry binds to an operation runs it after the click. */
    public void item(String toolbar, String itemKey) {
        Object definition = current().getDefinition().getJSONObject("controls").get(toolbar);
        JSONArray operations = definition instanceof JSONObject ? ((JSONObject) definition).getJSONArray("operations") : null;
        String operation = operations != null && operations.contains(itemKey) ? itemKey : null;
        FormView view = current();
        if (view.<Toolbar>getControl(toolbar).itemClick(itemKey, operation) && operation != null) {
            view.doOperation(operation);
        }
    }

    /** Opens the F7 list of a reference field: the rows of its entity that pass the plugins' filters. */
    public void f7(String field) {
        String type = current().getDefinition().getJSONObject("fields").getString(field);
        BeforeF7SelectEvent event = current().<BasedataEdit>getControl(field).openF7();
        for (DynamicObject row : BusinessDataServiceHelper.load(type.substring("basedata:".length()), "", event.getCustomQFilters().toArray(new QFilter[0]))) {
            seen.add("[" + current().getFormShowParameter().getFormId() + "] f7 " + field + ": " + row.getPkValue() + " " + row.getString("number") + " " + row.getString("name"));
        }
    }

    /** Prints the form's header values, or an entry's rows with the operation items each row shows. */
    public void show(FormView view, String entry) {
        String formId = view.getFormShowParameter().getFormId();
        if (entry.isEmpty()) {
            seen.add("[" + formId + "] fields " + JSON.toJSONString(view.getModel().getValues()));
            return;
        }
        List<OperationColumn> columns = new ArrayList<>();
        view.getControls().values().forEach(c -> {
            if (c instanceof OperationColumn && entry.equals(view.getDefinition().getJSONObject("controls").getJSONObject(c.getKey()).getString("entry"))) {
                columns.add((OperationColumn) c);
            }
        });
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity(entry);
        for (int i = 0; i < entryRows.size(); i++) {
            StringBuilder ops = new StringBuilder();
            for (OperationColumn column : columns) {
                for (OperationColItem item : view.<EntryGrid>getControl(entry).packageOperations(column, entryRows.get(i))) {
                    ops.append(item.isVisible() && !item.isLocked() ? " " + item.getOperationKey() : "");
                }
            }
            seen.add("[" + formId + "] " + entry + "[" + i + "] " + entryRows.get(i) + (columns.isEmpty() ? "" : " ops:" + ops));
        }
    }

    /** Prints the nodes a tree shows, each under its parent, the checked ones marked [x], the opened ones "(opened)". */
    public void tree(String key) {
        TreeView tree = current().getControl(key);
        List<String> checked = tree.getTreeState().getCheckedNodeIds();
        for (TreeNode node : tree.getNodes().values()) {
            int depth = 0;
            for (TreeNode up = node; tree.getNodes().containsKey(up.getParentid()); up = tree.getNodes().get(up.getParentid())) {
                depth++;
            }
            seen(current().getFormShowParameter().getFormId(), key + ": " + "  ".repeat(depth) + (checked.contains(node.getId()) ? "[x] " : "[ ] ")
                + node.getId() + " " + node.getText() + (node.isIsOpened() ? " (opened)" : ""));
        }
    }

    /** Makes an open form the one the user works on (one shown in a container of another, say). */
    public void focus(String formId) {
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).getFormShowParameter().getFormId().equals(formId)) {
                open.add(open.remove(i));
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    /** Opens a form by its id, as the user does from the platform's menu. */
    public FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        params.forEach(parameter::setCustomParam);
        return show(parameter, null);
    }

    /** The form the user works on: the last one opened and not closed. */
    public FormView current() {
        return open.get(open.size() - 1);
    }

    /** Answers the last message box that waits for an answer, with one of the buttons it offers. */
    public void answer(MessageBoxResult result) {
        if (boxes.isEmpty()) {
            throw new IllegalStateException("no message box waits for an answer");
        }
        Object[] box = boxes.get(boxes.size() - 1);
        if (!Arrays.asList((MessageBoxResult[]) box[2]).contains(result)) {
            throw new IllegalArgumentException("the message box offers only " + Arrays.toString((MessageBoxResult[]) box[2]));
        }
        boxes.remove(boxes.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(box[0], listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            ((FormView) box[0]).getPlugins().forEach(plugin -> plugin.confirmCallBack(event));
        }
    }

    /** Sets the platform's developer identifier, as an administrator does (null: none). */
    public void isv(String id) {
        ISVServiceHelper.setISVInfo(id == null ? null : new ISVInfo(id));
    }

    /** Shows a form; a page id that is open already brings that page to the front instead. */
    public FormView show(FormShowParameter parameter, FormView parent) {
        for (FormView page : open) {
            if (parameter.getPageId() != null && parameter.getPageId().equals(page.getFormShowParameter().getPageId())) {
                focus(page.getFormShowParameter().getFormId());
                return page;
            }
        }
        JSONObject form = registry.getJSONObject(parameter.getFormId());
        FormView view = form != null && form.containsKey("query") ? new ReportView(this, parent, parameter, form) : new FormView(this, parent, parameter, form);
        open.add(view);
        view.open();
        if (parent != null && parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            // A form shown in a container of another is part of that page, which stays in front.
            open.remove(parent);
            open.add(parent);
        }
        return view;
    }

    /** The form leaves the open ones, with the forms shown in its containers. */
    public void closed(FormView view) {
        open.remove(view);
        open.removeIf(page -> page.getParent() == view && page.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer);
    }

    public void waitForAnswer(FormView view, ConfirmCallBackListener listener, MessageBoxResult[] buttons) {
        if (listener != null) {
            boxes.add(new Object[] {view, listener, buttons});
        }
    }

    public void seen(String formId, String line) {
        seen.add("[" + formId + "] " + line);
    }
}
