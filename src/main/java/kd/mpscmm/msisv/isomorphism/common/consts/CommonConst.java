/*
 * String constants used as field and entity keys for a monitoring setup. They cover the monitored
 * object, the target bill and its filter, the related object and its filter, and the matching,
 * write-back and status-operation entries. They also include one-letter codes for the assignment
 * and matching methods. Every member is a public static final String, so the class holds no state.
 * Most keys come in families sharing a stem: a plain key, a "key" form, JSON and formula forms
 * ending in "_tag", and a form ending in "CB".
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

public class CommonConst {

    public static final String NUMBER = "number";
    public static final String NAME = "name";

    //监听对象
    public static final String MONITOR_OBJ = "monitorobj";
    public static final String NEW_MONITOR_OBJ = "newmonitorobj";
    /**
     * The stem-plus-"CB" pattern starts here and repeats in most groups below. Nothing derives one
     * string from the other, so renaming a stem means editing both values by hand.
     */
    public static final String MONITOR_OBJ_CB = "monitorobjCB";

    //目标单据
    public static final String TARGET_BILL = "tarbill";
    public static final String TARGET_BILL_CB = "tarbillCB";
    public static final String TARGET_BILL_FILTER = "tarbillfilter";
    /**
     * The JSON and formula variants of the filter both end in "_tag", which keeps them distinct
     * from the plain "tarbillfilter" key they sit beside.
     */
    public static final String TARGET_BILL_FILTER_JSON = "tarbillfilterjson_tag";
    public static final String TARGET_BILL_FILTER_FORMULA = "tarbillfilterformula_tag";
    public static final String TARGET_BILL_FILTER_CB = "tarbillfilterCB";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";

    //关联对象
    public static final String RELATE_OBJ = "relateobj";
    public static final String RELATE_OBJ_CB = "relateobjCB";
    public static final String RELATE_OBJ_FILTER = "relateobjfilter";
    public static final String RELATE_OBJ_FILTER_FORMULA = "relateobjfilterformula_tag";
    public static final String RELATE_OBJ_FILTER_JSON = "relateobjfilterjson_tag";
    public static final String RELATE_OBJ_FILTER_CB = "relateobjfilterCB";

    //目标单据推送配置
    public static final String ISCARRYSN = "iscarrysn";
    public static final String TARGET_BILL_MAIN_FIELD = "tarbillmainfield";
    public static final String TARGET_BILL_MAIN_FIELD_KEY = "tarbillmainfieldkey";
    public static final String TARGET_BILL_MAIN_FIELD_CB = "tarbillmainfieldCB";

    //与目标单据的匹配关系
    public static final String RELATE_OBJ_MAIN_FIELD = "relateobjmainfield";
    public static final String RELATE_OBJ_MAIN_FIELD_KEY = "relateobjmainfieldkey";
    public static final String RELATE_OBJ_MAIN_FIELD_KEY_CB = "relateobjmainfieldkeyCB";

    //与目标单据的匹配关系（单据体匹配字段信息）
    public static final String MATCH_ENTRY = "matchentry";
    /**
     * Unlike its neighbours this value is camel case, so the exact casing "rowIndex" must be used
     * wherever it is looked up.
     */
    public static final String ROW_INDEX = "rowIndex";
    public static final String RELATE_OBJ_MATCH_FIELD = "relateobjmatchfield";
    public static final String RELATE_OBJ_MATCH_FIELD_KEY = "relateobjmatchfieldkey";
    public static final String RELATE_OBJ_MATCH_FIELD_CB = "relateobjmatchfieldCB";

    //反写配置
    public static final String ASSIGN_ENTRY = "assignentry";
    public static final String TARGET_BILL_ASSIGN_FIELD = "tarbillassignfield";
    public static final String TARGET_BILL_ASSIGN_FIELD_KEY = "tarbillassignfieldkey";
    public static final String TARGET_BILL_ASSIGN_FIELD_CB = "tarbillassignfieldCB";
    public static final String ASSIGN_METHOD = "assignmethod";
    /**
     * 反写方式
     */
    public static final String ASSIGN_METHOD_BD = "assignmethodbd";
    public static final String RELATE_OBJ_ASSIGN_FIELD = "relateobjassignfield";
    public static final String RELATE_OBJ_ASSIGN_FIELD_KEY = "relateobjassignfieldkey";
    public static final String RELATE_OBJ_ASSIGN_FIELD_CB = "relateobjassignfieldCB";
    public static final String IS_NEGATE = "isnegate";

    //状态反查配置
    public static final String OPERATE_ENTRY = "operateentry";
    public static final String OPERATION = "operation";
    public static final String DISABLER = "disabler";
    public static final String DISABLE_DATE = "disabledate";

    //赋值方式
    public static final String OVERRIDE = "A";//覆盖
    /**
     * Together with OVERRIDE, the assignment codes run from "A" to "F" in order, one letter per
     * method, and are compared as plain strings.
     */
    public static final String ACCUMULATE = "B";//累加
    public static final String CUMULATE = "C";//累乘
    public static final String PROPORTION_SPLIT = "D";//按比例分摊
    public static final String BY_FORMULA = "E";//按公式取值
    public static final String BY_CONDITION_FORMULA = "F";//按条件公式取值

    //基础字段
    public static final String TB_MAIN = "tbmain";
    public static final String DISABLE = "disable";
    public static final String SAVE = "save";
    public static final String QUICK_ADD_NEW = "quickAddNew";
    public static final String ID = "id";

    //匹配方法
    public static final String MATCH_METHOD = "matchmethod";
    /**
     * The match-method codes reuse "A" and "B", the same letters as OVERRIDE and ACCUMULATE, so a
     * bare code has meaning only together with the field it was read from.
     */
    public static final String MATCH_METHOD_FIELD = "A";
    public static final String MATCH_METHOD_BOTP = "B";

    //赋值方式配置
    public static final String ASSIGN_FORMULA = "assignformula";
    public static final String ASSIGN_FORMULA_JSON = "assignformulajson_tag";
    /**
     * Unlike the other CB keys, this value is the constant's own upper-case name rather than a
     * lower-case stem with "CB" appended.
     */
    public static final String ASSIGN_CONDITION_FORMULA_CB = "ASSIGN_CONDITION_FORMULA_CB";

    //系统类型
    public static final String SYSTEM_TYPE = "mpscmm-msisv-isomorphism";

    //公式
    public static final String FUNC_GET_SOURCE_FLD_VALUE = "GetSourceFldValue";

}
