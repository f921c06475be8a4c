package stub.runner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import stub.dcs.DcsServer;

/**
 * Stand-in for the host platform's part at the start: it loads a seed into the platform
 * stand-ins, starts the DCS server stand-in and points the "dcsApiUrl" system parameter at it, opens forms with the plugins that the form registry (forms.json) names, plays a
 * script of user actions and prints after each step what the user would see.
 * Usage: Runner script [seed], the seed defaulting to stubs/seed.json.
 */
public class Runner implements AutoCloseable {

    private final JSONObject registry;
    private final List<FormView> open = new ArrayList<>();
    private final List<Object[]> boxes = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();
    private final DcsServer dcs;

    public Runner(JSONObject seed) throws IOException {
        try (InputStream in = Runner.class.getResourceAsStream("/forms.json")) {
            registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        RequestContext.load(seed.getJSONObject("context"));
        AccountUtils.load(seed.getJSONArray("accounts"));
        isv(seed.getString("isv"));
        AppCache.load(seed.getJSONObject("appCache"));
        SystemParamServiceHelper.load(seed.getJSONObject("sysParams"));
        BusinessDataServiceHelper.load(seed.getJSONObject("entities"));
        dcs = new DcsServer(seed.getJSONObject("dcs"));
        SystemParamServiceHelper.setParameter("dcsApiUrl", dcs.url());
    }

    @Override
    public void close() {
        dcs.close();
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
        switch (words[0]) {
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                for (String pair : line.split("\\s+")) {
                    if (pair.contains("=")) {
                        params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                open(arg, params);
                break;
            case "set":
                current().getModel().setText(arg, words.length > 2 ? words[2] : "");
                break;
            case "click":
                current().getControl(arg).click();
                break;
            case "answer":
                answer(MessageBoxResult.valueOf(arg));
                break;
            case "close":
                current().close();
                break;
            case "isv":
                isv("none".equals(arg) ? null : arg);
                break;
            case "sysparam":
                seen.add("[platform] " + arg + " = " + SystemParamServiceHelper.getParameter(arg));
                break;
            case "appcache":
                seen.add("[platform] " + arg + "." + words[2] + " = " + JSON.toJSONString(AppCache.get(arg).get(words[2], Object.class)));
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

    /** Answers the last message box that waits for an answer. */
    public void answer(MessageBoxResult result) {
        Object[] box = boxes.remove(boxes.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[1];
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(box[0], listener.getCallBackId(), result));
    }

    /** Sets the platform's developer identifier, as an administrator does (null: none). */
    public void isv(String id) {
        ISVServiceHelper.setISVInfo(id == null ? null : new ISVInfo(id));
    }

    public FormView show(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(this, parent, parameter, registry.getJSONObject(parameter.getFormId()));
        open.add(view);
        view.open();
        return view;
    }

    public void closed(FormView view) {
        open.remove(view);
    }

    public void waitForAnswer(FormView view, ConfirmCallBackListener listener) {
        if (listener != null) {
            boxes.add(new Object[] {view, listener});
        }
    }

    public void seen(String formId, String line) {
        seen.add("[" + formId + "] " + line);
    }
}
