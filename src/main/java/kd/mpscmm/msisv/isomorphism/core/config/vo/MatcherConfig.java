/*
 * Describes how rows of a source business object are matched to rows of a relation object. It
 * holds the two object configs, a match method and a list of source/relation property pairs. The
 * four-argument constructor resolves each pair's property classes from entity metadata. Under
 * method "B" it then replaces the whole list with a single pair of primary-key fields. revert
 * builds the mirror config for matching in the opposite direction.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 *  查询条件配置
 */
public class MatcherConfig implements Serializable {
    private BizObjectConfig sourceBizObjectConfig;
    private BizObjectConfig relationBizObjectConfig;
    /**
     * 查询属性配置列表
     */
    private List<MatcherPropConfig> matcherPropConfigList;

    /**
     * 主数据匹配方式
     * A：根据字段映射的字段配置匹配
     * B：根据botp关系匹配
     */
    private String matchMethod = "A";

    /**
     * Leaves every field unset except matchMethod, which stays "A". No metadata lookup runs, so
     * any property types must come from the setters. revert builds its result this way.
     */
    public MatcherConfig() {
    }

    /**
     * Stores the arguments and then runs init. Both object configs and the list must therefore be
     * non-null, or init throws NullPointerException. A null matchMethod is treated as field
     * matching.
     */
    public MatcherConfig(BizObjectConfig sourceBizObjectConfig, BizObjectConfig relationBizObjectConfig, List<MatcherPropConfig> matcherPropConfigList, String matchMethod) {
        this.sourceBizObjectConfig = sourceBizObjectConfig;
        this.relationBizObjectConfig = relationBizObjectConfig;
        this.matcherPropConfigList = matcherPropConfigList;
        this.matchMethod = matchMethod;
        init();
    }

    /**
     * Loads both main entity types by bill number. For each pair it records the property class of
     * the source field and, if the relation name is not blank, of the relation field. A name that
     * RowDataModel cannot find leaves that type as it was.
     */
    private void init() {
        MainEntityType src = MetadataServiceHelper.getDataEntityType(getSourceBizObjectConfig().getBillNumber());
        MainEntityType rel = MetadataServiceHelper.getDataEntityType(getRelationBizObjectConfig().getBillNumber());
        for (MatcherPropConfig matcherPropConfig : matcherPropConfigList) {
            IDataEntityProperty source = RowDataModel.findProperty(src, matcherPropConfig.getSourcePropName());
            if (null != source) {
                matcherPropConfig.setSourcePropType(source.getPropertyType());
            }
            // 关联字段为空时不解析关联属性类型
            if (StringUtils.isBlank(matcherPropConfig.getRelationPropName())) {
                continue;
            }
            IDataEntityProperty relation = RowDataModel.findProperty(rel, matcherPropConfig.getRelationPropName());
            if (null != relation) {
                matcherPropConfig.setRelationPropType(relation.getPropertyType());
            }
        }

        // Runs after the type loop, so under botp matching the types just resolved are discarded
        // along with the original list.
        if (isBotpMatch()) {
            buildBotpRel();
        }
    }

    /**
     * Builds the single key pair used for botp matching. Each side uses "id" when its entry number
     * equals its bill number, meaning the bill header. Otherwise it uses "<entry>.id", so entry
     * "billentry" gives "billentry.id". Both sides are typed as PKFieldProp.
     */
    private void buildBotpRel() {
        String srcPkField;
        if (StringUtils.equals(getSourceBizObjectConfig().getBillNumber(), getSourceBizObjectConfig().getEntryNumber())) {
            // 单据本身
            srcPkField = "id";
        } else {
            // 单据分录
            srcPkField = getSourceBizObjectConfig().getEntryNumber() + ".id";
        }
        String relPkField;
        if (StringUtils.equals(getRelationBizObjectConfig().getBillNumber(), getRelationBizObjectConfig().getEntryNumber())) {
            // 单据本身
            relPkField = "id";
        } else {
            // 单据分录
            relPkField = getRelationBizObjectConfig().getEntryNumber() + ".id";
        }
        MatcherPropConfig matcherPropConfig = new MatcherPropConfig();
        matcherPropConfig.setSourcePropName(srcPkField);
        matcherPropConfig.setSourcePropType(PKFieldProp.class);
        matcherPropConfig.setRelationPropName(relPkField);
        matcherPropConfig.setRelationPropType(PKFieldProp.class);
        // Collections.singletonList is immutable, so after this line calling add or remove on the
        // list from getMatcherPropConfigList throws UnsupportedOperationException.
        this.matcherPropConfigList = Collections.singletonList(matcherPropConfig);
    }

    public List<MatcherPropConfig> getMatcherPropConfigList() {
        return matcherPropConfigList;
    }

    public void setMatcherPropConfigList(List<MatcherPropConfig> matcherPropConfigList) {
        this.matcherPropConfigList = matcherPropConfigList;
    }

    /**
     * Throws NullPointerException if the source config was never set, for example after the
     * no-argument constructor.
     */
    public String getSourceEntryNumber() {
        return sourceBizObjectConfig.getEntryNumber();
    }

    public String getRelationEntryNumber() {
        return relationBizObjectConfig.getEntryNumber();
    }

    public BizObjectConfig getSourceBizObjectConfig() {
        return sourceBizObjectConfig;
    }

    public void setSourceBizObjectConfig(BizObjectConfig sourceBizObjectConfig) {
        this.sourceBizObjectConfig = sourceBizObjectConfig;
    }

    public BizObjectConfig getRelationBizObjectConfig() {
        return relationBizObjectConfig;
    }

    public void setRelationBizObjectConfig(BizObjectConfig relationBizObjectConfig) {
        this.relationBizObjectConfig = relationBizObjectConfig;
    }

    /**
     * Returns a new config with the source and relation object configs swapped. Each pair is
     * mirrored with its names and types, and the match method is copied. The no-argument
     * constructor is used, so init does not run again and the types resolved here carry over
     * unchanged. The object configs themselves are shared with this instance, not copied.
     */
    public MatcherConfig revert() {
        MatcherConfig matcherConfig = new MatcherConfig();
        matcherConfig.setSourceBizObjectConfig(this.relationBizObjectConfig);
        matcherConfig.setRelationBizObjectConfig(this.sourceBizObjectConfig);
        matcherConfig.setMatchMethod(this.getMatchMethod());
        matcherConfig.setMatcherPropConfigList(this.matcherPropConfigList.stream().map(item -> {
            MatcherPropConfig matcherPropConfig = new MatcherPropConfig();
            matcherPropConfig.setSourcePropName(item.getRelationPropName());
            matcherPropConfig.setSourcePropType(item.getRelationPropType());
            matcherPropConfig.setRelationPropName(item.getSourcePropName());
            matcherPropConfig.setRelationPropType(item.getSourcePropType());
            return matcherPropConfig;
        }).collect(Collectors.toList()));
        return matcherConfig;
    }

    public String getMatchMethod() {
        return matchMethod;
    }

    public MatcherConfig setMatchMethod(String matchMethod) {
        this.matchMethod = matchMethod;
        return this;
    }

    /**
     * Only the exact string "B" selects botp matching. Null, "A" or any other value counts as
     * field matching.
     */
    public boolean isBotpMatch() {
        return StringUtils.equals("B", matchMethod);
    }
}
