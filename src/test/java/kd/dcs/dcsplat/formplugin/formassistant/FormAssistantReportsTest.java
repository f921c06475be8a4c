/*
 * Runs the six form assistant reports against one seeded account of developer i1 with two clouds:
 * CLOUD, holding apps a1 to a6, and HR1, holding app h1. Entity v in a1 has full metadata with
 * text, assistant, amount, price and two basedata properties; entity m in a2 has none; entity p in
 * h1 routes to the hr database. Forms v, vv and vm share the basedata field v and differ by model
 * type and developer, while form p belongs to h1. Each test opens a report through query, plays
 * filter lines, and reads rows back as space-joined strings.
 */
package kd.dcs.dcsplat.formplugin.formassistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import stub.runner.Runner;

class FormAssistantReportsTest {

    /**
     * The id of the cloud that holds apps a1 to a6, used in the seed and as the cloud filter's
     * value.
     */
    private static final String CLOUD = "83bfebc8000002ac";

    /**
     * references tell which entity each reference field points to, so bizappid and bizcloud can be
     * followed; dbInstances maps route keys fi and hr to databases, and the v list under entities
     * holds entity v's two stored rows with group values 11 and 12.
     */
    private static final String SEED = "{context:{accountId:'acc1',clientUrl:'http://erp/ierp'},isv:'i1',"
            + "accounts:[{accountId:'acc1',dbInstances:{fi:'db_fi',hr:'db_hr'}}],"
            + "references:{'bos_devportal_bizapp.bizcloud':'bos_devportal_bizcloud','bos_entityobject.bizappid':'bos_devportal_bizapp',"
            + "'bos_formmeta.bizappid':'bos_devportal_bizapp','bos_formmeta.basedatafield':'bos_entityobject'},"
            + "entities:{bos_devportal_bizcloud:[{id:'" + CLOUD + "'},{id:'HR1'}],"
            + "bos_devportal_bizapp:[{id:'a1',bizcloud:'" + CLOUD + "'},{id:'a2',bizcloud:'" + CLOUD + "'},{id:'a3',bizcloud:'" + CLOUD + "'},"
            + "{id:'a4',bizcloud:'" + CLOUD + "'},{id:'a5',bizcloud:'" + CLOUD + "'},{id:'a6',bizcloud:'" + CLOUD + "'},{id:'h1',bizcloud:'HR1'}],"
            + "bos_entityobject:[{id:'v',number:'v',modeltype:'BillFormModel',bizappid:'a1'},{id:'m',number:'m',modeltype:'BaseFormModel',bizappid:'a2'},"
            + "{id:'p',number:'p',modeltype:'BaseFormModel',bizappid:'h1'}],"
            + "bos_formmeta:[{id:'v',number:'v',modeltype:'BillFormModel',bizappid:'a1',istemplate:'0',basedatafield:'v',isv:'i1',modifydate:'2024-01-02'},"
            + "{id:'vv',number:'vv',modeltype:'DynamicFormModel',bizappid:'a1',istemplate:'0',basedatafield:'v',isv:'i1',modifydate:'2024-03-01'},"
            + "{id:'vm',number:'vm',modeltype:'MobileListModel',bizappid:'a1',istemplate:'0',basedatafield:'v',isv:'i2'},"
            + "{id:'p',number:'p',modeltype:'BaseFormModel',bizappid:'h1',istemplate:'0',basedatafield:'p',isv:'i1'}],"
            + "v:[{id:1,grp:11},{id:2,grp:12}]},"
            + "entityMetadata:{v:{name:'Voucher',alias:'t_v',dbRouteKey:'fi',properties:{"
            + "no:{type:'TextProp',name:'No.',alias:'fno',maxLength:30,minLength:1},st:{type:'AssistantProp',name:'Settle',alias:'fst',asstTypeId:'7'},"
            + "amt:{type:'AmountProp',alias:'famt',precision:23,scale:2},pr:{type:'PriceProp',alias:'fpr',precision:23,scale:10,tableGroup:'1'},"
            + "grp:{type:'BasedataProp',name:'Group',alias:'fgrp',baseEntityId:'bos_assistantdatagroup'},cust:{type:'BasedataProp',alias:'fcust',baseEntityId:'bd_customer'}},"
            + "operations:[{key:'save',type:'save',plugins:[{className:'VSave',enabled:true}],"
            + "validations:[{ruleType:'DynamicValidate','class':'VCheck',enabled:false},{ruleType:'MustInput','class':'VMust',enabled:true}]}]},"
            + "p:{name:'Person',alias:'t_p',dbRouteKey:'hr',properties:{nm:{type:'TextProp',alias:'fnm',maxLength:80}}}},"
            + "formMetadata:{v:{listFormId:'bos_list',plugins:[{className:'V1',enabled:true}],list:{plugins:[{className:'VL',enabled:false}]},"
            + "mobList:{plugins:[{className:'VM',enabled:true}]}},"
            + "vv:{plugins:[{className:'VV',enabled:true}],items:[{type:'Container',key:'c',items:[{type:'FieldEdit',key:'noedit',fieldKey:'no',displayName:'Number'}]},"
            + "{type:'Button',key:'amt'}]},vm:{},p:{plugins:[{className:'P1',enabled:true}]}}}";

    private Runner runner;

    @BeforeEach
    void start() throws Exception {
        runner = new Runner(JSON.parseObject(SEED));
    }

    @AfterEach
    void stop() {
        runner.close();
    }

    /** Opens the report, sets the filter lines ("column values") and queries. */
    private ReportView query(String formId, String... filters) {
        // Opening a report already records its preset app filter line, before any filter is
        // played.
        ReportView view = (ReportView) runner.open(formId, Map.of());
        for (String filter : filters) {
            runner.play("filter " + filter);
        }
        runner.play("query");
        return view;
    }

    private static List<String> rows(ReportView view, String... fields) {
        // Values are joined with spaces in report order, and a null value shows as the text
        // "null", e.g. "p h1 null" for a form with no modification date.
        return view.getReportList().getReportModel().getRows().stream()
            .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static Set<String> rowSet(ReportView view, String... fields) {
        // Used where the report's row order is not asserted.
        return Set.copyOf(rows(view, fields));
    }

    @Test
    void everyReportOpensWithFiveOfTheDefaultAppsInItsAppFilter() {
        for (String formId : List.of("dcsplat_assistantdatarpt", "dcsplat_isvformrpt", "dcsplat_fieldrpt", "dcsplat_formlayoutrpt",
                "dcsplat_formurlrpt", "dcsplat_pluginlistrpt")) {
            List<String> record = runner.open(formId, Map.of()).getRecord();
            // The only line recorded on opening is the preset app filter, as "filter bizappfilter
            // = [...]" with ", " between app ids.
            assertEquals(1, record.size(), formId);
            List<String> preset = Arrays.asList(record.get(0).replaceAll("^filter bizappfilter = \\[(.*)]$", "$1").split(", "));
            assertEquals(5, preset.size(), formId);
            // The test does not fix which five apps are preset, only that they are CLOUD's; h1 is
            // never among them.
            assertTrue(List.of("a1", "a2", "a3", "a4", "a5", "a6").containsAll(preset), formId);
        }
    }

    @Test
    void assistantDataListsAssistantFieldsAndEachStoredGroupValue() {
        ReportView view = query("dcsplat_assistantdatarpt", "bizappfilter a1,a2");
        // st gives one row with its assistant type 7, and grp, a basedata field of
        // bos_assistantdatagroup, one row per stored value, 11 and 12; cust points to another
        // entity and m has no metadata, so neither adds rows.
        assertEquals(Set.of("v st 7 Settle 7", "v grp 11 Group 11", "v grp 12 Group 12"),
            rowSet(view, "entityobject", "assistantproperty", "assisttype", "assistantname", "assistgroup"));
    }

    @Test
    void isvFormReportListsTheCurrentIsvsFormsOfTheAppNewestFirst() {
        ReportView view = query("dcsplat_isvformrpt", "bizappfilter a1,h1");
        // Only forms of developer i1 are listed, so vm, of i2, is missing; the newest change comes
        // first, and p, which has no date, comes last.
        assertEquals(List.of("vv a1 2024-03-01", "v a1 2024-01-02", "p h1 null"), rows(view, "formobject", "bizapp", "modifytime"));
        // With the app filter cleared, all default apps count, and only those.
        runner.play("filter bizappfilter");
        runner.play("query");
        // With the filter cleared, p drops out because h1 is not a preset app.
        assertEquals(List.of("vv", "v"), rows(view, "formobject"));
    }

    @Test
    void fieldReportGivesEachFieldItsTableColumnAndDatabase() {
        ReportView view = query("dcsplat_fieldrpt", "bizappfilter a1");
        // Every row gets the table t_v, its column alias and db_fi, found from route key fi in the
        // account's dbInstances, except pr, whose tableGroup "1" puts it in t_v_1. Lengths show
        // only for the text field, and precision and scale only for amount and price.
        assertEquals(Set.of("no t_v fno db_fi 30 1 null null", "st t_v fst db_fi null null null null", "amt t_v famt db_fi null null 23 2",
                "pr t_v_1 fpr db_fi null null 23 10", "grp t_v fgrp db_fi null null null null", "cust t_v fcust db_fi null null null null"),
            rowSet(view, "propertyname", "tablename", "dbname", "dbinstance", "maxlength", "minlength", "precision", "scale"));
        // The entity columns give its name, route key and app, the same on every row.
        assertEquals(Set.of("v Voucher fi a1"), rowSet(view, "entityobject", "entitytype", "dbroute", "bizapp"));
    }

    @Test
    void fieldReportFiltersByEntityBeforeAppBeforeCloudAndByExactPropertyType() {
        // The entity filter v overrides the app filter h1, and the type filter matches exactly, so
        // amountproperty gives amt but not pr.
        ReportView view = query("dcsplat_fieldrpt", "bizappfilter h1", "entityfilter v", "propertytypefilter amountproperty");
        assertEquals(List.of("v amt"), rows(view, "entityobject", "propertyname"));
        runner.play("filter entityfilter");
        runner.play("filter bizcloudfilter " + CLOUD);
        runner.play("filter propertytypefilter");
        runner.play("query");
        // The app filter h1 still applies, so the cloud filter is ignored and p's nm shows.
        assertEquals(List.of("p nm"), rows(view, "entityobject", "propertyname"));
        // An app filter, even the preset one, hides the cloud until the user clears it.
        runner.play("filter bizappfilter");
        runner.play("filter propertytypefilter priceproperty");
        runner.play("query");
        // With the app filter cleared the cloud filter applies; of its entities only v has
        // metadata, and priceproperty picks pr.
        assertEquals(List.of("v pr"), rows(view, "entityobject", "propertyname"));
    }

    @Test
    void formLayoutReportMarksTheEntityFieldsTheLayoutShows() {
        ReportView view = query("dcsplat_formlayoutrpt", "bizappfilter a1");
        // vv's layout binds field no through a FieldEdit nested in a container, so only no shows
        // its key and display name; the Button keyed amt does not count, and v's other fields show
        // a null key and name.
        assertEquals(Set.of("vv v no noedit Number true", "vv v st null null false", "vv v amt null null false", "vv v pr null null false",
                "vv v grp null null false", "vv v cust null null false"),
            rowSet(view, "formobject", "entityobject", "propertyname", "fieldkey", "fieldname", "layoutvisable").stream()
                .filter(row -> row.startsWith("vv ")).collect(Collectors.toSet()));
        // Only vv and vm give layout rows, vm even though it belongs to developer i2.
        assertEquals(Set.of("vv", "vm"), Set.copyOf(rows(view, "formobject")));
    }

    @Test
    void urlReportGivesTheAddressesOfEachModelTypeAndOpensAClickedOne() {
        ReportView view = query("dcsplat_formurlrpt", "bizappfilter a1");
        String pc = "http://erp/ierp/index.html?formId=";
        String mobile = "http://erp/ierp/mobile.html?form=";
        // A BillFormModel form gets PC edit and list addresses, the list built from its
        // listFormId, plus a mobile edit one; a DynamicFormModel form gets only a PC edit address,
        // and a MobileListModel form only a mobile list one, all built on the context's clientUrl.
        assertEquals(Set.of("v " + pc + "v " + pc + "bos_list&type=list&billFormId=v " + mobile + "v null",
                "vv " + pc + "vv null null null", "vm null null null " + mobile + "vm"),
            rowSet(view, "formobject", "pcedit", "pclist", "mobileedit", "mobilelist"));
        int row = rows(view, "formobject").indexOf("vv");
        // A click on the form number records nothing; only the click on pcedit records vv's
        // address.
        runner.play("link reportlistap " + row + " formobject");
        runner.play("link reportlistap " + row + " pcedit");
        assertEquals("url: " + pc + "vv", view.getRecord().get(view.getRecord().size() - 1));
        assertEquals(1, view.getRecord().stream().filter(line -> line.startsWith("url: ")).count());
    }

    @Test
    void pluginListGivesFormLayoutListMobileAndOperationPlugins() {
        ReportView view = query("dcsplat_pluginlistrpt", "bizappfilter a1");
        // Form plugins come from the form, its list and its mobile list, disabled ones included;
        // of the save operation's validations, the DynamicValidate rule VCheck is listed and the
        // MustInput rule VMust is not.
        assertEquals(Set.of("form null V1 true", "form null VV true", "form null VL false", "form null VM true", "op save VSave true", "op save VCheck false"),
            rowSet(view, "plugintype", "opkey", "pluginpath", "isenable"));
    }

    @Test
    void anEntityWithoutMetadataIsLeftOutAndNoRowsShowAnEmptyList() {
        ReportView view = query("dcsplat_fieldrpt", "bizappfilter a1,a2");
        // m in a2 has no metadata, so only v shows.
        assertEquals(Set.of("v"), rowSet(view, "entityobject"));
        runner.play("filter bizappfilter a2");
        runner.play("query");
        // With a2 alone no rows remain, and the report records the empty list as "0 rows".
        assertEquals("reportlistap: 0 rows", view.getRecord().get(view.getRecord().size() - 1));
    }
}
