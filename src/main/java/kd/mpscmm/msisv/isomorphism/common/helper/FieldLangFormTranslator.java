/*
 * Fills display fields of a form model with readable, language-specific text built from stored
 * field paths, filter conditions and value formulas of a given bill type. create captures the
 * current request language. Each public method then resolves the bill's metadata, reads a stored
 * value from the model, converts it, and writes the result into the show field. The entry variants
 * do this once per row of the named entry. Field paths become dotted display names through
 * getEntityKeyWithLang, which the field and formula methods share, while filter JSON is rendered
 * by the platform FilterBuilder. Blank arguments or blank stored values leave the model unchanged.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据字段国际化工具类
 */
public class FieldLangFormTranslator {

    /**
     * 数据模型
     */
    private final IDataModel model;

    /**
     * Name of the request language when the translator was created, used as the lookup key for
     * display names for the translator's whole life.
     */
    private final String langName;


    /**
     * Private, so instances come only from create, which supplies the language.
     */
    private FieldLangFormTranslator(IDataModel model, String langName) {
        this.model = model;
        this.langName = langName;
    }

    public static FieldLangFormTranslator create(IDataModel model) {
        return new FieldLangFormTranslator(model, RequestContext.get().getLang().name());
    }


    /**
     * 获取带语言格式的EntityKey
     */
    public static String getEntityKeyWithLang(String lang, MainEntityType dt, String entityKey) {
        //替换翻译
        String[] splitKey = entityKey.split("\\.");

        StringBuilder builder = new StringBuilder();
        // Each dot-separated segment is translated in turn. "id" becomes the localized word for
        // internal code. A segment not found on the bill but following a basedata field is looked
        // up on that basedata's entity. A bill property uses its display name, and any other
        // segment is kept as written. For example, "material.name" with material a basedata field
        // yields the material's display name, a dot, then the name property's display name from
        // the basedata entity.
        for (int i = 0; i < splitKey.length; i++) {
            String curSplitKey = splitKey[i];
            String name = curSplitKey;
            if (builder.length() != 0) {
                builder.append(".");
            }
            // The bare segment is looked up on the bill type whatever its position, so a later
            // segment that happens to match a bill property is translated as that property.
            IDataEntityProperty property = dt.findProperty(curSplitKey);
            if ("id".equals(curSplitKey)) {
                name = ResManager.loadKDString("内码", "UnionPushEditPlugin_7", "mpscmm-msisv-isomorphism",
                        new Object[0]);
            } else if (property == null && i > 0) {
                IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                if (preProperty instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) preProperty;
                    MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                    name = baseProperty.getDisplayName().get(lang);
                }
            } else if (property != null) {
                name = property.getDisplayName().get(lang);
                // If a bill property has no display name in this language, Chinese returns the
                // whole input path untranslated and drops the segments already built, while other
                // languages fall back to the property key.
                if (StringUtils.isEmpty(name)) {
                    if ("zh_CN".equals(lang)) {
                        return entityKey;
                    } else {
                        name = property.getName();
                    }
                }

            }
            builder.append(name);

        }
        return builder.toString();

    }

    /**
     * 转换表头字段
     */
    public void headFieldTranslate(String billId, String key, String showName) {
        if (StringUtils.isBlank(billId) || StringUtils.isBlank(key) || StringUtils.isBlank(showName)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
        bindFieldName(billEntityType, key, showName);

    }

    /**
     * 处理分录字段
     */
    public void entryFieldTranslate(String entryId, String billId, String key, String showName) {
        if (StringUtils.isBlank(entryId) || StringUtils.isBlank(billId) || StringUtils.isBlank(key) || StringUtils.isBlank(showName)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
        // With zero rows the loop does nothing. Each row is bound separately through bindColNames
        // by row index.
        int count = model.getEntryRowCount(entryId);
        for (int i = 0; i < count; i++) {
            bindColNames(i, billEntityType, key, showName);
        }
    }

    /**
     * 处理表头字段
     */
    private void bindFieldName(MainEntityType billEntityType, String key, String showName) {
        // The stored value is cast to String, so the key field must hold text. A missing bill type
        // or a blank value skips the write.
        String sourceValue = (String) model.getValue(key);
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = getEntityKeyWithLang(langName, billEntityType, sourceValue);
            model.setValue(showName, sourceColName);
        }
    }


    /**
     * 处理分录字段
     */
    private void bindColNames(int index, MainEntityType billEntityType, String key, String showName) {
        String sourceValue = (String) model.getValue(key, index);
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = getEntityKeyWithLang(langName, billEntityType, sourceValue);
            model.setValue(showName, sourceColName, index);
        }
    }

    /**
     * 平台过滤条件国际化
     */
    public void filterTranslate(String billId, String key, String showName) {
        if (StringUtils.isBlank(billId) || StringUtils.isBlank(key) || StringUtils.isBlank(showName)) {
            return;
        }
        String filterJson = (String) model.getValue(key);
        if (StringUtils.isBlank(filterJson)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
        // The stored JSON is deserialized into a condition, and FilterBuilder renders its filter.
        // Only the script at index 1 is shown.
        CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
        String[] scripts = filterBuilder.buildFilterScript();
        model.setValue(showName, scripts[1]);

    }

    /**
     * 处理平台取值逻辑
     */
    public void entryFormulaTranslate(String entryId, String billId, String key, String showName) {
        if (StringUtils.isBlank(entryId) || StringUtils.isBlank(billId) || StringUtils.isBlank(key) || StringUtils.isBlank(showName)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
        int count = model.getEntryRowCount(entryId);
        for (int i = 0; i < count; i++) {
            String formulaJson = (String) model.getValue(key, i);
            if (StringUtils.isBlank(formulaJson)) {
                continue;
            }
            CRValByConditions valByConditions = SerializationUtils.fromJsonString(formulaJson, CRValByConditions.class);
            if (CollectionUtils.isEmpty(valByConditions.getItems())) {
                continue;
            }
            // The separator is a single backslash character, so formulas "a" and "b.c" display as
            // their translations joined by one backslash.
            StringJoiner stringJoiner = new StringJoiner("\\");
            for (CRValByCondition crValByCondition : valByConditions.getItems()) {
                // 固定值
                if (null == crValByCondition.getFormula()) {
                    continue;
                }
                // 公式
                String formula = crValByCondition.getFormula().getExpression();
                // The whole formula expression is translated as a field path, split only on dots.
                String sourceColName = getEntityKeyWithLang(langName, billEntityType, formula);
                stringJoiner.add(sourceColName);
            }
            model.setValue(showName, stringJoiner.toString(), i);
        }

    }

    /**
     * 平台过滤条件国际化
     */
    public void entryFilterTranslate(String entryId, String billId, String key, String showName) {
        if (StringUtils.isBlank(entryId) || StringUtils.isBlank(billId) || StringUtils.isBlank(key) || StringUtils.isBlank(showName)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billId);
        int count = model.getEntryRowCount(entryId);
        for (int i = 0; i < count; i++) {
            // Same rendering as filterTranslate, applied to each entry row, with blank rows
            // skipped and no write to them.
            String filterJson = (String) model.getValue(key, i);
            if (StringUtils.isBlank(filterJson)) {
                continue;
            }
            CRCondition crCondition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(billEntityType, crCondition.getFilterCondition());
            String[] scripts = filterBuilder.buildFilterScript();
            model.setValue(showName, scripts[1], i);
        }
    }
}
