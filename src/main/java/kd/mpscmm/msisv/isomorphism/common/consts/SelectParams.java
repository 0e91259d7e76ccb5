/*
 * Holds the two custom parameters of the field selection page, set through chained setters and
 * turned by toMap into a map keyed by JSON_TREE and MULTI.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段选择页面（msisv_colstree_select）的自定义参数
 */
public class SelectParams {

    /**
     * 字段树（json）
     */
    public static final String JSON_TREE = "jsontree";

    /**
     * 是否多选
     */
    public static final String MULTI = "multi";

    private String jsonTree;

    private boolean multi;

    public SelectParams setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
        return this;
    }

    public SelectParams setMulti(boolean multi) {
        this.multi = multi;
        return this;
    }

    /**
     * 转为页面自定义参数
     */
    public Map<String, Object> toMap() {
        // The map always holds both keys: an unset tree goes in as null and an unset multi flag as
        // false.
        Map<String, Object> params = new HashMap<>(4);
        params.put(JSON_TREE, jsonTree);
        params.put(MULTI, multi);
        return params;
    }
}
