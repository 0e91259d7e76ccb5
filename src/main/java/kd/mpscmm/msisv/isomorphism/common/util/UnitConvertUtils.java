/*
 * Converts quantities between measurement units using bd_measureunitconv. The object-level
 * convertUnit finds the unit fields tied to the master quantity fields of the relation and target
 * objects through QtyProp, and if the two units differ it converts the relation quantity into the
 * target unit and returns a copy that carries the new quantity and unit. The quantity-level
 * convertUnit resolves the material (mapping material business info to its master material) and
 * looks up a rate: material-specific rows before general ones, and forward rows before reverse
 * ones. It scales the result to 10 digits, then rounds it by the target unit's precision. A
 * missing rate throws KDBizException; a missing field, unit or quantity returns the input
 * unchanged.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.EntityHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.MasterQtyPropConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计量单位换算工具类
 */
public class UnitConvertUtils {

    private static final Log log = LogFactory.getLog(UnitConvertUtils.class);

    /**
     * 计量单位换算关系
     */
    private static final String UNIT_CONV_ENTITY = "bd_measureunitconv";

    /**
     * Used as the resource system type when the error message is loaded.
     */
    private static final String SYSTEM_TYPE = "mpscmm-msisv-isomorphism";

    /**
     * 把关联对象的主数量换算为目标对象主数量的单位
     *
     * @param relationObject      关联对象
     * @param targetObject        目标对象
     * @param masterQtyPropConfig 主数量配置
     * @return 主数量、单位为目标单位的关联对象（副本）；单位一致或无法确定单位时返回关联对象本身
     */
    public static IntegrationObject convertUnit(IntegrationObject relationObject, IntegrationObject targetObject,
                                                MasterQtyPropConfig masterQtyPropConfig) {
        // With any null argument the relation object is returned as it is, which may itself be
        // null.
        if (null == relationObject || null == targetObject || null == masterQtyPropConfig) {
            return relationObject;
        }
        String relQtyPropName = masterQtyPropConfig.getRelationBillMasterQtyPropName();
        String tgtQtyPropName = masterQtyPropConfig.getTargetBillMasterQtyPropName();
        String relUnitPropName = findUnitName(relationObject, relQtyPropName);
        String tgtUnitPropName = findUnitName(targetObject, tgtQtyPropName);
        // Nothing is converted when either quantity field is not a QtyProp or has no unit field.
        if (null == relUnitPropName || null == tgtUnitPropName) {
            return relationObject;
        }
        DynamicObject relUnit = (DynamicObject) relationObject.getPropValue(relUnitPropName);
        DynamicObject tgtUnit = (DynamicObject) targetObject.getPropValue(tgtUnitPropName);
        // Units with equal primary keys need no conversion.
        if (null == relUnit || null == tgtUnit || Objects.equals(relUnit.getPkValue(), tgtUnit.getPkValue())) {
            return relationObject;
        }
        BigDecimal relQty = (BigDecimal) relationObject.getPropValue(relQtyPropName);
        if (null == relQty) {
            return relationObject;
        }
        String materialPropName = findMaterialName(relationObject, relQtyPropName);
        // This may throw when no rate exists; it runs before the copy is made, so no partial
        // result is left behind.
        BigDecimal tgtQty = convertUnit(relationObject, materialPropName, relUnitPropName, relQty, tgtUnit);

        // 不修改原关联对象，换算结果放在副本上（主键保持不变）
        IntegrationObject convertObject = relationObject.copy(true);
        // Quantity and unit are both replaced on the copy so that they stay consistent with each
        // other.
        convertObject.setPropValue(relQtyPropName, tgtQty);
        convertObject.setPropValue(relUnitPropName, tgtUnit);
        log.info("单位换算[{}]:{} {} -> {} {}", relationObject.getBillNo(), relQty, relUnit.getPkValue(), tgtQty,
                tgtUnit.getPkValue());
        return convertObject;
    }

    /**
     * 数量字段对应的计量单位字段
     *
     * @param integrationObject 集成对象
     * @param qtyPropName       数量字段（可带分录前缀）
     * @return 计量单位字段（与数量字段同样的前缀），不是数量字段时返回null
     */
    public static String findUnitName(IntegrationObject integrationObject, String qtyPropName) {
        if (StringUtils.isBlank(qtyPropName)) {
            return null;
        }
        IDataEntityProperty property = integrationObject.findProperty(qtyPropName);
        if (!(property instanceof QtyProp)) {
            return null;
        }
        // The control property of a QtyProp is its unit field.
        String unitPropName = ((QtyProp) property).getControlPropName();
        if (StringUtils.isBlank(unitPropName)) {
            return null;
        }
        // e.g. qty field "billentry.qty" with unit field "unit" gives "billentry.unit".
        return withPrefix(qtyPropName, unitPropName);
    }

    /**
     * 按计量单位换算数量
     *
     * @param integrationObject 集成对象
     * @param materialPropName  物料字段
     * @param srcUnitPropName   原计量单位字段
     * @param qty               原数量
     * @param desUnit           目标计量单位
     * @return 目标计量单位下的数量
     */
    public static BigDecimal convertUnit(IntegrationObject integrationObject, String materialPropName, String srcUnitPropName,
                                         BigDecimal qty, DynamicObject desUnit) {
        // Without a quantity, a target unit or a source unit field, the quantity is returned with
        // no lookup.
        if (null == qty || null == desUnit || StringUtils.isBlank(srcUnitPropName)) {
            return qty;
        }
        DynamicObject srcUnit = (DynamicObject) integrationObject.getPropValue(srcUnitPropName);
        if (null == srcUnit || Objects.equals(srcUnit.getPkValue(), desUnit.getPkValue())) {
            return qty;
        }
        Long materialId = null;
        if (StringUtils.isNotBlank(materialPropName)) {
            Object material = integrationObject.getPropValue(materialPropName);
            // The material id stays null when the field holds no DynamicObject; then only general
            // rates are tried.
            materialId = getMaterialId(material);
        }
        Long srcUnitId = (Long) srcUnit.getPkValue();
        Long desUnitId = (Long) desUnit.getPkValue();
        BigDecimal[] rate = findConvertRate(materialId, srcUnitId, desUnitId);
        if (null == rate) {
            String message = ResManager.loadKDString("数据异常：未找到计量单位“{0}”到“{1}”的换算关系，请检查计量单位换算设置。",
                    "UnitConvertUtils_0", SYSTEM_TYPE, srcUnit.getString("name"), desUnit.getString("name"));
            throw new KDBizException(new ErrorCode("mpscmm.msisv.MONITOR_LOG_UNIT_CONVERT_ERROR", message));
        }
        // Worked example: with rate [12, 1] (1 box = 12 pcs), 3 boxes give 36; with only that row,
        // converting pcs to boxes uses the reverse [1, 12], so 30 pcs give 30 × 1 / 12 =
        // 2.5000000000 before unit rounding.
        BigDecimal desQty = qty.multiply(rate[0]).divide(rate[1], 10, RoundingMode.HALF_UP);
        return precision(desQty, desUnit);
    }

    /**
     * 换算率：[分子, 分母]，1原单位 = 分子/分母 目标单位
     * 先取物料的换算关系，再取通用换算关系；正向没有时取反向换算关系
     */
    private static BigDecimal[] findConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Both directions are queried once up front, and the same rows serve the material pass and
        // the general pass.
        DynamicObjectCollection rows = queryConvertRows(srcUnitId, desUnitId);
        DynamicObjectCollection revertRows = queryConvertRows(desUnitId, srcUnitId);
        // Material-specific rates are tried only for a non-null, non-zero material id.
        if (null != materialId && 0L != materialId) {
            BigDecimal[] rate = pickRate(rows, materialId, false);
            if (null == rate) {
                rate = pickRate(revertRows, materialId, true);
            }
            if (null != rate) {
                return rate;
            }
        }
        // Rows whose material is 0 act as general rates and are the fallback for every material.
        BigDecimal[] rate = pickRate(rows, 0L, false);
        if (null == rate) {
            rate = pickRate(revertRows, 0L, true);
        }
        return rate;
    }

    private static DynamicObjectCollection queryConvertRows(Long srcUnitId, Long desUnitId) {
        // The filter covers only the units; the material is matched later in pickRate, so one
        // query serves both passes.
        QFilter qFilter = new QFilter("srcunit", "=", srcUnitId);
        qFilter.and("desunit", "=", desUnitId);
        return QueryServiceHelper.query(UNIT_CONV_ENTITY, "material,numerator,denominator", qFilter.toArray());
    }

    /**
     * 取指定物料（0为通用）的换算率
     *
     * @param revert 是否反向换算
     */
    private static BigDecimal[] pickRate(DynamicObjectCollection rows, long materialId, boolean revert) {
        if (CollectionUtils.isEmpty(rows)) {
            return null;
        }
        for (DynamicObject row : rows) {
            // Only rows whose material id matches exactly are used; the first usable one wins.
            if (row.getLong("material") != materialId) {
                continue;
            }
            BigDecimal numerator = row.getBigDecimal("numerator");
            BigDecimal denominator = row.getBigDecimal("denominator");
            // Rows with a null or zero numerator or denominator are skipped, which keeps the later
            // division from dividing by zero.
            if (null == numerator || null == denominator
                    || numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            // A reverse row says 1 target = n/d source, so 1 source = d/n target, and the pair is
            // swapped.
            return revert ? new BigDecimal[]{denominator, numerator} : new BigDecimal[]{numerator, denominator};
        }
        return null;
    }

    /**
     * 物料ID：物料业务信息取其主物料（masterid）
     */
    private static Long getMaterialId(Object material) {
        if (!(material instanceof DynamicObject)) {
            return null;
        }
        DynamicObject materialObj = (DynamicObject) material;
        // Material business-info records are mapped to their masterid material, so that rows
        // defined on the material apply to them.
        if (EntityHelper.isMaterialInfoProp(materialObj.getDataEntityType().getName())) {
            DynamicObject masterObj = materialObj.getDynamicObject("masterid");
            return null == masterObj ? null : (Long) masterObj.getPkValue();
        }
        return (Long) materialObj.getPkValue();
    }

    /**
     * 按计量单位精度及舍入方式处理
     */
    private static BigDecimal precision(BigDecimal value, DynamicObject unit) {
        // precisionaccount 2 rounds down, 3 rounds up and any other value rounds half up, e.g. 2.5
        // at precision 0 gives 2, 3 and 3.
        int scale = unit.getInt("precision");
        int roundingMode = unit.getInt("precisionaccount");
        switch (roundingMode) {
            case 2:
                return value.setScale(scale, RoundingMode.DOWN);
            case 3:
                return value.setScale(scale, RoundingMode.UP);
            default:
                return value.setScale(scale, RoundingMode.HALF_UP);
        }
    }

    /**
     * 数量字段关联的物料字段：优先取数量字段关联的物料，其次取同一实体上的物料字段
     */
    private static String findMaterialName(IntegrationObject integrationObject, String qtyPropName) {
        IDataEntityProperty property = integrationObject.findProperty(qtyPropName);
        if (!(property instanceof QtyProp)) {
            return null;
        }
        // The material key tied to the QtyProp is preferred.
        String materialPropName = ((QtyProp) property).getRelatedMaterielKey();
        if (StringUtils.isNotBlank(materialPropName)) {
            return withPrefix(qtyPropName, materialPropName);
        }
        MainEntityType mainEntityType = (MainEntityType) integrationObject.getBillObject().getDataEntityType();
        // As a fallback, the first MaterielProp whose parent is the same object as the quantity
        // field's parent is taken, in getAllFields iteration order.
        for (IDataEntityProperty field : mainEntityType.getAllFields().values()) {
            if (field instanceof MaterielProp && field.getParent() == property.getParent()) {
                return withPrefix(qtyPropName, field.getName());
            }
        }
        return null;
    }

    /**
     * 按参照字段的前缀（分录标识）补全字段标识
     */
    private static String withPrefix(String refPropName, String propName) {
        // A name that is already dotted is returned unchanged.
        if (propName.contains(".")) {
            return propName;
        }
        int idx = refPropName.lastIndexOf('.');
        // A header-level reference has no dot, so the name gets no prefix.
        if (idx < 0) {
            return propName;
        }
        // Everything up to and including the last dot is kept, e.g. "billentry.qty" with
        // "material" gives "billentry.material".
        return refPropName.substring(0, idx + 1) + propName;
    }
}
