/*
 * Turns stored listener configuration records into ListenerConfig value objects.
 * loadListenerConfig wraps safeLoadListenerConfig, which fetches records through IsvConfigManager
 * and parses each one: the monitored entity, an optional filter JSON compiled into a serialized
 * QFilter, and the action entry rows, which become pipeline configs. Pipeline rows are first read
 * as light stubs keyed by a type code. The push and relation-update records they reference are
 * then batch-loaded from cache per type and rebuilt into full configs, and disabled or missing
 * ones are dropped. Entry names come from entity metadata, by finding which filter or quantity
 * field has an entry as its parent.
 */
package kd.mpscmm.msisv.isomorphism.core.config.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.config.manager.IsvConfigManager;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BillAssignConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BizObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MatcherPropConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationObjectConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.RelationUpdatePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ServiceInvokePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationPushPipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.RelationUpdatePipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ServiceInvokePipeline;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.SimplePushPipeline;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class IsvConfigService {

    private static final Log log = LogFactory.getLog(IsvConfigService.class);
    /**
     * Operation key put at the head of an operation list; it is also matched as a prefix when
     * checking the first configured operation.
     */
    private static final String SAVE = "save";

    /**
     * Any exception raised while loading or parsing is rethrown as KDBizException with the
     * pipeline error message from MonitorResultLogConst, keeping the original exception as its
     * cause.
     */
    public static List<ListenerConfig> loadListenerConfig(String entityType, String opKey) {
        try {
            return safeLoadListenerConfig(entityType, opKey);
        } catch (Exception e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
    }

    /**
     *
     * 功能描述: 加载监听事件配置
     *
     * @return {@link List<ListenerConfig>}
     */
    public static List<ListenerConfig> safeLoadListenerConfig(String entityType, String operationKey) {
        // One ListenerConfig is produced per returned record, in the order the manager returns
        // them.
        DynamicObject[] configObjects = IsvConfigManager.loadListenerConfigs(entityType, operationKey);
        List<ListenerConfig> listenerConfigList = new ArrayList<>(CollectionUtils.size(configObjects));
        for (DynamicObject configObject : configObjects) {
            ListenerConfig listenerConfig = parseListenerConfig(configObject);
            listenerConfigList.add(listenerConfig);
        }
        return listenerConfigList;
    }

    private static ListenerConfig parseListenerConfig(DynamicObject configObject) {
        // Expects the monitorobj reference to be set; its number is the entity used both for
        // compiling the filter and for finding entry names.
        String listenerEntityNumber = configObject.getDynamicObject("monitorobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        String filterExpression = configObject.getString("filterformula_tag");
        QFilter qFilter = null;
        // The filter is compiled against the monitored entity's metadata only when the JSON is
        // non-blank; otherwise no QFilter string is stored on the config.
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = SerializationUtils
                .fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(
                MetadataServiceHelper.getDataEntityType(listenerEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }

        ListenerConfig listenerConfig = new ListenerConfig();
        listenerConfig.setName(configObject.getString("name"));
        listenerConfig.setNumber(configObject.getString("number"));
        listenerConfig.setOperateKey(configObject.getString("monitoroperation"));
        listenerConfig.setOperateName(configObject.getString("operationname"));
        // The entry number is the entry that owns the first filter field found in an entry; it is
        // null when the filter is blank or uses only header fields.
        listenerConfig
            .setListenerBizObjectConfig(new BizObjectConfig(listenerEntityNumber, parseEntryNumber(listenerEntityNumber,
                filterJson, false)));
        listenerConfig.setFilterExpression(filterExpression);
        listenerConfig.setSync(configObject.getBoolean("issync"));
        if (null != qFilter) {
            listenerConfig.setQfilterStr(qFilter.toSerializedString());
        }
        // Pipelines are resolved with the monitored entity number, because push pipelines compare
        // it with their source bill to choose a pipeline class.
        listenerConfig
            .setPipelineConfigs(parsePipelineConfigs(listenerEntityNumber,
                configObject.getDynamicObjectCollection("actionentry")));
        return listenerConfig;
    }

    /**
     * 构建单据数量字段配置
     * 
     * @param entityNumber 单据标识
     * @param masterQtyPropName 单据数量字段名
     */
    private static BizObjectConfig buildBizObjectConfig(String entityNumber, String masterQtyPropName) {
        // Resolves a single field, so the entry is null when the master quantity field is a header
        // field or cannot be found on the entity.
        String entryNumber = parseEntryNumber(entityNumber, Collections.singletonList(masterQtyPropName));
        return new BizObjectConfig(entityNumber, entryNumber);
    }

    /**
     * Walks the fields in the given order, skips names the metadata does not know, and returns the
     * name of the parent of the first field whose parent is an EntryType. For example, with a
     * header field first and an entry field second, the second field's entry name is returned; if
     * no field belongs to an entry, the result is null.
     */
    private static String parseEntryNumber(String entityNumber, List<String> propNameList) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (String propName : propNameList) {
            IDataEntityProperty dataEntityProperty = RowDataModel.findProperty(mainEntityType, propName);
            if (dataEntityProperty == null) {
                continue;
            }
            if (dataEntityProperty.getParent() instanceof EntryType) {
                return dataEntityProperty.getParent().getName();
            }
        }
        return null;
    }

    /**
     * With isCRCondition true the JSON is read as a CRCondition and its inner FilterCondition is
     * used; otherwise it is read directly as a FilterCondition. Blank JSON, a missing condition or
     * a condition with no filter rows all give null.
     */
    private static String parseEntryNumber(String entityNumber, String jsonCondition, boolean isCRCondition) {
        if (StringUtils.isBlank(jsonCondition)) {
            return null;
        }
        FilterCondition filterCondition;
        if (isCRCondition) {
            CRCondition crCondition =
                SerializationUtils.fromJsonString(jsonCondition, CRCondition.class);
            filterCondition = crCondition.getFilterCondition();
        } else {
            filterCondition =
                SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        }
        if (filterCondition == null || CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            return null;
        }
        return parseEntryNumber(entityNumber,
            filterCondition.getFilterRow().stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList()));
    }

    private static List<PipelineConfig> parsePipelineConfigs(String listenerEntityNumber,
        DynamicObjectCollection pipelineList) {
        // An empty or null action collection yields an immutable empty list, so there are no
        // pipelines to resolve.
        if (CollectionUtils.isEmpty(pipelineList)) {
            return Collections.emptyList();
        }
        List<PipelineConfig> pipelineConfigList = new ArrayList<>(pipelineList.size());
        // First pass: each action row becomes a stub chosen by its type code. A and B take id,
        // name and number from the referenced record, C is built completely here, and rows with
        // any other type produce null and are skipped by addIgnoreNull.
        for (DynamicObject pipeline : pipelineList) {
            String type = pipeline.getString("type");
            PipelineConfig pipelineConfig = null;
            switch (type) {
                case "A":
                    pipelineConfig = initPipelineConfig(new PushPipelineConfig(), pipeline.getDynamicObject("pushaction"));
                    break;
                case "B":
                    pipelineConfig =
                        initPipelineConfig(new RelationUpdatePipelineConfig(), pipeline.getDynamicObject("updateaction"));
                    break;
                case "C":
                    // The service-invoke config is deserialized from the row's JSON. Its pipeline
                    // id and number are the action row's own primary key, because no separate
                    // record is referenced.
                    pipelineConfig =
                        SerializationUtils.fromJsonString(pipeline.getString("serviceactionjson_tag"), ServiceInvokePipelineConfig.class);
                    pipelineConfig.setPipeline(ServiceInvokePipeline.INSTANCE.getClass().getName());
                    pipelineConfig.setPipelineId((Long) pipeline.getPkValue());
                    pipelineConfig.setPipeNumber(String.valueOf(pipeline.getPkValue()));
                    pipelineConfig.setPipeName("ServiceInvoker");
                    break;
                default:
                    break;
            }

            if (pipelineConfig != null) {
                // The type code is stamped on each stub so the next step can group ids by type.
                pipelineConfig.setPipeType(type);
            }
            CollectionUtils.addIgnoreNull(pipelineConfigList, pipelineConfig);
        }

        // Groups pipeline ids by type code. For example, stubs A(1), A(2), B(5) and C(9) give
        // {"A":[1,2], "B":[5], "C":[9]}.
        Map<String, List<Long>> typeMap =
            pipelineConfigList.stream().collect(Collectors.groupingBy(PipelineConfig::getPipeType,
                Collectors.mapping(PipelineConfig::getPipelineId, Collectors.toList())));
        // Records loaded for the A and B groups are merged into this one map, keyed by primary
        // key, for the rebuild step below.
        Map<Object, DynamicObject> dynamicObjectMap = new HashMap<>(pipelineConfigList.size());
        typeMap.forEach((key, value) -> {
            Map<Object, DynamicObject> configObjectMap = null;
            switch (key) {
                case "A":
                    // Each type's ids are loaded in a single cached batch call, not one call per
                    // pipeline.
                    configObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), "msisv_unionpush");
                    break;
                case "B":
                    configObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), "msisv_relateupdate");
                    break;
                case "C":
                    // 服务联动不需要二次查询配置信息
                    break;
            }
            // isNotEmpty skips the C group, whose map stays null, and any type for which nothing
            // was loaded.
            if (ObjectUtils.isNotEmpty(configObjectMap)) {
                dynamicObjectMap.putAll(configObjectMap);
            }
        });
        // 只支持启用状态
        return pipelineConfigList.stream().map(pipelineConfig -> {
            // Service-invoke configs are already complete, so they pass through unchanged and skip
            // the enable check.
            if (pipelineConfig instanceof ServiceInvokePipelineConfig) {
                return pipelineConfig;
            }

            // A stub whose referenced record was not loaded is logged by its pipe number and
            // removed by the nonNull filter.
            DynamicObject configObject = dynamicObjectMap.get(pipelineConfig.getPipelineId());
            if (Objects.isNull(configObject)) {
                log.info("无法找到流水线配置:{}", pipelineConfig.getPipeNumber());
                return null;
            }
            // The stub is replaced by a config rebuilt from the loaded record; only its identity
            // fields carry over. A null result, as returned for a disabled record, is filtered
            // out.
            PipelineConfig newPipelineConfig = null;
            if (pipelineConfig instanceof PushPipelineConfig) {
                newPipelineConfig = buildPushPipeConfig(listenerEntityNumber, configObject);
            } else if (pipelineConfig instanceof RelationUpdatePipelineConfig) {
                newPipelineConfig = buildRelationUpdatePipeConfig(configObject);
            }
            if (Objects.nonNull(newPipelineConfig) && Objects.nonNull(pipelineConfig)) {
                newPipelineConfig.setPipelineId(pipelineConfig.getPipelineId());
                newPipelineConfig.setPipeNumber(pipelineConfig.getPipeNumber());
                newPipelineConfig.setPipeName(pipelineConfig.getPipeName());
                newPipelineConfig.setPipeType(pipelineConfig.getPipeType());
            }
            return newPipelineConfig;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Copies the referenced record's primary key, which must be a Long for the cast, along with
     * its name and number onto the given config, and returns the same instance so it can keep its
     * subtype.
     */
    private static <T extends PipelineConfig> T initPipelineConfig(T pipelineConfig, DynamicObject dynamicObject) {
        pipelineConfig.setPipelineId((Long) dynamicObject.getPkValue());
        pipelineConfig.setPipeName(dynamicObject.getString("name"));
        pipelineConfig.setPipeNumber(dynamicObject.getString("number"));
        return pipelineConfig;
    }

    private static PipelineConfig buildPushPipeConfig(String listenerEntityNumber, DynamicObject dynamicObject) {
        // Disabled push records return null, which removes the pipeline from the listener's list.
        if (!dynamicObject.getBoolean("enable")) {
            return null;
        }
        PushPipelineConfig pipelineConfig = new PushPipelineConfig();

        String sourceEntityNumber = dynamicObject.getDynamicObject("srcbill").getString("number");
        String targetEntityNumber = dynamicObject.getDynamicObject("tarbill").getString("number");
        BotpConfig botpConfig = new BotpConfig();
        botpConfig.setSourceFilterCondition(dynamicObject.getString("srcbillfilterformula_tag"));

        // The botprule reference must be set; its number is stored as the BOTP rule id.
        botpConfig.setBotpRuleId(dynamicObject.getDynamicObject("botprule").getString("number"));
        botpConfig.setTargetBillFilterExpression(dynamicObject.getString("tarbillfilterformula_tag"));
        pipelineConfig.setBotpConfig(botpConfig);

        boolean isinvorelateobj = dynamicObject.getBoolean("isinvorelateobj");
        // With a relation object, the source and target entries are found from the master quantity
        // fields configured on the relation object, not from any filter.
        if (isinvorelateobj) {
            RelationObjectConfig relationObjectConfig = buildRelationObjectConfig(dynamicObject, true);
            pipelineConfig.setRelationObjectConfig(relationObjectConfig);
            botpConfig.setSourceBizObjectConfig(buildBizObjectConfig(sourceEntityNumber,
                    relationObjectConfig.getMasterQtyPropConfig().getSourceBillMasterQtyPropName()));
            botpConfig.setTargetBizObjectConfig(buildBizObjectConfig(targetEntityNumber,
                    relationObjectConfig.getMasterQtyPropConfig().getTargetBillMasterQtyPropName()));

            // The pipeline class is chosen by comparing the monitored entity with the push source.
            // For example, when listening on X with source bill X, ListenerPushPipeline is used;
            // with source bill Y, RelationPushPipeline is used. The stored value is the class name
            // of the singleton instance.
            if (listenerEntityNumber.equals(botpConfig.getSourceBizObjectConfig().getBillNumber())) {
                // ①→② 或者 ②→①
                pipelineConfig.setPipeline(ListenerPushPipeline.INSTANCE.getClass().getName());
            } else {
                // ②→③
                pipelineConfig.setPipeline(RelationPushPipeline.INSTANCE.getClass().getName());
            }
        } else {
            // 简单下推
            String jsonFilter = dynamicObject.getString("srcbillfilterjson_tag");
            // For a simple push, the source entry comes from the fields of the source BOTP
            // condition JSON, and the target entry is left null.
            botpConfig
                    .setSourceBizObjectConfig(new BizObjectConfig(sourceEntityNumber,
                            parseEntryNumber(sourceEntityNumber, jsonFilter, true)));
            botpConfig.setTargetBizObjectConfig(new BizObjectConfig(targetEntityNumber, null));
            pipelineConfig.setPipeline(SimplePushPipeline.INSTANCE.getClass().getName());
        }
        // Push operations carry no condition expression; buildOperationConfigList may still put a
        // save operation in front.
        pipelineConfig.setOperationConfigList(buildOperationConfigList(
            dynamicObject.getDynamicObjectCollection("operateentry"), false));
        return pipelineConfig;
    }

    private static RelationUpdatePipelineConfig buildRelationUpdatePipeConfig(DynamicObject dynamicObject) {
        // Disabled relation-update records return null and are dropped by the caller.
        if (!dynamicObject.getBoolean("enable")) {
            return null;
        }
        RelationUpdatePipelineConfig pipelineConfig = new RelationUpdatePipelineConfig();
        pipelineConfig.setPipeline(RelationUpdatePipeline.INSTANCE.getClass().getName());

        // 构建关联对象配置
        RelationObjectConfig relationObjectConfig = buildRelationObjectConfig(dynamicObject, false);
        pipelineConfig.setRelationObjectConfig(relationObjectConfig);
        DynamicObject tarbill = dynamicObject.getDynamicObject("tarbill");
        // The target entry is the entry that holds the target bill's master quantity field, or
        // null when that field is on the header.
        pipelineConfig.setTargetBizObjectConfig(buildBizObjectConfig(tarbill.getString("number"),
            relationObjectConfig.getMasterQtyPropConfig().getTargetBillMasterQtyPropName()));
        pipelineConfig.setTargetBillFilterExpression(dynamicObject.getString("tarbillfilterformula_tag"));

        // Unlike push operations, each relation-update operation also reads its condition formula.
        pipelineConfig.setOperationConfigList(buildOperationConfigList(dynamicObject.getDynamicObjectCollection("operateentry"), true));

        return pipelineConfig;
    }

    /**
     * Reads the relation-object and target-bill quantity keys; the source-bill key is read only
     * for a union push and is null otherwise. Constructor order is relation, target, source.
     */
    private static MasterQtyPropConfig buildMasterQtyPropConfig(DynamicObject dynamicObject, boolean isUnionPush) {
        String relateobjmainfieldkey = dynamicObject.getString("relateobjmainfieldkey");
        String tarbillmainfieldkey = dynamicObject.getString("tarbillmainfieldkey");
        String sourceobjmainfieldkey = null;
        if (isUnionPush) {
            sourceobjmainfieldkey = dynamicObject.getString("srcbillmainfieldkey");
        }
        return new MasterQtyPropConfig(relateobjmainfieldkey, tarbillmainfieldkey, sourceobjmainfieldkey);
    }

    private static RelationObjectConfig buildRelationObjectConfig(DynamicObject dynamicObject, boolean isUnionPush) {
        RelationObjectConfig relationObjectConfig = new RelationObjectConfig();

        // 构建主数量字段配置
        MasterQtyPropConfig masterQtyPropConfig = buildMasterQtyPropConfig(dynamicObject, isUnionPush);
        relationObjectConfig.setMasterQtyPropConfig(masterQtyPropConfig);

        // 从关联单据相关配置
        DynamicObject relationObject = dynamicObject.getDynamicObject("relateobj");
        String relationEntityNumber = relationObject.getString("number");
        relationObjectConfig.setRelationBizObjectConfig(buildBizObjectConfig(relationEntityNumber, masterQtyPropConfig.getRelationBillMasterQtyPropName()));
        relationObjectConfig.setRelationBillFilterExpression(dynamicObject.getString("relateobjfilterformula_tag"));

        // The serial-number flag and match method are read only for a union push; for a relation
        // update they keep whatever defaults RelationObjectConfig has.
        if (isUnionPush) {
            // 是否携带序列号
            boolean iscarrysn = dynamicObject.getBoolean("iscarrysn");
            relationObjectConfig.setCarrySn(iscarrysn);

            String matchMethod = dynamicObject.getString("matchmethod");
            relationObjectConfig.setMatchMethod(matchMethod);
        }

        DynamicObjectCollection matchCollection = dynamicObject.getDynamicObjectCollection("matchentry");
        // One matcher is built per match row, in row order. In a push, the source is the
        // source-bill field and the relation is the relation-object field. In an update, the
        // relation object acts as the source and the target-bill field is stored as the relation
        // prop.
        List<MatcherPropConfig> matcherPropConfigList = matchCollection.stream().map(item -> {
            MatcherPropConfig matcherPropConfig = new MatcherPropConfig();
            if (isUnionPush) {
                // ①→② 或者 ②→①
                String sourcePropName = item.getString("srcbillmatchfieldkey");
                matcherPropConfig.setSourcePropName(sourcePropName);
                String relationPropName = item.getString("relateobjmatchfieldkey");
                matcherPropConfig.setRelationPropName(relationPropName);
            } else {
                // ②→③
                String relationPropName = item.getString("tarbillmatchfieldkey");
                matcherPropConfig.setRelationPropName(relationPropName);
                String sourcePropName = item.getString("relateobjmatchfieldkey");
                matcherPropConfig.setSourcePropName(sourcePropName);
            }
            return matcherPropConfig;
        }).collect(Collectors.toList());
        relationObjectConfig.setMatcherPropConfigList(matcherPropConfigList);

        DynamicObjectCollection assignCollection = dynamicObject.getDynamicObjectCollection("assignentry");
        // One assignment config is built per assign row; the assignmethod value fills both the
        // value assigner and the assign method, and the condition JSON is read only for a union
        // push.
        relationObjectConfig.setBillAssignConfigList(assignCollection.stream().map(item -> {
            BillAssignConfig assignConfig = new BillAssignConfig();
            assignConfig.setRelationPropName(item.getString("relateobjassignfieldkey"));
            assignConfig.setValueAssigner(item.getString("assignmethod"));

            assignConfig.setTargetPropName(item.getString("tarbillassignfieldkey"));

            assignConfig.setNegative(item.getBoolean("isnegate"));

            assignConfig.setAssignMethod(item.getString("assignmethod"));

            if (isUnionPush) {
                assignConfig.setConditionJson(item.getString("assignformulajson_tag"));
            }
            return assignConfig;
        }).collect(Collectors.toList()));

        return relationObjectConfig;
    }

    private static List<OperationConfig> buildOperationConfigList(DynamicObjectCollection operationConfigs,
                                                                  boolean hasCondition) {
        // One OperationConfig per operation row, in row order; the condition expression is set
        // only when hasCondition is true.
        List<OperationConfig> operationConfigList = operationConfigs.stream().map(item -> {
            OperationConfig operationConfig = new OperationConfig();
            if (hasCondition) {
                operationConfig.setConditionExpression(item.getString("conditionformula_tag"));
            }
            operationConfig.setOperationKey(item.getString("operation"));
            return operationConfig;
        }).collect(Collectors.toList());

        // 首个操作不是保存时，在最前面补充保存操作
        if (ObjectUtils.isNotEmpty(operationConfigList)) {
            // Example: keys [audit] become [save, audit]. A first key that already begins with
            // save gets no extra save, and an empty list stays empty.
            OperationConfig operationConfig = operationConfigList.get(0);
            if (!operationConfig.getOperationKey().startsWith(SAVE)) {
                OperationConfig saveOperator = new OperationConfig();
                saveOperator.setOperationKey(SAVE);
                operationConfigList.add(0, saveOperator);
            }
        }

        return operationConfigList;
    }
}
