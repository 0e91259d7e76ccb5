// Stands in for the Kingdee Cosmic platform: the outcome of a BOTP push (target bills, failed source bills, carried attachments).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private final List<DynamicObject> targetDataObjects;
    private final List<SourceBillReport> billReports;
    private final Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos;

    /**
     * @param billAttachmentPanelInfos 目标单主键（字符串）-> 附件面板标识 -> 附件
     */
    public ConvertOperationResult(List<DynamicObject> targetDataObjects, List<SourceBillReport> billReports,
                                  Map<Object, Map<String, List<AttachmentItemInfo>>> billAttachmentPanelInfos) {
        this.targetDataObjects = targetDataObjects;
        this.billReports = billReports;
        this.billAttachmentPanelInfos = billAttachmentPanelInfos;
    }

    /** 没有失败的源单即成功 */
    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getBillAttachmentPanelInfos() {
        return billAttachmentPanelInfos;
    }

    /** 目标单（每次取新副本），由 provider 补齐基础资料引用 */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> refrencedataProvider,
                                                     MainEntityType targetMainType) {
        List<DynamicObject> copies = new ArrayList<>(targetDataObjects.size());
        for (DynamicObject target : targetDataObjects) {
            copies.add((DynamicObject) new CloneUtils(false, false).clone(target));
        }
        refrencedataProvider.accept(copies.toArray(), targetMainType);
        return copies;
    }
}
