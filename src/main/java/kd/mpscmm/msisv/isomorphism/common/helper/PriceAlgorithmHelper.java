/*
 * Runs the amount algorithm on one target entry and returns the same, possibly modified, object.
 * It returns the object unchanged when the algorithm service is missing or when no model config
 * maps the bill and entry. If the caller's master-quantity field is not the model's qty field, the
 * quantity is converted into the model's unit and written there. Every property change returned by
 * AlgorithmHelper.entryCalculate is then copied onto the target. A null target yields null.
 */
package kd.mpscmm.msisv.isomorphism.common.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.algorithm.business.cache.BillMappingCache;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msisv.isomorphism.common.util.UnitConvertUtils;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.pipeline.ListenerPushPipeline;
import kd.sdk.mpscmm.msbd.algorithm.service.AlgorithmService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 金额算法辅助
 */
public class PriceAlgorithmHelper {

    /**
     * The logger is created under ListenerPushPipeline's class name, so these messages appear
     * under that category.
     */
    private static final Log log = LogFactory.getLog(ListenerPushPipeline.class);

    /**
     * 计算金额算法
     * @param targetObject 目标单实体对象
     * @param targetMasterQtyPropName 目标的金额单主数量属性名称
     * @return 金额算法计算完成后调整的目标单对象
     */
    public static IntegrationObject calcAlgorithm(IntegrationObject targetObject, String targetMasterQtyPropName) {
        if (null == targetObject) {
            return null;
        }

        // NoClassDefFoundError is caught as well as a null service, so a runtime without the
        // algorithm classes on the classpath still returns the object unchanged.
        try {
            if (null == AlgorithmService.get()) {
                log.info("没有加载金额算法服务");
                return targetObject;
            }
        } catch (NoClassDefFoundError e) {
            log.info("没有加载金额算法服务");
            return targetObject;
        }

        String entityNumber = targetObject.getBillNumber();
        String entryNumber = targetObject.getEntryNumber();
        // The model config is keyed by both the bill number and the entry number.
        CalBillModelConfig config = BillMappingCache.getInstance().getModelConfig(entityNumber, entryNumber);
        if (null == config) {
            log.info("金额算法模型没有匹配到相关映射模型[{}][{}]", entityNumber, entryNumber);
            return targetObject;
        }

        // 校验源主数量属性和实体模型定义中的主数量属性是否不一致，不一致则换算数量
        IDataEntityProperty targetMasterQtyProperty = targetObject.findProperty(targetMasterQtyPropName);
        String qtyPropName = config.getModelFieldBySrcField("qty");
        // For example, if the master field is "qty" and the model maps qty to "baseqty", the
        // conversion runs. Only "baseqty" receives the converted value, and "qty" keeps its
        // original value.
        if (!StringUtils.equals(targetMasterQtyProperty.getName(), qtyPropName)) {
            String materialName = config.getModelFieldBySrcField("material");
            String srcUnitName = UnitConvertUtils.findUnitName(targetObject, targetMasterQtyPropName);
            // The cast assumes the master quantity is stored as BigDecimal.
            BigDecimal qty = (BigDecimal)targetObject.getPropValue(targetMasterQtyPropName);
            String desUnitName = config.getModelFieldBySrcField("unit");
            // The destination unit is read from the target under the field name the model maps to
            // "unit".
            DynamicObject desUnit = (DynamicObject)targetObject.getPropValue(desUnitName);

            // 将数量换算为模型单位下的数量
            BigDecimal targetQty = UnitConvertUtils.convertUnit(targetObject, materialName, srcUnitName, qty, desUnit);
            targetObject.setPropValue(qtyPropName, targetQty);
        }

        // qtyPropName is passed as the changed field, so the calculation starts from the model's
        // qty field, including any value just converted.
        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(targetObject.getBillNumber(), targetObject.getEntryObject(), qtyPropName);
        // A null or empty result leaves the target as it is.
        if (ObjectUtils.isNotEmpty(changePropMaps)) {
            for (Map.Entry<String, Object> entry : changePropMaps.entrySet()) {
                String propName = entry.getKey();
                Object propValue = entry.getValue();
                targetObject.setPropValue(propName, propValue);
            }
        }

        return targetObject;
    }
}
