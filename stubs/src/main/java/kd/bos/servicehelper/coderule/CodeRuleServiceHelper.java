package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's code rule service: the rules of the seed's "codeRules"
 * ({entity: {prefix, length}}); each number is the prefix and the entity's next sequence number.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, CodeRuleInfo> RULES = new HashMap<>();
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /** Stand-in only: replaces the rules with the seed's. */
    public static void load(JSONObject rules) {
        RULES.clear();
        SEQUENCES.clear();
        if (rules != null) {
            for (String entity : rules.keySet()) {
                JSONObject rule = rules.getJSONObject(entity);
                RULES.put(entity, new CodeRuleInfo(entity, rule.getString("prefix"), rule.getIntValue("length")));
            }
        }
    }

    /** The entity's rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        return RULES.get(entity);
    }

    /** The next number of the rule; no rule gives no number. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject data) {
        if (codeRule == null) {
            return null;
        }
        int next = SEQUENCES.merge(codeRule.getEntity(), 1, Integer::sum);
        return codeRule.getPrefix() + String.format("%0" + codeRule.getLength() + "d", next);
    }
}
